package com.brinono.ssbs.installer;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper {
    /**
     * Name of the apk file
     */
    public static final String mFileName = "SWE.apk";
    /**
     * Container for file
     */
    private String mAppDir;
    /**
     * File in which the byte array is written
     */
    private File mFile;

    public FileHelper(Context context) {
        mAppDir = context.getApplicationInfo().dataDir;
        // This path is in the data directory itself, not in LoaderStatus.getTargetDir, so
        // LoaderStatus.removeFiles never deletes it despite the same file name.
        mFile = new File(mAppDir, mFileName);
    }

    /**
     * Writes file
     */
    public void writeFile(byte[] data) throws IOException {
        // FileOutputStream truncates an existing file, so each call replaces the previous contents
        // instead of appending to them.
        mFile.createNewFile();
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(mFile))) {
            bos.write(data);
        }
    }

    /**
     * Check whether file exists
     */
    public boolean isFileExists() {
        return mFile.exists();
    }
}
