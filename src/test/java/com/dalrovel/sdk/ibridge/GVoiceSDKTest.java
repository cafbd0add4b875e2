/*
 * Checks GVoiceSDK's static API in message mode (1), in real-time room mode (0), on its refusal
 * paths, and with a Java callback. Events arrive as CGVCallback engine calls or, once a Java
 * callback is set, in javaEvents. events() merges both as name:code:data, and await polls until
 * the nth one exists. setUp resets the SDK's statics by reflection, starts the activity and grants
 * the voice permissions, so each test starts with the SDK not yet initialised.
 */
package com.dalrovel.sdk.ibridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.dalrovel.mobileClient.GAMEActivity;
import com.dalrovel.mobileClient.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class GVoiceSDKTest {
	private GAMEActivity game;
	/**
	 * Filled only by the Java callback test, where it replaces the engine calls.
	 */
	private final List<String> javaEvents = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// GVoiceSDK keeps its state in statics: start each test from a fresh one.
		Object[][] fields = {{"m_GvoiceEngine", null}, {"m_GvoiceNotify", null}, {"m_JavaCallBack", null},
				{"m_TextView", null}, {"m_bEngineInit", false}, {"m_bPermissionCheck", false}, {"m_nEngineMode", 0}};
		for (Object[] f : fields) {
			java.lang.reflect.Field field = GVoiceSDK.class.getDeclaredField((String) f[0]);
			field.setAccessible(true);
			field.set(null, f[1]);
		}
		game = Host.start();
		// The user granted voice's permissions before.
		shadowOf(game.getApplication()).grantPermissions(GVoiceSDK.RequirePermissionList);
	}

	@After
	public void tearDown() {
		Host.stop();
		// Clears the audio source so later tests read from the shadow's default source.
		ShadowAudioRecord.clearSource();
	}

	/** The events that reached the engine, as "name:code:data". */
	private List<String> events() {
		List<String> events = new ArrayList<>(javaEvents);
		for (Engine.Call c : Engine.calls("CGVCallback")) {
			events.add(c.arg(0) + ":" + c.arg(1) + ":" + c.arg(2));
		}
		return events;
	}

	/** Waits until n events have arrived (Poll runs on the SDK's timer) and gives the last. */
	private String await(int n) {
		// n counts from 1, so await(1) returns the first event.
		Host.waitFor(() -> events().size() >= n);
		return events().get(n - 1);
	}

	private void init() {
		GVoiceSDK.InitGVoice("player", "app", "key", "udp://localhost:10001");
		assertEquals("Init:0:", await(1));
	}

	@Test
	public void messageModeRecordsUploadsAndPlaysBackById() throws Exception {
		// Starting the activity has already called the engine's CInit once.
		assertEquals(1, Engine.calls("GVoice.CInit").size());
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
				// Every recorded byte is 7, which makes the uploaded file recognisable.
				Arrays.fill(b, off, off + len, (byte) 7);
				return len;
			}
		});
		init();
		GVoiceSDK.SetMode(1);
		assertEquals("SetMode:0:1", await(2));
		GVoiceSDK.StartRecord();
		assertEquals("StartRecord:0:", await(3));
		File rec = new File(game.getFilesDir(), "xl_gv_recording.dat");
		// Waits until audio has reached the recording file before finishing.
		Host.waitFor(() -> rec.length() > 0);
		GVoiceSDK.FinishRecord();
		String finish = await(4);
		// The finish reports the new record id, which must not be empty.
		assertEquals("FinishRecord:0:" + GVoiceSDK.getRecordID(), finish);
		assertNotEquals("FinishRecord:0:", finish);

		GVoiceSDK.StartPlay(GVoiceSDK.getRecordID());
		assertEquals("StartPlay:0:", await(5));
		// Playback ends by itself and reports StopPlay.
		assertEquals("StopPlay:0:", await(6));
		byte[] sent = Files.readAllBytes(rec.toPath());
		assertEquals(7, sent[0]);
		// The downloaded file must match the uploaded recording byte for byte.
		assertArrayEquals(sent, Files.readAllBytes(new File(GVoiceSDK.m_kDownloadPath).toPath()));
		GVoiceSDK.SpeechToText(0);
		assertEquals("SpeechToText:0:", await(7));

		// An unknown id, a finish without a recording and a stop with nothing playing fail.
		GVoiceSDK.StartPlay("unknown");
		// An unknown id fails the download with code 14.
		assertEquals("DownloadRecord:14:", await(8));
		GVoiceSDK.FinishRecord();
		assertTrue(await(9).matches("FinishRecord:[1-9]\\d*:"));
		GVoiceSDK.StopPlay();
		assertNotEquals("StopPlay:0:", await(10));
	}

	@Test
	public void realTimeModeJoinsAndQuitsRooms() {
		init();
		GVoiceSDK.SetMode(0);
		assertEquals("SetMode:0:0", await(2));
		GVoiceSDK.OpenMic();
		// Opening the mic before joining a room must fail.
		assertNotEquals("OpenMic:0:", await(3));
		GVoiceSDK.JoinTeamRoom("team");
		String team = await(4);
		assertTrue(team, team.matches("JoinTeamRoom:0:\\d+"));
		GVoiceSDK.JoinNationalRoom("nation", 1);
		assertTrue(await(5).matches("JoinNationalRoom:0:\\d+"));
		GVoiceSDK.OpenMic();
		GVoiceSDK.CloseMic();
		GVoiceSDK.OpenSpeaker();
		GVoiceSDK.CloseSpeaker();
		GVoiceSDK.ForbidMemberVoice(7, true);
		// Events 6 to 10 are these five calls, each succeeding.
		assertEquals(Arrays.asList("OpenMic:0:", "CloseMic:0:", "OpenSpeaker:0:", "CloseSpeaker:0:", "ForbidMember:0:"),
				events().subList(5, 10));

		// While the game is paused the engine holds its results back.
		Host.controller.pause();
		GVoiceSDK.QuitRoom("team");
		// Waits 1.2 s during which no event may arrive.
		long end = System.currentTimeMillis() + 1200;
		Host.waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(10, events().size());
		Host.controller.resume();
		// The held QuitRoom result is delivered after resume; quitting a second time fails.
		assertEquals("QuitRoom:0:", await(11));
		GVoiceSDK.QuitRoom("team");
		assertNotEquals("QuitRoom:0:", await(12));
	}

	@Test
	public void refusedCommandsReportNothingAndSayWhy() throws Exception {
		TextView view = new TextView(game);
		// Refused commands report no event and write their reason to this view.
		GVoiceSDK.setTextDebugView(view);
		GVoiceSDK.SetMode(1);
		// SetMode before any InitGVoice is refused.
		assertTrue(view.getText().toString().startsWith("GVoice Engine init fail!"));
		GVoiceSDK.JoinTeamRoom("team");
		assertTrue(view.getText().toString().startsWith("Permission fail!"));
		GVoiceSDK.InitGVoice("player", "", "key", "udp://localhost:10001");
		// An empty app id makes the init fail.
		assertNotEquals("Init:0:", await(1));

		GVoiceSDK.InitGVoice("player", "app", "key", "udp://localhost:10001");
		assertEquals("Init:0:", await(2));
		GVoiceSDK.StartRecord();
		// The mode is still real-time (0), so recording is refused.
		assertTrue(view.getText().toString().startsWith("Engine mode is RealTime(0)!"));
		GVoiceSDK.SetMode(1);
		assertEquals("SetMode:0:1", await(3));
		GVoiceSDK.JoinTeamRoom("team");
		assertTrue(view.getText().toString().startsWith("Engine mode is Offline!"));

		// Refused microphone: the permission dialog, then every command refuses until granted.
		shadowOf(game.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		GVoiceSDK.InitGVoice("player", "app", "key", "udp://localhost:10001");
		ShadowActivity.PermissionsRequest ask = shadowOf(game).getLastRequestedPermission();
		assertTrue(Arrays.asList(ask.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
		// The third answer is the denial, which brings up the explanation dialog.
		game.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		assertEquals("Please agree permissions to use functions!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Host.click(DialogInterface.BUTTON_POSITIVE);
		GVoiceSDK.StartRecord();
		assertTrue(view.getText().toString().startsWith("Permission fail!"));
		// Still only the three events from before the denial.
		assertEquals(3, events().size());
		game.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		// Granting all of them completes the init that was waiting.
		assertEquals("Init:0:", await(4));
	}

	@Test
	public void javaCallbackGetsTheEventsInsteadOfTheEngine() {
		// Init with a callback reports InitCB first; every later event goes to the callback.
		GVoiceSDK.Init(game, new GVoiceSDK.IGvoiceSDKCallBack() {
			public void InitCB() {
				javaEvents.add("InitCB");
			}

			public void GVoiceCB(String id, int code, String data) {
				javaEvents.add(id + ":" + code + ":" + data);
			}
		});
		assertEquals("InitCB", await(1));
		GVoiceSDK.InitGVoice("player", "app", "key", "udp://localhost:10001");
		assertEquals("Init:0:", await(2));
		GVoiceSDK.SetMode(0);
		GVoiceSDK.JoinTeamRoom("team");
		assertTrue(await(4).matches("JoinTeamRoom:0:\\d+"));
		// No event went to the engine while the Java callback was set.
		assertTrue(Engine.calls("CGVCallback").isEmpty());
	}
}
