/*
 * Runs a sign-in with the "twitter" provider through SignIn.signIn, which passes its result to
 * onActivityResult under request code RC_LOGIN. Each result for that code raises exactly one
 * event. On RESULT_OK the token and secret are first copied from the intent extras and
 * "TwitterLoginSuccess" is raised; any other result raises "TwitterLoginFail".
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import standin.SignIn;

/**
 * Twitter login: Login signs in and raises "TwitterLoginSuccess" with m_Token and m_Secret set,
 * or "TwitterLoginFail".
 */
public class TwitterSDK {

    static final int RC_LOGIN = 140;

    public Button m_TwitterButton;
    public String m_Token;
    public String m_Secret;

    public interface OnEventListener {
        public void onEventCall(String _kAction, Object... objects);
    }

    OnEventListener m_OnEventListener = null;

    public TwitterSDK(Activity _ac) {
    }

    public void setOnEventListener(OnEventListener _onEventListener) {
        m_OnEventListener = _onEventListener;
    }

    public void Login() {
        SignIn.signIn("twitter", RC_LOGIN, this::onActivityResult);
    }

    /** Ends the Twitter session; m_Token and m_Secret stay for the server login. */
    public void Logout() {
        SignIn.logout("twitter");
    }

    public void onActivityResult(int _nRequestCode, int _nResultCode, Intent _kData) {
        if (_nRequestCode != RC_LOGIN)
            return;
        // Defaults to failure, so any result code other than RESULT_OK reports a failure,
        // RESULT_CANCELED included; on failure m_Token and m_Secret keep their earlier values.
        String kAction = "TwitterLoginFail";
        if (_nResultCode == Activity.RESULT_OK) {
            m_Token = _kData.getStringExtra(SignIn.TOKEN);
            m_Secret = _kData.getStringExtra(SignIn.SECRET);
            kAction = "TwitterLoginSuccess";
        }
        if (m_OnEventListener != null)
            m_OnEventListener.onEventCall(kAction);
    }
}
