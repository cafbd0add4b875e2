package com.dalrovel.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Log events sent to the account server (command 5).
 */
public class XlHttpLog
{
	/**
	 * An account was made (or tried) by fast, facebook, google, twitter or line login.
	 */
	public static void XlEvent_AccountMakeTry(String _kType)
	{
		Map<String, String> kArgments = new HashMap<String, String>();
		XlAccountAPI.MakeArg(kArgments, 1, "AccountMakeTry");
		XlAccountAPI.MakeArg(kArgments, 2, _kType);
		new XlWebDataAsynTask(XlAccountAPI.m_MainAC).execute(XlAccountAPI.MakeURL(5, kArgments));
	}
}
