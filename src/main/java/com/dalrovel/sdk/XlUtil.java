package com.dalrovel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers of the account SDK: resource look-up, language, screen and permissions.
 */
public class XlUtil
{
	static final String TAG = "XlUtil";
	public static boolean DEBUG_LOG = false;
	static final int REQUEST_CODE_PERMISSIONS = 6100;

	/**
	 * The id of a resource of the app's package, 0 when it is missing.
	 */
	public static int GetResourseIdByName(Context _ctx, String _kType, String _kName)
	{
		return _ctx.getResources().getIdentifier(_kName, _kType, _ctx.getPackageName());
	}

	/**
	 * The saved language (preference "language"), else the device's.
	 */
	public static String loadLanguage(Context _ctx)
	{
		return _ctx.getSharedPreferences(XlAccountAPI.PREFS, Context.MODE_PRIVATE)
				.getString("language", Locale.getDefault().getLanguage());
	}

	/**
	 * A context whose resources use the given language.
	 */
	public static Context setLanguage(Context _ctx, String _kLang)
	{
		Configuration config = new Configuration(_ctx.getResources().getConfiguration());
		config.setLocale(new Locale(_kLang));
		return _ctx.createConfigurationContext(config);
	}

	public static float getDensity(Context _ctx)
	{
		return _ctx.getResources().getDisplayMetrics().density;
	}

	/**
	 * The SDK's screens follow the game's landscape.
	 */
	public static void configRequestedOrientation(Activity _ac)
	{
		_ac.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	/**
	 * Asks for the permissions of the list that are not granted yet.
	 */
	public static void checkPermissionGranted(Activity _ac, String[] _kList)
	{
		List<String> missing = new ArrayList<String>();
		for (String p : _kList) {
			if (ContextCompat.checkSelfPermission(_ac, p) != PackageManager.PERMISSION_GRANTED)
				missing.add(p);
		}
		if (missing.size() > 0)
			ActivityCompat.requestPermissions(_ac, missing.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		for (int i = 0; i < grantResults.length; i++) {
			Log.i(TAG, permissions[i] + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? " granted" : " denied"));
		}
	}

	public static String getGoogleStoreRSA(Context _ctx)
	{
		return _ctx.getResources().getString(GetResourseIdByName(_ctx, "string", "google_store_rsa"));
	}

	/**
	 * MD5 of the UTF-8 text, in lower-case hex.
	 */
	public static String getMD5(String _kText)
	{
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(_kText.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
