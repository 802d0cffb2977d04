/*
 * Base type for choosing the directory where a named picture album is stored.
 */
package com.calnolix.mylockenforesb.utils;

import java.io.File;

abstract class AlbumStorageDirFactory {
    public abstract File getAlbumStorageDir(String albumName);
}
