package com.synerel.ableroad.classes;

import android.os.Environment;

import java.io.File;

/**
 * Albums in the DCIM folder of the external storage.
 */
public class BaseAlbumDirFactory extends AlbumStorageDirFactory {

	private static final String CAMERA_DIR = "DCIM";

	@Override
	public File getAlbumStorageDir(String albumName) {
		return new File(new File(Environment.getExternalStorageDirectory(), CAMERA_DIR), albumName);
	}
}
