/*
 * Abstract source of the directory that holds files for a named album.
 */
package com.synerel.ableroad.classes;

import java.io.File;

public abstract class AlbumStorageDirFactory {

    public abstract File getAlbumStorageDir(String albumName);

}
