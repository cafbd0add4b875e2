/*
 * Keeps the account SDK's shared state in static fields, so every screen and task can read it
 * without holding an instance. The constructor stores the game's activity and the server address,
 * and both must be set before any request is built or any preference is read. Requests are built
 * by MakeArg, which encodes each argument, then MakeURLContent or MakeURL, which join them behind
 * "cmd=". Saved account data lives in the "XlAccount" preferences, while the token and the
 * server's lists stay in memory only. The four listeners are called through the notify methods by
 * the screens when a login or register step ends.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The account SDK's state: the saved account, the server's URLs and the listeners the game sets.
 * Commands of the account server: 1 fast login, 2 register, 3 login, 4 social login, 5 log
 * event, 6 page.
 */
public class XlAccountAPI
{
	static final String TAG = "XlAccountAPI";
	static final String PREFS = "XlAccount";

	/**
	 * Set by JXLSDKMgr.Init, and the screens check it for null before they notify anyone, so
	 * results that arrive before Init are dropped.
	 */
	public static XlAccountAPI m_Inst = null;
	/**
	 * The account server's address, read from the string resource xl_base_url.
	 */
	public static String kBaseURL = "";

	/**
	 * The activity that prefs(), OpenWebView and XlHttpLog use, set by the constructor; static
	 * calls before it is set fail on null.
	 */
	static Activity m_MainAC = null;
	/**
	 * Held in memory only, unlike the id, name and password, so it is lost when the process ends.
	 */
	static String m_kToken = "";
	static String m_kShowAgeList = "";
	static String m_kDefaultServer = "";
	static int m_nLoginStatus = 0;

	public interface OnEventListener {
		public void onEventCall(String _kEvent);
	}
	public interface OnLifeCycleListener {
		public void onLifeCycle(int _nCode);
	}
	public interface OnRegisterProcessListener {
		public void onRegisterProcess(int _nType);
	}
	public interface OnLoginProcessListener {
		public void onLoginProcess(int _nResult);
	}

	/**
	 * Each of the four listeners starts null, and a notify call made before its setter runs does
	 * nothing.
	 */
	OnEventListener m_OnEventListener = null;
	OnLifeCycleListener m_OnLifeCycleListener = null;
	OnRegisterProcessListener m_OnRegisterProcessListener = null;
	OnLoginProcessListener m_OnLoginProcessListener = null;

	public XlAccountAPI(Activity _ac)
	{
		m_MainAC = _ac;
		// xl_base_url must exist: a missing name gives id 0, and getString(0) throws
		// Resources.NotFoundException.
		kBaseURL = _ac.getString(XlUtil.GetResourseIdByName(_ac, "string", "xl_base_url"));
	}

	public void setOnEventListener(OnEventListener _l) { m_OnEventListener = _l; }
	public void setOnLifeCycleListener(OnLifeCycleListener _l) { m_OnLifeCycleListener = _l; }
	public void setOnRegisterProcessListener(OnRegisterProcessListener _l) { m_OnRegisterProcessListener = _l; }
	public void setOnLoginProcessListener(OnLoginProcessListener _l) { m_OnLoginProcessListener = _l; }

	public void notifyOnEventListener(String _kEvent)
	{
		if (m_OnEventListener != null)
			m_OnEventListener.onEventCall(_kEvent);
	}
	public void notifyOnLifeCycleListener(int _nCode)
	{
		if (m_OnLifeCycleListener != null)
			m_OnLifeCycleListener.onLifeCycle(_nCode);
	}
	public void notifyOnRegisterProcessListener(int _nType)
	{
		if (m_OnRegisterProcessListener != null)
			m_OnRegisterProcessListener.onRegisterProcess(_nType);
	}
	public void notifyOnLoginProcessListener(int _nResult)
	{
		if (m_OnLoginProcessListener != null)
			m_OnLoginProcessListener.onLoginProcess(_nResult);
	}

	//----------------------------------------------------------------------------------
	// request building

