/*
 * Receives completion events from the voice engine and turns the ones the game cares about into a
 * triple of function name, result code and text. Most forwarding callbacks log the event, map that
 * event's success code to 0, and pass any other code through unchanged. Each triple goes to
 * GVoiceSDK.m_JavaCallBack when one is set, and otherwise to the static GVoiceSDK.CGVCallback.
 * Static state on GVoiceSDK is shared both ways: the room type picks the join name, m_kRecordID
 * and m_kDownloadPath are filled in by upload and download results, and m_nModeTemp holds the mode
 * requested before a message-key result. A successful download is not reported here; it starts
 * playback through GVoiceSDK.playRecord, and that playback's end arrives later as
 * OnPlayRecordedFile.
 */
package com.dalrovel.sdk.ibridge;

import android.util.Log;

import com.tencent.gcloud.voice.IGCloudVoiceNotify;

class GVoiceNotify implements IGCloudVoiceNotify {

	private static final String TAG = "GVoiceNotify";

	public GVoiceNotify() {}

	@Override
	public void OnJoinRoom(int completeCode, String roomName, int memberID) {
		String string_to_show = "Result of OnJoinRoom: \n" + "Code: "
				+ completeCode + "\n" + "Room name: " + roomName + "\n"
				+ "Member ID: " + memberID + "\n";
		Log.d(TAG, string_to_show);
		
	
		// Room type 1 reports the join as JoinTeamRoom, and any other value keeps
		// JoinNationalRoom, so both kinds of join share this one callback.
		String funcname = "JoinNationalRoom";
		if (GVoiceSDK.m_nRoomType == 1) {
			funcname = "JoinTeamRoom";
		}
		
		// 1 is the only join code treated as success, and it is reported as 0 with the member ID
		// as text; for example, member 3 joining a team room gives ("JoinTeamRoom", 0, "3"). Any
		// other code passes through with empty text.
		if (completeCode == 1) {
			if (GVoiceSDK.m_JavaCallBack == null) {
				GVoiceSDK.CGVCallback(funcname, 0, "" + memberID);
			} else {
				GVoiceSDK.m_JavaCallBack.GVoiceCB(funcname, 0, "" + memberID);
			}
		} else {
			if (GVoiceSDK.m_JavaCallBack == null) {
				GVoiceSDK.CGVCallback(funcname, completeCode, "");
			} else {
				GVoiceSDK.m_JavaCallBack.GVoiceCB(funcname, completeCode, "");	
			}
		}

	}

	@Override
	public void OnQuitRoom(int completeCode, String roomName) {
		String string_to_show = "Result of OnQuitRoom: \n" + "Code: "
				+ completeCode + "\n" + "Room name: " + roomName + "\n";
		Log.d(TAG, string_to_show);

		// For quitting, 6 is the success code and becomes 0. Every other code passes through
		// unchanged under the same name, QuitRoom.
		if (completeCode == 6) {
			if (GVoiceSDK.m_JavaCallBack == null) {
				GVoiceSDK.CGVCallback("QuitRoom", 0, "");
			} else {
				GVoiceSDK.m_JavaCallBack.GVoiceCB("QuitRoom", 0, "");
			}
		} else {
			if (GVoiceSDK.m_JavaCallBack == null) {
				GVoiceSDK.CGVCallback("QuitRoom", completeCode, "");
			} else {
				GVoiceSDK.m_JavaCallBack.GVoiceCB("QuitRoom", completeCode, "");
			}
		}
	}

	@Override
	public void OnRoleChanged(int arg0, String arg1, int arg2, int arg3) {
		String string_to_show = "Result of OnRoleChanged: \n" + "arg0: "
				+ arg0 + "\n" + "arg1: " + arg1 + "\n" + "arg2: " + arg2
				+ "\n" + "arg3: " + arg3;
		Log.d(TAG, string_to_show);
	}

	@Override
	public void OnStatusUpdate(int status, String roomName, int memberID) {
		String string_to_show = "Result of OnStatusUpdate: \n" + "Status: "
				+ status + "\n" + "Room name: " + roomName + "\n"
				+ "Member ID: " + memberID + "\n";
		Log.d(TAG, string_to_show);

	}

	@Override
	public void OnUploadFile(int completeCode, String filePath, String fileID) {

		String string_to_show = "Result of OnUploadFile: \n" + "Code: "
				+ completeCode + "\n" + "file path: " + filePath + "\n"
				+ "file ID: " + fileID + "\n";
		Log.d(TAG, string_to_show);
		// On code 11 the file ID is stored in m_kRecordID before reporting, so later record steps
		// in GVoiceSDK can read it. The game then receives FinishRecord with that ID; on failure
		// it receives the raw code and empty text.
		if (completeCode == 11) {
			GVoiceSDK.m_kRecordID = fileID;

		
			if (GVoiceSDK.m_JavaCallBack == null) {
				GVoiceSDK.CGVCallback("FinishRecord", 0, GVoiceSDK.m_kRecordID);
			} else {
				GVoiceSDK.m_JavaCallBack.GVoiceCB("FinishRecord", 0, GVoiceSDK.m_kRecordID);
			}
		} else {
			if (GVoiceSDK.m_JavaCallBack == null) {
				GVoiceSDK.CGVCallback("FinishRecord", completeCode, "");
			} else {
				GVoiceSDK.m_JavaCallBack.GVoiceCB("FinishRecord", completeCode, "");
			}
		}

	}

