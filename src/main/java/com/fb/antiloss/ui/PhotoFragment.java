/*
 * Runs the camera tab. The fragment opens the device camera on resume, shows its preview on the
 * SurfaceView once that surface exists, and releases the camera and any video record on pause. The
 * photo button takes a JPEG through jpegCallback. The video button toggles a MediaRecorder that
 * borrows the camera. Both write a time-stamped file under the app's external files folders.
 * hasPermission checks the camera before it opens and storage and audio before each photo or
 * video, asking with MainActivity's request codes 2, 3 and 4. The camera field, surfaceReady and
 * recording are the shared state that decides which step may run.
 */
package com.fb.antiloss.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fb.antiloss.util.Logger;
import com.polonordadeste.valuatracker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Camera tab: a preview, a photo button saving a JPEG and a video button starting and stopping
 * a record, both saved in the app's external files folders.
 */
public class PhotoFragment extends Fragment implements SurfaceHolder.Callback {
    private final String TAG = PhotoFragment.class.getSimpleName();

    /**
     * Kept so the camera and the recorder can be pointed at the preview surface later;
     * surfaceReady tells whether that surface exists right now.
     */
    private SurfaceHolder holder;
    private boolean surfaceReady = false;
    private Button videoButton;

    private Camera camera;
    private MediaRecorder recorder;
    /**
     * True only between a successful recorder.start() and stopRecording. It picks what the video
     * button does and blocks photos in the meantime.
     */
    private boolean recording = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo, container, false);
        SurfaceView preview = (SurfaceView) rootView.findViewById(R.id.photo_preview);
        holder = preview.getHolder();
        holder.addCallback(this);

        Button photoButton = (Button) rootView.findViewById(R.id.photo_take_btn);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        videoButton = (Button) rootView.findViewById(R.id.photo_video_btn);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors from either branch are only logged, so a failed start or stop leaves the
                // fragment running.
                try {
                    if (recording) {
                        stopRecording();
                    } else {
                        startRecording();
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "video record failed: " + e);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera uses request code 2. The check repeats on every resume, so the camera opens
        // on the first resume after the permission is granted.
        if (hasPermission(Manifest.permission.CAMERA, ((MainActivity) getActivity()).isCameraPermitted(), 2)) {
            openCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A running record is stopped first, because the recorder holds the unlocked camera that
        // is released next.
        try {
            stopRecording();
        } catch (Exception e) {
            Logger.error(TAG, "stop recording failed: " + e);
        }
        // Releasing and nulling the camera lets the next onResume open it again, since openCamera
        // does nothing while the field is set.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Stops the video record, which leaves it saved, and gives the camera back to the preview.
     */
    public void stopRecording() throws Exception {
        if (!recording) {
            return;
        }
        // Cleared first, so that a throwing stop() still leaves the fragment marked as not
        // recording and the button back on its start label.
        recording = false;
        videoButton.setText(R.string.photo_video_start);
        try {
            recorder.stop();
        } finally {
            recorder.reset();
            recorder.release();
            recorder = null;
            camera.lock();
            camera.startPreview();
        }
    }

    /**
     * Needs an open camera plus storage (code 3) and audio (code 4) granted. If either permission
     * is refused, the call ends with nothing started and the user has to press again.
     */
    private void startRecording() throws Exception {
        MainActivity activity = (MainActivity) getActivity();
        if (camera == null
                || !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, activity.isStoragePermitted(), 3)
                || !hasPermission(Manifest.permission.RECORD_AUDIO, activity.isRecordPermitted(), 4)) {
            return;
        }
        File file = newFile(Environment.DIRECTORY_MOVIES, "VID_", ".mp4");
        // The camera must be unlocked before MediaRecorder can take it through setCamera.
        camera.unlock();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        // MediaRecorder needs its sources set before the output format, and the encoders, output
        // file and preview after it; prepare() must then come before start().
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setOutputFile(file.getAbsolutePath());
        recorder.setPreviewDisplay(holder.getSurface());
        recorder.prepare();
        recorder.start();
        // Set only after start() returns, so an exception above leaves recording false.
        recording = true;
        videoButton.setText(R.string.photo_video_stop);
        Logger.debug(TAG, "recording to " + file);
    }

    private void takePhoto() {
        // No photo is taken while recording, because the recorder holds the camera.
        if (camera == null || recording
                || !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        ((MainActivity) getActivity()).isStoragePermitted(), 3)) {
            return;
        }
        // Only the JPEG callback is passed; the shutter and raw callbacks are null.
        camera.takePicture(null, null, jpegCallback);
    }

    private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
            // The file is named when the picture arrives, not when the button is pressed.
            File file = newFile(Environment.DIRECTORY_PICTURES, "IMG_", ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
                Logger.debug(TAG, "photo saved to " + file);
            } catch (IOException e) {
                Logger.error(TAG, "photo not saved: " + e);
            }
            // taking a picture stops the preview
            if (camera != null) {
                camera.startPreview();
            }
        }
    };

    /**
     * Puts the file in the app's external folder of the given type. The name is the prefix, the
     * local date and time to the second, then the suffix, as in IMG_yyyyMMdd_HHmmss.jpg.
     */
    private File newFile(String type, String prefix, String suffix) {
        File dir = getActivity().getExternalFilesDir(type);
        String name = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + suffix;
        return new File(dir, name);
    }

    /**
     * Whether the permission is granted; if not, asks for it with MainActivity's request code
     * while MainActivity's flag still allows asking.
     */
    private boolean hasPermission(String permission, boolean permitted, int requestCode) {
        // A granted permission returns true whatever permitted says. Otherwise the result is false
        // even when a request is sent, so callers stop and the action waits for the next press or
        // resume.
        if (getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (permitted) {
            getActivity().requestPermissions(new String[]{permission}, requestCode);
        }
        return false;
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            // Camera.open() takes the first back-facing camera and throws when none is available.
            // The field then stays null, and both buttons do nothing.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Logger.error(TAG, "camera not opened: " + e);
            return;
        }
        startPreview();
    }

    private void startPreview() {
        // Called both after the camera opens and after the surface is created, since either may
        // come first; only the later of the two calls finds both ready.
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Logger.error(TAG, "preview failed: " + e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
        startPreview();
    }

    /**
     * Size and format changes need no action here.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The preview stops with the surface, but the camera itself stays open until onPause.
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
