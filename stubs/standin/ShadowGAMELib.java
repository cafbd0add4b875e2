package standin;

import android.app.Activity;
import android.content.res.AssetManager;
import android.view.Surface;

import com.dalrovel.mobileClient.GAMELib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native engine: answers each GAMELib native by recording the call (see Engine). */
@Implements(GAMELib.class)
public class ShadowGAMELib {
    @Implementation
    protected static void SetNativeAssetManager(AssetManager _kAssetManager) { Engine.record("SetNativeAssetManager", _kAssetManager); }

    @Implementation
    protected static void SetResourcePath(boolean _bExternal, byte[] _szPath) { Engine.record("SetResourcePath", _bExternal, _szPath); }

    @Implementation
    protected static void SetPatchPath(byte[] _szPath) { Engine.record("SetPatchPath", _szPath); }

    @Implementation
    protected static void SetObbPath(String _szPath) { Engine.record("SetObbPath", _szPath); }

    @Implementation
    protected static void SetUserDataPath(byte[] _szPath) { Engine.record("SetUserDataPath", _szPath); }

    @Implementation
    protected static void SetNoGryoSensor(boolean _bNoGryoSensor) { Engine.record("SetNoGryoSensor", _bNoGryoSensor); }

    @Implementation
    protected static void SetCameraTrackDir(int _direction) { Engine.record("SetCameraTrackDir", _direction); }

    @Implementation
    protected static void OnInitialize(Activity activity, String activityName, float width, float height, Surface surface) { Engine.record("OnInitialize", activity, activityName, width, height, surface); }

    @Implementation
    protected static void OnRender() { Engine.record("OnRender"); }

    /**
     * Always returns a fixed 0, whatever the id and values, so no answer computed by a native
     * engine reaches the caller; SendMessageT and SendMessageF below do the same.
     */
    @Implementation
    protected static int SendMessage(int id, int varA, int varB) { Engine.record("SendMessage", id, varA, varB); return 0; }

    @Implementation
    protected static int SendMessageT(int id, int p_var, byte[] text) { Engine.record("SendMessageT", id, p_var, text); return 0; }

    @Implementation
    protected static int SendMessageF(int id, float varA, float varB) { Engine.record("SendMessageF", id, varA, varB); return 0; }

    @Implementation
    protected static void OnQuit() { Engine.record("OnQuit"); }

    @Implementation
    protected static void OnTouch(int action, int id, float x, float y) { Engine.record("OnTouch", action, id, x, y); }

    @Implementation
    protected static void OnTextInput(int encode, int status, byte[] text) { Engine.record("OnTextInput", encode, status, text); }

    @Implementation
    protected static void OnResize(int width, int height, Surface surface) { Engine.record("OnResize", width, height, surface); }

    @Implementation
    protected static void OnPause() { Engine.record("OnPause"); }

    @Implementation
    protected static void OnResume() { Engine.record("OnResume"); }

    @Implementation
    protected static void OnUpdateAccelerometerData(float x, float y, float z) { Engine.record("OnUpdateAccelerometerData", x, y, z); }

    @Implementation
    protected static void OnUpdateGravityData(float x, float y, float z) { Engine.record("OnUpdateGravityData", x, y, z); }

    @Implementation
    protected static void OnUpdateGryoscopeData(float x, float y, float z, double tv) { Engine.record("OnUpdateGryoscopeData", x, y, z, tv); }

    @Implementation
    protected static void OnUpdateCameraTrack() { Engine.record("OnUpdateCameraTrack"); }

    @Implementation
    protected static void ResetCameraTrack() { Engine.record("ResetCameraTrack"); }

    @Implementation
    protected static void OnUpdateLocateData(double lon, double lat) { Engine.record("OnUpdateLocateData", lon, lat); }

    @Implementation
    protected static void XLoginNotifyPause() { Engine.record("XLoginNotifyPause"); }

    @Implementation
    protected static void XLoginNotifyResume() { Engine.record("XLoginNotifyResume"); }

    @Implementation
    protected static void CGetFBLogined() { Engine.record("CGetFBLogined"); }

    @Implementation
    protected static void CGetFBInviteData(String inviteData) { Engine.record("CGetFBInviteData", inviteData); }

    @Implementation
    protected static void CGetFBLogout() { Engine.record("CGetFBLogout"); }

    @Implementation
    protected static void OnCameraData(byte[] _pTmp, int _dataLen, int _cameraFormat) { Engine.record("OnCameraData", _pTmp, _dataLen, _cameraFormat); }

    /**
     * Always returns a fixed 0, so the caller never gets a request value from a native engine.
     */
    @Implementation
    protected static int GetRequest() { Engine.record("GetRequest"); return 0; }

    @Implementation
    protected static void OnBackPress() { Engine.record("OnBackPress"); }

    @Implementation
    protected static void OnLogOut() { Engine.record("OnLogOut"); }

    @Implementation
    protected static void OnGetIAPList(String _iapJsonList) { Engine.record("OnGetIAPList", _iapJsonList); }

    @Implementation
    protected static void OnGetPurchase(byte[] _pTmp, byte[] _sig) { Engine.record("OnGetPurchase", _pTmp, _sig); }

    @Implementation
    protected static void OnConsumeDone(byte[] _resp) { Engine.record("OnConsumeDone", _resp); }

    @Implementation
    protected static void OnGooglePurchaseFail(String _error) { Engine.record("OnGooglePurchaseFail", _error); }

    @Implementation
    protected static void CGetLoginData(String _loginID, String _loginToken) { Engine.record("CGetLoginData", _loginID, _loginToken); }

    @Implementation
    protected static void OnVolumeMute() { Engine.record("OnVolumeMute"); }

    @Implementation
    protected static void OnVolumeChange(int volume) { Engine.record("OnVolumeChange", volume); }

    @Implementation
    protected static void SetZdLoginData(String userName, String sign, String equipIdType, String equipIdValue, String timeStamp, String firstRegister) { Engine.record("SetZdLoginData", userName, sign, equipIdType, equipIdValue, timeStamp, firstRegister); }

    @Implementation
    protected static void OnSetVersion(byte [] _version) { Engine.record("OnSetVersion", _version); }

    @Implementation
    protected static void SetPlayMovieResult(int nResult) { Engine.record("SetPlayMovieResult", nResult); }

    @Implementation
    protected static void OnSetAssetPath(byte [] _path) { Engine.record("OnSetAssetPath", _path); }

    @Implementation
    protected static void OnUpdateRecordAmplitude(int _amplitude) { Engine.record("OnUpdateRecordAmplitude", _amplitude); }

    @Implementation
    protected static void OnUpdateRecordRecognizeResult(String _result) { Engine.record("OnUpdateRecordRecognizeResult", _result); }

    @Implementation
    protected static void OnUpdateRecordData(byte [] _dataBytes, int _length) { Engine.record("OnUpdateRecordData", _dataBytes, _length); }

    @Implementation
    protected static void OnRecognizeError(int _errorCode) { Engine.record("OnRecognizeError", _errorCode); }

    @Implementation
    protected static void OnTakeScreenShotFullFileName(String _fileFullName) { Engine.record("OnTakeScreenShotFullFileName", _fileFullName); }

    @Implementation
    protected static void OnLoadNativeCrashHandler() { Engine.record("OnLoadNativeCrashHandler"); }
}
