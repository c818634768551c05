package com.synerel.ableroad.classes;

import android.os.Environment;

import java.io.File;

/**
 * Albums in the shared pictures folder (Android 2.2 and later).
 */
public class FroyoAlbumDirFactory extends AlbumStorageDirFactory {

	@Override
	public File getAlbumStorageDir(String albumName) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
	}
}
