/*
 * Turns on crash reporting when the app defines a "bugly_appid" string resource, then signals the
 * end of setup either to native code through CInit or to a Java callback. Init stores the activity
 * in m_MainAC, and the other methods act only once it is set. Before a successful Init, or when
 * the id is missing or empty, they do nothing.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

public class BuglySDK {
	private static final String TAG = "BuglySDK";

	private static String m_kAppID = "";
    private static Activity m_MainAC = null;

    public static int TEST_JAVA_CRASH = 1;
    public static int TEST_NATIVE_CRASH = 2;
    public static int TEST_ANR_CRASH = 3;
		
    public interface IBuglySDKCallBack {
    	public void InitCB ();
    }

    /**
     * When this is set, Init calls it in place of the native CInit.
     */
    public static IBuglySDKCallBack m_JavaCallBack = null;
    
      public static void Init(Activity _ac){
        int nResID = _ac.getResources().getIdentifier(
				"bugly_appid",
				"string",
				_ac.getPackageName());
		if( nResID != 0 )
			m_kAppID = _ac.getResources().getString(nResID);

		if(m_kAppID.length() == 0)
		{
			Log.d(TAG,"BuglySDK APPID not found. Disable Crash Report.");
		}
		else
		{
			CrashReport.initCrashReport(_ac.getApplicationContext(), m_kAppID, false);
			m_MainAC = _ac;

			Log.d(TAG,"BuglySDK Enable! " + CrashReport.getBuglyVersion( m_MainAC ));

			// Only one of the two is called, and only when crash reporting was actually started.
			if( m_JavaCallBack == null)
				CInit();
			else
				m_JavaCallBack.InitCB();
		}
	}
    
      public static void Init(Activity _ac, IBuglySDKCallBack _cb)
    {
    	// The callback is stored before Init runs, so a later call to the one-argument Init still
    	// uses it.
    	m_JavaCallBack = _cb;
    	Init(_ac);
    }

    public static void SetGameStart(String _kAccountID, String _kServerID, String _kCharacterID){
		if(m_MainAC != null) {
			CrashReport.setUserId(_kAccountID);
			CrashReport.putUserData(m_MainAC, "AccountID", _kAccountID);
			CrashReport.putUserData(m_MainAC, "ServerID", _kServerID);
			CrashReport.putUserData(m_MainAC, "CharacterID", _kCharacterID);
		}
	}

    public static void SetLog( String _kKey, String _kValue) {
        if(m_MainAC != null) {
            CrashReport.putUserData(m_MainAC, _kKey, _kValue);
        }
    }
    
     public static void SetChannel(String _kChannel) {
        if(m_MainAC != null) {
            CrashReport.setAppChannel(m_MainAC, _kChannel);
        }
    }
     
     public static void TestCrash(int _nMode) {
        if(m_MainAC != null) {
            // Each mode triggers a crash of that kind to test reporting, and any other value does
            // nothing.
            if(_nMode == TEST_JAVA_CRASH)
                CrashReport.testJavaCrash();
            else if(_nMode == TEST_NATIVE_CRASH)
                CrashReport.testNativeCrash();
            else if(_nMode == TEST_ANR_CRASH)
                CrashReport.testANRCrash();
            }
    }
     
     
     /**
	 *  C Interface
	 **/
	public static native void CInit ();
   
}
