package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Button;

import standin.SignIn;

/**
 * Google sign-in: GooglePlusLogin signs in, and its result hands the token to
 * OnGetTokenListener with m_GoogleID and m_GoogleToken set.
 */
public class GooglePlusHandler {

    static final String TAG = "GooglePlusHandler";
    static final int RC_SIGN_IN = 9001;

    public Button mSignInButton;
    public String m_GoogleID;
    public String m_GoogleToken;

    public interface OnGetTokenListener {
        public void onCompleted(String _kResult);
    }

    OnGetTokenListener m_OnGetTokenListener = null;

    public GooglePlusHandler(Activity _ac) {
    }

    public void setOnGetTokenListener(OnGetTokenListener _listener) {
        m_OnGetTokenListener = _listener;
    }

    public void GooglePlusLogin() {
        SignIn.signIn("google", RC_SIGN_IN, this::onActivityResult);
    }

    /** Ends the Google session; m_GoogleID and m_GoogleToken stay for the server login. */
    public void GooglePlusLogout() {
        SignIn.logout("google");
    }

    public void onActivityResult(int _nRequestCode, int _nResultCode, Intent _kData) {
        if (_nRequestCode != RC_SIGN_IN)
            return;
        // a failed sign-in calls no listener: onCompleted means a token
        if (_nResultCode != Activity.RESULT_OK) {
            Log.d(TAG, "sign-in failed " + _nResultCode);
            return;
        }
        m_GoogleID = _kData.getStringExtra(SignIn.ID);
        m_GoogleToken = _kData.getStringExtra(SignIn.TOKEN);
        if (m_OnGetTokenListener != null)
            m_OnGetTokenListener.onCompleted(m_GoogleToken);
    }
}