	/**
	 * Puts argument n, URL-encoded, under the key "arg" + n.
	 */
	public static void MakeArg(Map<String, String> _kMap, int _nArg, String _kValue)
	{
		try {
			// Only the value is encoded, not the key; for example MakeArg(map, 1, "a b") stores
			// "arg1" as "a+b". UTF-8 is always supported, so the catch only satisfies the checked
			// exception.
			_kMap.put("arg" + _nArg, URLEncoder.encode(_kValue, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The request as a form body: the command, then each argument.
	 */
	public static String MakeURLContent(int _nCmd, Map<String, String> _kMap)
	{
		// The arguments follow the map's iteration order, not their numbers; for example command 6
		// with arg1 "license" gives "cmd=6&arg1=license".
		StringBuilder sb = new StringBuilder("cmd=").append(_nCmd);
		for (Map.Entry<String, String> e : _kMap.entrySet())
			sb.append('&').append(e.getKey()).append('=').append(e.getValue());
		return sb.toString();
	}

	public static String MakeURL(int _nCmd, Map<String, String> _kMap)
	{
		// The same content as a GET query; XlWebDataAsynTask in Java_Post mode takes
		// MakeURLContent as the body instead.
		return kBaseURL + "?" + MakeURLContent(_nCmd, _kMap);
	}

	/**
	 * The server's page of that name (license, agreement).
	 */
	public static String getMobileRedirUrl(String _kPage)
	{
		Map<String, String> kArgments = new HashMap<String, String>();
		MakeArg(kArgments, 1, _kPage);
		// For example, page "license" becomes kBaseURL + "?cmd=6&arg1=license".
		return MakeURL(6, kArgments);
	}

	public static void OpenWebView(String _kUrl)
	{
		// The URL goes to XlWebViewActivity under the extra "weburl".
		Intent intent = new Intent(m_MainAC, XlWebViewActivity.class);
		intent.putExtra("weburl", _kUrl);
		m_MainAC.startActivity(intent);
	}

	//----------------------------------------------------------------------------------
	// the account

	static SharedPreferences prefs()
	{
		// Every account value shares the file "XlAccount", which also holds the "language" that
		// XlUtil.loadLanguage reads.
		return m_MainAC.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * apply() writes in the background, so the value can be read back at once but may not be on
	 * disk yet.
	 */
	public static void SaveUserID(String _kID) { prefs().edit().putString("id", _kID).apply(); }
	public static void SaveUserName(String _kName) { prefs().edit().putString("name", _kName).apply(); }
	public static void SaveUserPassword(String _kPassword) { prefs().edit().putString("password", _kPassword).apply(); }
	/**
	 * An empty string means no account has been saved.
	 */
	public static String GetUserID() { return prefs().getString("id", ""); }

	public static void SetToken(String _kToken) { m_kToken = _kToken; }
	public static String GetToken() { return m_kToken; }
	public static void SetShowAgeList(String _kList) { m_kShowAgeList = _kList; }
	public static void SetDefaultServer(String _kServer) { m_kDefaultServer = _kServer; }
	/**
	 * 1 fast login, 2 social login, 3 account login.
	 */
	public static void SetLoginStatus(int _nStatus) { m_nLoginStatus = _nStatus; }

	/**
	 * Tip dialog with the server's message, or with x_connect_err when no answer came.
	 */
	public static void showAPIConnectionErrDialog(Activity _ac, String _kStatus, JSONObject _kJson)
	{
		// A server reply without "msg" shows the status code itself; a null reply, meaning no
		// answer came, shows the resource text instead.
		String msg = _kJson != null ? _kJson.optString("msg", _kStatus)
				: _ac.getString(XlUtil.GetResourseIdByName(_ac, "string", "x_connect_err"));
		final Dialog dg = new Dialog(_ac, XlUtil.GetResourseIdByName(_ac, "style", "TipDialog"));
		// Touching outside does not close the tip; the OK button dismisses it.
		dg.setCanceledOnTouchOutside(false);
		dg.setContentView(_ac.getLayoutInflater().inflate(XlUtil.GetResourseIdByName(_ac, "layout", "x_dialog"), null));
		TextView tv = (TextView) dg.findViewById(XlUtil.GetResourseIdByName(_ac, "id", "x_dialog_msg"));
		tv.setText(msg);
		Button btn = (Button) dg.findViewById(XlUtil.GetResourseIdByName(_ac, "id", "x_dialog_okbtn"));
		btn.setText(_ac.getString(XlUtil.GetResourseIdByName(_ac, "string", "x_ok")));
		// dg is final so the anonymous listener can reach it.
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dg.dismiss();
			}
		});
		dg.show();
	}
}