	@Override
	public void OnDownloadFile(int completeCode, String filePath, String fileID) {

		String string_to_show = "Result of OnDownloadFile: \n" + "Code: "
				+ completeCode + "\n" + "file path: " + filePath + "\n"
				+ "file ID: " + fileID + "\n";
		Log.d(TAG, string_to_show);
		// Code 13 stores the ID and local path and calls playRecord without reporting
		// DownloadRecord. The game learns of a successful download only through the later
		// StopPlay; DownloadRecord is sent only on failure.
		if (completeCode == 13) {
			GVoiceSDK.m_kRecordID = fileID;
			GVoiceSDK.m_kDownloadPath = filePath;
			GVoiceSDK.playRecord();
		} else {
			if (GVoiceSDK.m_JavaCallBack == null) {
				GVoiceSDK.CGVCallback("DownloadRecord", completeCode, "");
			} else {
				GVoiceSDK.m_JavaCallBack.GVoiceCB("DownloadRecord", completeCode, "");
			}
			
		}

	}

	@Override
	public void OnPlayRecordedFile(int completeCode, String filePath) {
		String string_to_show = "Play Finish! code: " + completeCode;
		Log.d(TAG, string_to_show);
		// StopPlay is reported with result 0 whatever completeCode is, so to the game a failed
		// playback looks the same as a finished one.
		if (GVoiceSDK.m_JavaCallBack == null) {
			GVoiceSDK.CGVCallback("StopPlay", 0, "");
		} else {
			GVoiceSDK.m_JavaCallBack.GVoiceCB("StopPlay", 0, "");
		}
	}

	@Override
	public void OnApplyMessageKey(int completeCode) {
		String string_to_show = "Get Message Key. completeCode: " + completeCode;
		Log.d(TAG, string_to_show);
	
		
		// The mode is applied only once the message key arrives with code 7, using the mode saved
		// in m_nModeTemp. Both outcomes echo that mode as text, so the game can tell which request
		// the result belongs to.
		if (completeCode == 7) {

			GVoiceSDK.setMode(GVoiceSDK.m_nModeTemp);
			if (GVoiceSDK.m_JavaCallBack == null) {
				GVoiceSDK.CGVCallback("SetMode", 0, "" + GVoiceSDK.m_nModeTemp);
			} else {
				GVoiceSDK.m_JavaCallBack.GVoiceCB("SetMode", 0, "" + GVoiceSDK.m_nModeTemp);
			}
		} else {
			if (GVoiceSDK.m_JavaCallBack == null) {		
				GVoiceSDK.CGVCallback("SetMode", completeCode, "" + GVoiceSDK.m_nModeTemp);
			} else {
				GVoiceSDK.m_JavaCallBack.GVoiceCB("SetMode", completeCode, "" + GVoiceSDK.m_nModeTemp);
			}
		}
	}

	@Override
	public void OnSpeechToText(int completeCode, String fileID, String result) {

		String string_to_show = "Result of OnSpeechToText: \n" + "Code: "
				+ completeCode + "\n" + "fileID: " + fileID + "\n" + "result: "
				+ result + "\n";
		Log.d(TAG, string_to_show);
		// On code 15 the recognised text is sent; on any other code the file ID is sent instead.
		// The meaning of the text field therefore depends on the result code.
		if (completeCode == 15) {		
			if (GVoiceSDK.m_JavaCallBack == null) {
				GVoiceSDK.CGVCallback("SpeechToText", 0, result);
			} else {
				GVoiceSDK.m_JavaCallBack.GVoiceCB("SpeechToText", 0, result);
			}
		} else {

			if (GVoiceSDK.m_JavaCallBack == null) {
				GVoiceSDK.CGVCallback("SpeechToText", completeCode, fileID);
			} else {
				GVoiceSDK.m_JavaCallBack.GVoiceCB("SpeechToText", completeCode, fileID);
			}
		}
	}

	@Override
	public void OnRecording(char[] pAudioData, int nDataLength) {
	
	}

	@Override
	public void OnStreamSpeechToText(int nCode, int nErrCode, String kText, String nioID) {
		Log.d(TAG, String.format("Result of OnStreamSpeechToText. completeCode: %d errCode: %d result: %s voicePath: %s", nCode, nErrCode, kText, nioID));	
	}

	@Override
	public void OnMemberVoice(int[] members, int count) {
		String string_to_show = "";
		// members holds pairs of member ID and voice status
		for(int i=0; i<members.length - 1; i+=2) {
			string_to_show += members[i] + ":" + members[i+1] + "|";
			
		}
		Log.d(TAG, "OnMemberVoice status: "+ string_to_show);	
		if (GVoiceSDK.m_JavaCallBack == null) {
			GVoiceSDK.CGVCallback("MemberVoiceStatus", 0, string_to_show);
		} else {
			GVoiceSDK.m_JavaCallBack.GVoiceCB("MemberVoiceStatus", 0, string_to_show);
		}
	}

	@Override
	public void OnMemberVoice(String string_to_show, int number, int id) {
		Log.d(TAG, String.format("Result of OnMemberVoice. roomName: %s member: %d status: %d", string_to_show, number, id));
	}

	@Override
	public void OnEvent(int event, String info) {
		Log.d(TAG, String.format("Result of onEvent. event: %d info: %s", event, info));
	}
}
