/*
 * Relays text-input requests through an Android Handler to the activity's edit box. A message with
 * what 1 calls ShowEdit, with arg1 as the input type and obj as the default text, and what 2 calls
 * HideEdit. init builds the handler and stores it in GAMELib.m_kGameActivityHandler, or returns
 * null for a null activity.
 */
package com.dalrovel.mobileClient;

import android.os.Handler;
import android.os.Message;

public class GameActivityHandler extends Handler
{ 
	GameActivityHandlerInterface m_kGameActivity = null;
	static final int GAH_MSGID_START_TEXT_INPUT = 1;
	static final int GAH_MSGID_END_TEXT_INPUT = 2;
	
	GameActivityHandler( GameActivityHandlerInterface _kActivity ) { 
		m_kGameActivity = _kActivity;
	}

	static GameActivityHandler init( GameActivityHandlerInterface _kActivity )
	{
		GameActivityHandler kHandler = null;
		if (_kActivity == null ) {
			kHandler = null;
		} else {
			kHandler = new GameActivityHandler( _kActivity );
			GAMELib.m_kGameActivityHandler = kHandler;
		}
		return kHandler;
	}
	
	@Override 
	public void handleMessage(Message msg) { 
		switch(msg.what) 
		{ 
		case GAH_MSGID_START_TEXT_INPUT:
	    	// obj must be a String or null, otherwise the cast throws.
	    	m_kGameActivity.ShowEdit(msg.arg1, (String)msg.obj );
			break;
		case GAH_MSGID_END_TEXT_INPUT:
	    	m_kGameActivity.HideEdit();
		default:
			break;    
		} 
	} 
}
