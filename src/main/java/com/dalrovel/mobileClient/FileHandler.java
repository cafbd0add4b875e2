package com.dalrovel.mobileClient;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.File;

/**
 * The game's folders. RESOURCE_PATH is the app's writable files folder and holds the patch folder
 * "mobilepack/"; EXTRESOURCE_PATH is the app's obb folder. Both end in "/".
 */
public class FileHandler
{
	public static String RESOURCE_PATH = "";
	public static String EXTRESOURCE_PATH = "";

	static AssetManager m_kAssetManager = null;

	/** Keeps the activity's assets, sets both paths and makes the patch folder and its data/ folder. */
	public static void setAssetManager(Activity _kActivity) {
		m_kAssetManager = _kActivity.getAssets();
		RESOURCE_PATH = _kActivity.getFilesDir().getAbsolutePath() + "/";
		EXTRESOURCE_PATH = _kActivity.getObbDir().getAbsolutePath() + "/";
		new File(RESOURCE_PATH + "mobilepack/data").mkdirs();
	}

	/** Makes the dump folder that CrashHandler reads. */
	public static void checkGoogleBreakDir() {
		new File(RESOURCE_PATH + "mobilepack/googlebreak").mkdirs();
	}

	/** The folder for voice memos, made if missing, ending in "/". */
	public static String GetRecordFilePath() {
		File kDir = new File(RESOURCE_PATH + "mobilepack/record");
		kDir.mkdirs();
		return kDir.getAbsolutePath() + "/";
	}
}
