/*
 * Places albums in the platform's public Pictures directory, with the album name as a child
 * directory of it.
 */
package com.calnolix.mylockenforesb.utils;

import android.os.Environment;

import java.io.File;

public final class FroyoAlbumDirFactory extends AlbumStorageDirFactory {

    @Override
    public File getAlbumStorageDir(String albumName) {
        return new File (Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
    }
}
