/*
 * Runs a sign-in with the "line" provider through SignIn.signIn, which passes its result to
 * onActivityResult under request code RC_LOGIN. On RESULT_OK the user id and access token are
 * copied from the returned intent's extras and then "LineLoginSuccess" is raised, so the listener
 * can read them through the getters. Any other result is only logged and raises no event.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Button;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import standin.SignIn;

/**
 * Line login: Login signs in and raises "LineLoginSuccess"; getUserId and
 * getAccessTokenWithURLEncode then give the account.
 */
public class LineSDK {

    static final String TAG = "LineSDK";
    static final int RC_LOGIN = 1;

    public Button m_LineButton;
    String m_kUserId;
    String m_kAccessToken;

    public interface OnEventListener {
        public void onEventCall(String _kAction, Object... objects);
    }

    OnEventListener m_OnEventListener = null;

    public LineSDK(Activity _ac) {
    }

    public void setOnEventListener(OnEventListener _onEventListener) {
        m_OnEventListener = _onEventListener;
    }

    public void Login() {
        SignIn.signIn("line", RC_LOGIN, this::onActivityResult);
    }

    public String getUserId() {
        return m_kUserId;
    }

    public String getAccessTokenWithURLEncode() {
        // Call only after "LineLoginSuccess": until a login succeeds the token is null, and
        // URLEncoder.encode does not accept null.
        return URLEncoder.encode(m_kAccessToken, StandardCharsets.UTF_8);
    }

    public void onActivityResult(int _nRequestCode, int _nResultCode, Intent _kData) {
        if (_nRequestCode != RC_LOGIN)
            return;
        if (_nResultCode != Activity.RESULT_OK) {
            Log.d(TAG, "login failed " + _nResultCode);
            return;
        }
        m_kUserId = _kData.getStringExtra(SignIn.ID);
        m_kAccessToken = _kData.getStringExtra(SignIn.TOKEN);
        if (m_OnEventListener != null)
            m_OnEventListener.onEventCall("LineLoginSuccess");
    }
}
