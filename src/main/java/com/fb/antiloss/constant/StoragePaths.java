package com.fb.antiloss.constant;

import com.fb.antiloss.MyApplication;

import java.io.File;

/**
 * Folders the app writes to.
 */
public class StoragePaths {

    /** Folder of the audio records, in the app's external files folder; made when missing. */
    public static final String recordPath;

    static {
        // Runs once, on first use of StoragePaths, so MyApplication.getInstance() must already be
        // set by then.
        File recordDir = new File(MyApplication.getInstance().getExternalFilesDir(null), "record");
        if (!recordDir.exists()) {
            recordDir.mkdirs();
        }
        recordPath = recordDir.getAbsolutePath();
    }
}
