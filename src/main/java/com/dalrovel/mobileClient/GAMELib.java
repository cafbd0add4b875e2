/*
 * Binds the Java side of the game to a native library. Its static block loads the shared
 * libraries, and its static native methods carry lifecycle, rendering, input, sensor, login,
 * purchase and recording events into native code, with a few methods returning ints back. The
 * integer constants give codes used in those calls, such as the touch action values GAMEView
 * passes to OnTouch. Two static fields hold objects that other classes share: the handler that
 * GameActivityHandler.init stores, and the input method manager that GAMEView checks before ending
 * text input. No native method can run until the static block has loaded Build on first use of the
 * class.
 */
package com.dalrovel.mobileClient;

import android.app.Activity;
import android.content.res.AssetManager;
import android.view.Surface;
import android.view.inputmethod.InputMethodManager;

public class GAMELib
{
    static {
    	// Each optional library is loaded in its own try block, so one that is missing or fails to
    	// load is ignored and the next is still tried. They all come before Build, so any of them
    	// that Build links against is already in the process.
    	try{
    		System.loadLibrary("c++_shared");
    	} catch (Exception | UnsatisfiedLinkError e){
    	}
    	try{
    		System.loadLibrary("freetype");
        } catch (Exception | UnsatisfiedLinkError e){
    	}
    	try{
    		System.loadLibrary("openal");
        } catch (Exception | UnsatisfiedLinkError e){
    	}
        try{
    		System.loadLibrary("glsl_optimizer");
        } catch (Exception | UnsatisfiedLinkError e){
    	}
    	try{
    		System.loadLibrary("GCloudVoice");
        } catch (Exception | UnsatisfiedLinkError e){
    	}
        try {
            System.loadLibrary("glslang");
        } catch (Exception | UnsatisfiedLinkError e){
        }
        try {
            System.loadLibrary("qspower");
        } catch (Exception | UnsatisfiedLinkError e){
        }

	    // Build is loaded outside any try, so if it fails the UnsatisfiedLinkError leaves the
	    // static initializer. The class then cannot be initialized and none of the native methods
	    // below can be used.
	    System.loadLibrary("Build");
    }

    /**
     * Encoding codes; unlike the touch action and input type constants below, they are not final,
     * so they can be reassigned at run time.
     */
    static int ENCODE_UTF8 = 0;
    static int ENCODE_UTF16 = 1;
    static int ENCODE_BIG5 = 2;

    // msg definition
    static int MSG_INITIALIZE = 0;
    static int MSG_RENDER = 1;
    static int MSG_QUIT = 2;
    static int MSG_PAUSE = 3;
    static int MSG_RESUME = 4;
    static int MSG_BACKPRESS = 5;
    static int MSG_RESIZE = 6;
    //
    static int MSG_TOUCH_DOWN = 10;
    static int MSG_TOUCH_MOVE = 11;
    static int MSG_TOUCH_UP = 12;
    static int MSG_TOUCH = 13;
    static int MSG_TEXT = 1001;
    static int MSG_ISQUIT = 1002;
    // 0 : OnTouchDown, 1 : OnTouchUp, 2 : OnTouchMove
    static final int TOUCH_ACTION_DOWN = 0;
    static final int TOUCH_ACTION_UP = 1;
    static final int TOUCH_ACTION_MOVE = 2;
    // text input msg
    static final int TEXTINPUT_UPDATE = 0;
    static final int TEXTINPUT_DONE = 1;
    static final int INPUT_TYPE_NONE = -1;
    static final int INPUT_TYPE_ACCOUNT = 0; 
    static final int INPUT_TYPE_PASSWORD = 1; 
    static final int INPUT_TYPE_TEXT = 2; 
    static final int INPUT_TYPE_ID = 3; 
    static final int INPUT_TYPE_SERIAL = 4; 
    static final int INPUT_TYPE_NUM = 5;
    static final int INPUT_TYPE_USERNAME = 6;
    static final int INPUT_TYPE_PHONE = 7;

