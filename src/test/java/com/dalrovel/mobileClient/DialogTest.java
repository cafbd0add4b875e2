/*
 * Robolectric tests of the dialogs the engine opens through static GAMEActivity calls. Each dialog
 * is checked for title and message through shown, then one of its buttons is clicked through Host,
 * and the test checks whether the game finishes. The progress dialog and the toast are checked
 * through their shadows.
 */
package com.dalrovel.mobileClient;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The engine's dialogs, grouped by what their buttons do, and the progress and toast. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {
	@After
	public void tearDown() {
		Host.stop();
	}

	/** The latest alert dialog, checked as shown with this title and message. */
	static AlertDialog shown(String title, String msg) {
		// Idling first runs pending main-thread work, so a dialog requested just before is shown
		// when it is read.
		Host.idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(title, shadowOf(d).getTitle().toString());
		assertEquals(msg, shadowOf(d).getMessage().toString());
		return d;
	}

	@Test
	public void buttonsThatEndTheGame() {
		GAMEActivity game = Host.start();
		GAMEActivity.IsQuit();
		shown("Quit", "Do you want to quit the game?");
		Host.click(BUTTON_POSITIVE);
		assertTrue(game.isFinishing() && GAMEActivity.mExitGame);

		// Each case starts a fresh game, because the previous one was finished.
		game = Host.start();
		// The text is split at the colon into title and message.
		GAMEActivity.ShowCheckDataDialog("Data error:Please reinstall.");
		shown("Data error", "Please reinstall.");
		Host.click(BUTTON_POSITIVE);
		assertTrue(game.isFinishing());

		game = Host.start();
		GAMEActivity.OpenAPKUpdateDialog();
		shown("Update", "A new version is available. Please update the game.");
		Host.click(BUTTON_POSITIVE);
		Intent store = shadowOf(game.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://play.google.com/store/apps/details?id=" + game.getPackageName(), store.getDataString());
		assertTrue(game.isFinishing());

		game = Host.start();
		GAMEActivity.OpenAPKUpdateDialog();
		shown("Update", "A new version is available. Please update the game.");
		Host.click(BUTTON_NEGATIVE);
		// Declining also finishes the game, but without a store-page view intent.
		assertNotEquals(Intent.ACTION_VIEW, shadowOf(game.getApplication()).getNextStartedActivity().getAction());
		assertTrue(game.isFinishing());

		game = Host.start();
		GAMEActivity.ForceQuit();
		assertTrue(game.isFinishing() && GAMEActivity.mExitGame);
	}

	@Test
	public void buttonsThatKeepTheGame() {
		GAMEActivity game = Host.start();
		GAMEActivity.IsQuit();
		AlertDialog d = shown("Quit", "Do you want to quit the game?");
		Host.click(BUTTON_NEGATIVE);
		assertFalse(d.isShowing());
		GAMEActivity.ShowDialog(GAMEActivity.eDialogMode.msg, "Notice", "Server busy.");
		d = shown("Notice", "Server busy.");
		Host.click(BUTTON_POSITIVE);
		assertFalse(d.isShowing());
		assertFalse(game.isFinishing() || GAMEActivity.mExitGame);
	}

	@Test
	public void loadingProgressAndToast() {
		Host.start();
		GAMEActivity.ShowLoadingProgress("Loading");
		// A second show while one is up keeps the first dialog and its message.
		GAMEActivity.ShowLoadingProgress("Again");
		Host.idle();
		ProgressDialog p = GAMEActivity.m_ProgressDialog;
		assertTrue(p.isShowing());
		assertEquals("Loading", shadowOf(p).getMessage().toString());
		GAMEActivity.SetLoadingProgressMsg("50%");
		Host.idle();
		assertEquals("50%", shadowOf(p).getMessage().toString());
		GAMEActivity.HideLoadingProgress();
		Host.idle();
		assertFalse(p.isShowing());
		assertNull(GAMEActivity.m_ProgressDialog);

		GAMEActivity.ShowToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}
}
