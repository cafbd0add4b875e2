package com.dalrovel.sdk;

/**
 * Account login screen: the register screen's fields and handling, sent as command 3 (login).
 */
public class XlLoginActivity extends XlCreateActivity
{
	@Override
	int GetCommand()
	{
		return 3;
	}
}