    // request
    public static final int REQUEST_CAMERA_ON = 1;
    public static final int REQUEST_CAMERA_OFF = 2;
    
    // native game activity handler
    static GameActivityHandler m_kGameActivityHandler = null;

    // static input method manager
    static InputMethodManager m_kInputMethodManager = null;

    // native method
    public static native void SetNativeAssetManager(AssetManager _kAssetManager);
    public static native void SetResourcePath(boolean _bExternal, byte[] _szPath);
    public static native void SetPatchPath(byte[] _szPath);
    public static native void SetObbPath(String _szPath);
    public static native void SetUserDataPath(byte[] _szPath);
    public static native void SetNoGryoSensor(boolean _bNoGryoSensor);
    public static native void SetCameraTrackDir(int _direction);

    /**
     * GAMEView calls this once, in its eLibInit state. It passes the activity, its simple class
     * name, the surface size last reported to onSurfaceChanged and the view's surface.
     */
    public static native void OnInitialize(Activity activity, String activityName, float width, float height, Surface surface);
    /**
     * Called on every frame once the view has reached eGame.
     */
    public static native void OnRender();
    public static native int SendMessage(int id, int varA, int varB);
    public static native int SendMessageT(int id, int p_var, byte[] text);
    public static native int SendMessageF(int id, float varA, float varB);
    public static native void OnQuit();
    /**
     * Reached through queueEvent and InputRunnable, with x and y already scaled from the real view
     * size to the fixed size.
     */
    public static native void OnTouch(int action, int id, float x, float y);
    public static native void OnTextInput(int encode, int status, byte[] text);
    /**
     * Called from onSurfaceChanged only in eGame, after OnInitialize; earlier size changes are
     * just stored and go in with OnInitialize.
     */
    public static native void OnResize(int width, int height, Surface surface);
    /**
     * GAMEView calls OnPause and OnResume directly from its own onPause and onResume, not through
     * queueEvent.
     */
    public static native void OnPause();
    public static native void OnResume();
    public static native void OnUpdateAccelerometerData(float x, float y, float z);
    public static native void OnUpdateGravityData(float x, float y, float z);
    public static native void OnUpdateGryoscopeData(float x, float y, float z, double tv);
    public static native void OnUpdateCameraTrack();
    public static native void ResetCameraTrack();
    public static native void OnUpdateLocateData(double lon, double lat);
    public static native void XLoginNotifyPause();
    public static native void XLoginNotifyResume();

    public static native void CGetFBLogined();
    public static native void CGetFBInviteData(String inviteData);
    public static native void CGetFBLogout();
    public static native void OnCameraData(byte[] _pTmp, int _dataLen, int _cameraFormat);
    public static native int GetRequest();
    public static native void OnBackPress();
    public static native void OnLogOut();
    public static native void OnGetIAPList(String _iapJsonList);
    public static native void OnGetPurchase(byte[] _pTmp, byte[] _sig);
    public static native void OnConsumeDone(byte[] _resp);
    public static native void OnGooglePurchaseFail(String _error);
    public static native void CGetLoginData(String _loginID, String _loginToken);
    public static native void OnVolumeMute();
    public static native void OnVolumeChange(int volume);
    public static native void SetZdLoginData(String userName, String sign, String equipIdType, String equipIdValue, String timeStamp, String firstRegister);
    public static native void OnSetVersion(byte [] _version);
    public static native void SetPlayMovieResult(int nResult);
    public static native void OnSetAssetPath(byte [] _path);
    public static native void OnUpdateRecordAmplitude(int _amplitude);
    public static native void OnUpdateRecordRecognizeResult(String _result);
    public static native void OnUpdateRecordData(byte [] _dataBytes, int _length);
    public static native void OnRecognizeError(int _errorCode);
    public static native void OnTakeScreenShotFullFileName(String _fileFullName);
    public static native void OnLoadNativeCrashHandler();

}
