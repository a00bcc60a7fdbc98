/*
 * Exposes files from the installer's private "apk" directory to other apps through
 * ContentProvider.call. Each method name is mapped to one file, and the whole file is returned as
 * a byte array under the key "result". Only call() serves data; the row-based operations throw.
 */
package com.brinono.ssbs.installer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DeviceDataProvider extends ContentProvider {

    public DeviceDataProvider() {
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // An unknown method name falls through and returns null.
        switch (method){
            case "GET_SERVER_CERTS":
                return getFile(LoaderStatus.SERVER_CERTS_NAME);
            case "GET_MOBILE_SYNC_CONFIG":
                return getFile(LoaderStatus.MSC_NAME);
            case "GET_DEVICE_DATA":
                return getFile(LoaderStatus.DEVDATA_NAME);
        }
        return null;
    }

    /**
     * Returns null when the file is missing or when reading fails, so a caller cannot tell those
     * two cases apart.
     */
    private Bundle getFile(String fileName){
        ConfigUtils cu = new ConfigUtils(getContext());
        File file = new File(cu.getTargetDir(), fileName);
        if(file.exists()) {
            DataInputStream dis = null;
            Bundle result = null;
            try {
                dis = new DataInputStream(new FileInputStream(file));
                // The buffer size is taken from the file length at open time. If the file shrinks,
                // readFully throws EOFException, which the catch below turns into a null result.
                byte[] bytes = new byte[(int) file.length()];
                dis.readFully(bytes);
                // The Bundle is created only after the full read succeeds, so a partial read never
                // returns partial bytes.
                result = new Bundle();
                result.putByteArray("result", bytes);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing happens in finally so the stream is released on both success and
                // failure.
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }
        return null;

    }
    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // These row-based operations always throw UnsupportedOperationException.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
