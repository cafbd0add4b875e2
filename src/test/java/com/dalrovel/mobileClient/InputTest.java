/*
 * Drives the game activity's touch, text-entry, key and screen-size paths under Robolectric and
 * checks what each one hands the engine, as recorded in Engine.calls. Each test starts the
 * activity with Host.start, and the teardown stops it. After a static call, Host.idle runs the
 * main-thread work it posted. Calls that may arrive later are awaited with Host.waitFor before the
 * recorded list is read.
 */
package com.dalrovel.mobileClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
	@After
	public void tearDown() {
		// Runs after every test, including failed ones, so the next test's Host.start does not
		// meet a running activity.
		Host.stop();
	}

	/**
	 * Builds and dispatches one MotionEvent from x,y pairs, two floats per pointer, giving pointer
	 * i the id i. For example, (300, 400, 500, 600) makes pointer 0 at (300, 400) and pointer 1 at
	 * (500, 600). An odd trailing value is dropped by the integer division.
	 */
	private static void touch(GAMEActivity game, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down time and event time are both now. The trailing obtain arguments are meta state,
		// button state, x and y precision of 1, then device, edge flags, source and flags, all 0.
		long now = SystemClock.uptimeMillis();
		// Dispatches to the game's view rather than the activity, so the view's own touch handling
		// is what gets tested.
		game.mView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * Compares the call's arguments in the order action, pointer id, x, y. The coordinates are
	 * boxed as Float, so the engine must receive floats: an Integer 50 would not equal 50f.
	 */
	private static void assertTouch(Engine.Call call, int action, int id, float x, float y) {
		assertEquals(List.of(action, id, x, y), List.of(call.args));
	}

	@Test
	public void touchesReachTheEngineScaledToTheFixedSize() {
		GAMEActivity game = Host.start();
		// With these sizes the asserts below expect every coordinate halved, so (100, 200) reaches
		// the engine as (50, 100).
		GAMEActivity.SetFixedScreenSize(1280, 720, 640, 360);
		Host.idle();
		// Shows the text field so the test can check that a touch down hides it.
		GAMEActivity.StartTextInput(GAMELib.INPUT_TYPE_ACCOUNT, "");
		Host.idle();

		touch(game, MotionEvent.ACTION_DOWN, 100, 200);
		Host.idle();
		assertEquals(View.GONE, game.editText.getVisibility());
		touch(game, MotionEvent.ACTION_MOVE, 300, 400);
		// The pointer index 1 is shifted into the action. The engine gets a plain down for pointer
		// id 1 at that pointer's own coordinates, so (500, 600) arrives as (250, 300).
		touch(game, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 400, 500, 600);
		touch(game, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 400, 500, 600);
		touch(game, MotionEvent.ACTION_UP, 300, 400);
		// Waits for all five touch calls, since they may not all have arrived yet when the
		// dispatches return.
		Host.waitFor(() -> Engine.calls("OnTouch").size() == 5);

		List<Engine.Call> calls = Engine.calls("OnTouch");
		assertTouch(calls.get(0), GAMELib.TOUCH_ACTION_DOWN, 0, 50f, 100f);
		assertTouch(calls.get(1), GAMELib.TOUCH_ACTION_MOVE, 0, 150f, 200f);
		assertTouch(calls.get(2), GAMELib.TOUCH_ACTION_DOWN, 1, 250f, 300f);
		assertTouch(calls.get(3), GAMELib.TOUCH_ACTION_UP, 1, 250f, 300f);
		assertTouch(calls.get(4), GAMELib.TOUCH_ACTION_UP, 0, 150f, 200f);
	}

	@Test
	public void textInputSendsUpdatesAndDone() {
		GAMEActivity game = Host.start();
		// Shows the edit field pre-filled with "hi".
		GAMEActivity.StartTextInput(GAMELib.INPUT_TYPE_TEXT, "hi");
		Host.idle();
		assertEquals(View.VISIBLE, game.editText.getVisibility());
		assertEquals("hi", game.editText.getText().toString());

		game.editText.append("!");
		// IME_NULL is the action sent by the enter key, and here it finishes the entry.
		game.editText.onEditorAction(EditorInfo.IME_NULL);
		Host.waitFor(() -> Engine.calls("OnTextInput").stream().anyMatch(c -> c.args[1].equals(GAMELib.TEXTINPUT_DONE)));
		List<String> sent = new ArrayList<>();
		for (Engine.Call call : Engine.calls("OnTextInput")) {
			// Each call is rendered as "first second third" from its three arguments, so it can be
			// compared as a string.
			sent.add(call.args[0] + " " + call.args[1] + " " + call.arg(2));
		}
		// Updates from the seeded "hi" may come first, so only the two calls ending at the done
		// call are compared: the update carrying "hi!" with 0, then the done call with 1.
		assertEquals(List.of("0 0 hi!", "0 1 hi!"), sent.subList(sent.indexOf("0 1 hi!") - 1, sent.indexOf("0 1 hi!") + 1));
		assertEquals(View.GONE, game.editText.getVisibility());

		GAMEActivity.StartTextInput(GAMELib.INPUT_TYPE_ACCOUNT, "");
		Host.idle();
		// Ending input must both hide the field and clear the input method manager reference.
		GAMEActivity.EndTextInput();
		Host.idle();
		assertEquals(View.GONE, game.editText.getVisibility());
		assertNull(GAMELib.m_kInputMethodManager);
	}

	@Test
	public void keyboardTypesLimitWhatIsTyped() {
		GAMEActivity game = Host.start();
		// ID and number types: digits only, at most 10.
		GAMEActivity.StartTextInput(GAMELib.INPUT_TYPE_ID, "");
		Host.idle();
		game.editText.append("12a");
		assertEquals("12", game.editText.getText().toString());
		game.editText.append("345678901");
		assertEquals("1234567890", game.editText.getText().toString());

		// Serial and user name types: at most 16 wide, a character outside ASCII counting two.
		GAMEActivity.StartTextInput(GAMELib.INPUT_TYPE_USERNAME, "");
		Host.idle();
		// Each of the seven é counts two, using 14 of the 16. From "abc" only "ab" still fits,
		// since 14 + 2 = 16.
		game.editText.append("\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9");
		game.editText.append("abc");
		assertEquals("\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9ab", game.editText.getText().toString());
		GAMEActivity.StartTextInput(GAMELib.INPUT_TYPE_SERIAL, "");
		Host.idle();
		// Seventeen ASCII letters go in; the sixteenth is the last one kept.
		game.editText.append("abcdefghijklmnopq");
		assertEquals("abcdefghijklmnop", game.editText.getText().toString());
	}

	@Test
	public void backAndVolumeMuteReachTheEngine() {
		GAMEActivity game = Host.start();
		// The back key reaches the engine during dispatch, with no idle needed.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, Engine.calls("OnBackPress").size());

		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE));
		// Mute is handled through posted work, so the looper must run before the engine call and
		// the dialog exist.
		Host.idle();
		assertEquals(1, Engine.calls("OnVolumeMute").size());
		assertEquals("Really?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void fixedScreenSizeResizesTheViewAndPauseEglKeepsItRunning() {
		GAMEActivity game = Host.start();
		// The layout takes the first pair, 1920×1080. GAMEView.WIDTH gets the first width and
		// FIXEDHEIGHT the last height.
		GAMEActivity.SetFixedScreenSize(1920, 1080, 1280, 720);
		Host.idle();
		assertEquals(1920, game.mView.getLayoutParams().width);
		assertEquals(1080, game.mView.getLayoutParams().height);
		assertEquals(1920f, GAMEView.WIDTH, 0f);
		assertEquals(720f, GAMEView.FIXEDHEIGHT, 0f);

		// With EGL pausing off, an activity pause still reports OnPause and sets the renderer's
		// mPause. After resume, OnRender must still grow past the count taken at that point.
		GAMEActivity.SetPauseEGL(false);
		Host.controller.pause();
		assertEquals(1, Engine.calls("OnPause").size());
		assertTrue(game.mView.RENDERER.mPause);
		Host.controller.resume();
		int frames = Engine.calls("OnRender").size();
		Host.waitFor(() -> Engine.calls("OnRender").size() > frames);
	}
}
