/*
 * Sends the typed account and password to the server as one request and handles the JSON reply.
 * SendAccount builds the URL with the command from GetCommand, which a subclass can override, and
 * runs it on XlWebDataAsynTask. When the reply has status "1", its data object is stored in
 * XlAccountAPI before the listeners hear of the success.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalrovel.sdk.XlWebDataAsynTask.OnLoginTaskListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Register screen: an account field, a password field and a button. A success saves the account,
 * tells the listeners and closes with RESULT_OK; a refusal shows the error dialog and stays.
 */
public class XlCreateActivity extends Activity
{
	Activity mThisActivity;
	EditText m_kAccount;
	EditText m_kPassword;

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// The resources are switched to the saved language before onCreate, so the layout and its
		// strings load in that language.
		super.attachBaseContext(XlUtil.setLanguage(newBase, XlUtil.loadLanguage(newBase)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mThisActivity = this;
		setContentView(XlUtil.GetResourseIdByName(this, "layout", "x_account"));
		XlUtil.configRequestedOrientation(this);

		m_kAccount = (EditText) findViewById(XlUtil.GetResourseIdByName(this, "id", "x_account"));
		m_kPassword = (EditText) findViewById(XlUtil.GetResourseIdByName(this, "id", "x_password"));
		Button okbtn = (Button) findViewById(XlUtil.GetResourseIdByName(this, "id", "x_okbtn"));
		okbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SendAccount();
			}
		});
	}

	/**
	 * The server command for this screen: 2 register.
	 */
	int GetCommand()
	{
		// XlLoginActivity overrides this with 3, and everything else on the screen is shared with
		// it.
		return 2;
	}

	void SendAccount()
	{
		Map<String, String> kArgments = new HashMap<String, String>();
		XlAccountAPI.MakeArg(kArgments, 1, m_kAccount.getText().toString());
		XlAccountAPI.MakeArg(kArgments, 2, m_kPassword.getText().toString());
		// The default task uses GET, so the whole request, including the password, travels in the
		// URL query.
		String Url = XlAccountAPI.MakeURL(GetCommand(), kArgments);

		XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity);
		task.setOnLoginTaskListener(new OnLoginTaskListener()
		{
			@Override
			public void onCompleted(String _Result) {
				boolean bResult = false;
				// "-1" remains when no reply came; jsonObj is then null, so the dialog shows
				// x_connect_err.
				String kStatus = "-1";
				JSONObject jsonObj = null;
				if (_Result != null && _Result.length() != 0)
				{
					try
					{
						jsonObj = new JSONObject(_Result);
						// A reply without "status", or one that is not JSON, throws here and is
						// handled as a failure.
						kStatus = jsonObj.getString("status");
						if (kStatus.equals("1"))
						{
							JSONObject subObj = new JSONObject(jsonObj.getString("data"));
							// The values are saved one by one, so if a later field is missing, the
							// earlier ones stay saved even though the result is a failure.
							XlAccountAPI.SaveUserID(subObj.getString("id"));
							XlAccountAPI.SaveUserName(subObj.getString("account_name"));
							XlAccountAPI.SaveUserPassword(subObj.getString("password"));
							XlAccountAPI.SetToken(subObj.getString("token"));
							XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
							XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
							// A success on either screen records 3, account login.
							XlAccountAPI.SetLoginStatus(3);
							// A new account is reported with register type 6.
							if (subObj.getInt("isfirst") == 1 && XlAccountAPI.m_Inst != null)
								XlAccountAPI.m_Inst.notifyOnRegisterProcessListener(6);
							bResult = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (bResult)
				{
					// With no m_Inst, a success neither closes the screen nor shows the dialog.
					if (XlAccountAPI.m_Inst != null)
					{
						// Result 0 is success; JXLSDKMgr then passes the id and token to the
						// engine.
						XlAccountAPI.m_Inst.notifyOnLoginProcessListener(0);
						setResult(RESULT_OK);
						finish();
					}
				}
				else
				{
					XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus, jsonObj);
				}
			}
		});
		task.execute(new String[]{Url});
	}
}
