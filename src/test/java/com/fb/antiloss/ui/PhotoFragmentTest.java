/*
 * Robolectric tests for the camera tab of MainActivity: the photo button writes one .jpg to the
 * app's external Pictures folder, and the video button records into the Movies folder until a tag
 * press broadcast stops it and restarts the preview. Missing permissions are requested with code 2
 * when the tab opens without camera access and with code 3 when a photo needs storage. openTab
 * grants location first, because the app asks for it at start, then grants the permissions given,
 * and keeps MainActivity in main; answer and the tests use that field.
 */
package com.fb.antiloss.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;

import com.fb.antiloss.TestSupport;
import com.polonordadeste.valuatracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;

/** The camera tab: photo to a JPEG file, video stopped by the tag's button, permission requests. */
@RunWith(RobolectricTestRunner.class)
public class PhotoFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * With no arguments, only location is granted, so the tab must ask for the rest; the fragment
     * is read from MainActivity's photoFragment field.
     */
    private PhotoFragment openTab(String... granted) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // asked at start
        shadowOf(app).grantPermissions(granted);
        main = TestSupport.startMain();
        main.findViewById(R.id.main_tab_photograph).performClick();
        TestSupport.idle();
        return TestSupport.field(main, "photoFragment");
    }

    /**
     * File.list returns null when the folder is missing or unreadable; an empty array keeps the
     * length checks working.
     */
    private String[] files(String type) {
        String[] names = app.getExternalFilesDir(type).list();
        return names == null ? new String[0] : names;
    }

    @Test
    public void photoButtonWritesJpeg() {
        openTab(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.photo_take_btn).performClick();
        String[] names = files(Environment.DIRECTORY_PICTURES);
        assertEquals(1, names.length);
        assertTrue(names[0].endsWith(".jpg"));
    }

    @Test
    public void tagPressStopsAndSavesVideo() {
        PhotoFragment photo = openTab(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Video also needs RECORD_AUDIO, which is granted here along with camera and storage.
        main.findViewById(R.id.photo_video_btn).performClick();
        assertTrue(photo.isRecording());
        MediaRecorder recorder = TestSupport.field(photo, "recorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        File out = new File(shadow.getOutputPath());
        // The recorder writes into the app's external Movies folder.
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), out.getParentFile());

        // No device is stored in this test, yet a press broadcast from any address still stops the
        // recording.
        app.sendBroadcast(new Intent("com.fb.ble.action.device_single_click")
                .putExtra("device_address", "00:11:22:33:44:55"));
        TestSupport.idle();
        assertFalse(photo.isRecording());
        // The recorder ends released, and the camera is previewing again.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        Camera camera = TestSupport.field(photo, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
    }

    /** Plays the system's answer to the pending permission request. */
    private void answer(String permission, int result) {
        // The permission request is started as an activity for result; its intent is answered with
        // the names and results extras that Android uses for that reply.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    @Test
    public void missingPermissionsAreAskedWithMainCodes() {
        openTab();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Opening the tab without camera access asks with code 2 and leaves the camera null.
        assertEquals(2, request.requestCode);
        assertNull(TestSupport.field(TestSupport.field(main, "photoFragment"), "camera"));
        // Granted in the shadow first, because the app can check the permission again once the
        // answer arrives.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answer(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        // the permission dialog paused the app; back in it, the camera opens
        new Instrumentation().callActivityOnPause(main);
        new Instrumentation().callActivityOnResume(main);
        TestSupport.idle();

        main.findViewById(R.id.photo_take_btn).performClick();
        request = shadowOf(main).getLastRequestedPermission();
        // Taking a photo without storage access asks with code 3.
        assertEquals(3, request.requestCode);
        answer(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        assertFalse(main.isStoragePermitted());
        main.findViewById(R.id.photo_take_btn).performClick(); // denied once: not asked again
        // assertSame shows that no new request was made after the denial.
        assertSame(request, shadowOf(main).getLastRequestedPermission());
        // With storage denied, the photo button writes no file.
        assertEquals(0, files(Environment.DIRECTORY_PICTURES).length);
    }
}
