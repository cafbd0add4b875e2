/*
 * Starts a Facebook sign-in through SignIn.signIn and receives its result in onActivityResult. A
 * successful result stores the id and token in public fields, then raises "FBLogin" with no
 * params, so the listener reads the fields. A failed or unrelated result changes nothing.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Button;

import standin.SignIn;

/**
 * Facebook login: Login signs in, and its result raises "FBLogin" with m_FBID and m_FBToken set.
 */
public class FacebookHandler {

    static final String TAG = "FacebookHandler";
    static final int RC_LOGIN = 64206;

    public Button m_FBLoginBtn;
    public String m_FBID;
    public String m_FBToken;

    public interface OnEventListener {
        public void onEventCall(String eventName, Object... params);
    }

    OnEventListener m_OnEventListener = null;

    /**
     * The activity is not kept; the sign-in runs through SignIn alone.
     */
    public FacebookHandler(Activity _ac) {
    }

    public void setOnEventListener(OnEventListener _onEventListener) {
        m_OnEventListener = _onEventListener;
    }

    public void Login() {
        SignIn.signIn("facebook", RC_LOGIN, this::onActivityResult);
    }

    /** Ends the Facebook session; m_FBID and m_FBToken stay for the server login. */
    public void LogOut() {
        SignIn.logout("facebook");
    }

    public void onActivityResult(int _nRequestCode, int _nResultCode, Intent _kData) {
        // Results of other requests pass through without effect.
        if (_nRequestCode != RC_LOGIN)
            return;
        // The old m_FBID and m_FBToken stay, and no event is raised.
        if (_nResultCode != Activity.RESULT_OK) {
            Log.d(TAG, "login failed " + _nResultCode);
            return;
        }
        m_FBID = _kData.getStringExtra(SignIn.ID);
        m_FBToken = _kData.getStringExtra(SignIn.TOKEN);
        if (m_OnEventListener != null)
            m_OnEventListener.onEventCall("FBLogin");
    }
}
