/*
 * Places albums under the dcim folder of the external storage root, built by string concatenation,
 * so album "x" becomes the root path followed by /dcim/x.
 */
package com.calnolix.mylockenforesb.utils;

import android.os.Environment;

import java.io.File;

public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

    // Standard storage location for digital camera files
    private static final String CAMERA_DIR = "/dcim/";

    @Override
    public File getAlbumStorageDir(String albumName) {
        return new File(Environment.getExternalStorageDirectory()
                + CAMERA_DIR + albumName);
    }
}
