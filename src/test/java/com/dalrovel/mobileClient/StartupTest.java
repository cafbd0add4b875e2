/*
 * Launches the activity through Host with a function that answers each permission request. Checks
 * the start-up: the permission explanation, each grant or warning, and the order of engine set-up
 * calls before the first OnRender. Also checks that a pause stops OnRender calls and a resume
 * brings them back.
 */
package com.dalrovel.mobileClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@After
	public void tearDown() {
		Host.stop();
	}

	/**
	 * All recorded engine call names, in the order they were made.
	 */
	private static List<String> names() {
		List<String> names = new ArrayList<>();
		for (Engine.Call call : Engine.calls()) {
			names.add(call.name);
		}
		return names;
	}

	@Test
	public void startUpAsksEachPermissionThenInitialisesAndRenders() throws Exception {
		// Every permission request is answered with a grant.
		GAMEActivity game = Host.launch(new Intent(Intent.ACTION_MAIN), permission -> true);
		File obb = new File(game.getObbDir(), "main.1." + game.getPackageName() + ".obb");
		assertTrue(obb.createNewFile());
		Host.waitFor(() -> !Engine.calls("OnRender").isEmpty());

		Dialog explain = ShadowDialog.getShownDialogs().get(0);
		assertEquals(game.getString(com.synovik.apps.android.ff2.R.string.permissions_explain),
				shadowOf((android.app.AlertDialog) explain).getMessage().toString());
		for (String permission : game.getResources().getStringArray(com.synovik.apps.android.ff2.R.array.permissions_name_array)) {
			assertEquals(PackageManager.PERMISSION_GRANTED, game.checkSelfPermission(permission));
		}
		List<String> names = names();
		int init = names.indexOf("OnInitialize");
		// The resource path is set before the asset path, and the version before OnInitialize.
		assertTrue(names.indexOf("SetResourcePath") < names.indexOf("OnSetAssetPath"));
		assertTrue(names.indexOf("OnSetVersion") < init);
		assertTrue(init < names.indexOf("OnRender"));
		String patch = FileHandler.RESOURCE_PATH + "mobilepack/";
		// The patch path is the app's files directory plus mobilepack/.
		assertEquals(game.getFilesDir().getAbsolutePath() + "/mobilepack/", patch);
		assertEquals(patch, Engine.calls("SetPatchPath").get(0).arg(0));
		assertEquals(patch, Engine.calls("SetUserDataPath").get(0).arg(0));
		assertEquals(obb.getAbsolutePath(), Engine.calls("SetObbPath").get(0).arg(0));
		assertEquals("1.0", Engine.calls("OnSetVersion").get(0).arg(0));
		assertTrue(new File(patch + "data").isDirectory());
		Engine.Call onInit = Engine.calls("OnInitialize").get(0);
		assertEquals(game, onInit.args[0]);
		assertEquals("GAMEActivity", onInit.args[1]);
		// OnInitialize receives the activity, the class name, then Host's width and height as
		// floats.
		assertEquals((float) Host.WIDTH, onInit.args[2]);
		assertEquals((float) Host.HEIGHT, onInit.args[3]);
	}

	@Test
	public void refusedPermissionsShowTheirWarning() {
		// An optional one: its warning, then the start-up goes on.
		GAMEActivity game = Host.launch(new Intent(Intent.ACTION_MAIN), p -> !p.equals(Manifest.permission.RECORD_AUDIO));
		String[] warnings = game.getResources().getStringArray(com.synovik.apps.android.ff2.R.array.permission_warning_array);
		// warnings[1] is the warning for the refused RECORD_AUDIO permission. latestMessage keeps
		// the wait from matching a dialog that has already closed.
		Host.waitFor(() -> warnings[1].equals(latestMessage()));
		Host.click(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(() -> !Engine.calls("OnRender").isEmpty());

		// A necessary one: its warning stops the start-up; OK closes the game and opens its settings.
		game = Host.launch(new Intent(Intent.ACTION_MAIN), p -> false);
		Host.waitFor(() -> warnings[0].equals(latestMessage()));
		Host.click(DialogInterface.BUTTON_POSITIVE);
		// Lets the looper run the posted work that finishes the activity and opens the settings
		// page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		assertTrue(game.isFinishing());
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertTrue(Engine.calls("OnInitialize").isEmpty());
	}

	private static String latestMessage() {
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when there is no dialog or the latest one is no longer showing.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void pauseAndResumeReachTheEngineAndStopTheFrames() throws InterruptedException {
		Host.start();
		Host.controller.pause();
		assertEquals(1, Engine.calls("OnPause").size());
		// Gives any frame already under way time to finish before counting.
		Thread.sleep(100);
		int frames = Engine.calls("OnRender").size();
		Thread.sleep(200);
		// No frame may be rendered during 200 ms of pause.
		assertEquals(frames, Engine.calls("OnRender").size());

		Host.controller.resume();
		assertEquals(1, Engine.calls("OnResume").size());
		Host.waitFor(() -> Engine.calls("OnRender").size() > frames);
	}
}
