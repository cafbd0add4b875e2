/*
 * Robolectric tests that drive the account screens against AccountServer. Each test starts the
 * server and the game, opens XlStartupActivity from the intent the game sent, clicks its controls
 * and waits for the asynchronous replies. Outcomes are read in three places: dialogs through
 * ShadowDialog, requests and events recorded by AccountServer, and engine calls recorded by
 * Engine, chiefly CGetLoginData with the user id and token. The form screens are used as open,
 * then send, then waitReply, since send returns before the server answers.
 */
package com.dalrovel.mobileClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrovel.sdk.XlAccountAPI;
import com.dalrovel.sdk.XlCreateActivity;
import com.dalrovel.sdk.XlLoginActivity;
import com.dalrovel.sdk.XlStartupActivity;
import com.dalrovel.sdk.XlWebViewActivity;
import com.dalrovel.sdk.ibridge.JXLSDKMgr;
import com.synovik.apps.android.ff2.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.AccountServer;
import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	GAMEActivity game;

	@Before
	public void setUp() {
		AccountServer.start();
		game = Host.start();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	/** The login screen as the engine's intent opens it. */
	ActivityController<XlStartupActivity> open(boolean agree) {
		// Starting through the game and then building from the recorded intent gives the screen
		// exactly the intent the game sent.
		Intent intent = new Intent(game, XlStartupActivity.class);
		game.startActivity(intent);
		ActivityController<XlStartupActivity> c = Robolectric.buildActivity(XlStartupActivity.class,
				shadowOf(game).getNextStartedActivity()).setup();
		if (agree) {
			// A touch-up ticks the agreement switch; without it every login button only shows the
			// agreement tip.
			c.get().findViewById(R.id.x_startup_switch).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		}
		return c;
	}

	static String dialogMsg() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.x_dialog_msg)).getText().toString();
	}

	/** Fills the account screen opened for result by the startup screen and sends it. */
	static <T extends XlCreateActivity> T send(XlStartupActivity login, int button, Class<T> type, String name, String password) {
		login.findViewById(button).performClick();
		IntentForResult next = shadowOf(login).getNextStartedActivityForResult();
		// 6002 is the request code the startup screen uses for both the register and the
		// account-login screen.
		assertEquals(6002, next.requestCode);
		T screen = Robolectric.buildActivity(type, next.intent).setup().get();
		((EditText) screen.findViewById(R.id.x_account)).setText(name);
		((EditText) screen.findViewById(R.id.x_password)).setText(password);
		screen.findViewById(R.id.x_okbtn).performClick();
		return screen;
	}

	/** Waits until the screen closes or a new dialog shows. */
	static void waitReply(Activity screen) {
		// Taken before waiting, so a dialog that already existed does not count as a reply;
		// dialogs are compared by identity.
		Dialog before = ShadowDialog.getLatestDialog();
		Host.waitFor(() -> screen.isFinishing() || ShadowDialog.getLatestDialog() != before);
	}

	static Engine.Call lastLoginData() {
		// Needs at least one recorded call, otherwise get(-1) throws.
		List<Engine.Call> calls = Engine.calls("CGetLoginData");
		return calls.get(calls.size() - 1);
	}

	@Test
	public void agreementGatesLoginsThenFastRegisterAndAccountLoginTellTheGame() {
		XlStartupActivity login = open(false).get();
		// The baseline lets the check after the loop prove that no gated button reached the
		// server.
		int seen = AccountServer.requests.size();
		for (int id : new int[] {R.id.x_fast_login, R.id.x_reg, R.id.x_login, R.id.fblogin, R.id.sign_in_button, R.id.twitterlogin, R.id.linelogin}) {
			Dialog before = ShadowDialog.getLatestDialog();
			login.findViewById(id).performClick();
			assertNotSame(before, ShadowDialog.getLatestDialog());
			assertEquals(game.getString(R.string.x_startup_agreement_tip), dialogMsg());
		}
		assertEquals(seen, AccountServer.requests.size());
		IntentForResult last = shadowOf(login).getNextStartedActivityForResult();
		assertTrue(last == null || last.requestCode != 6002);

		login = open(true).get();
		login.findViewById(R.id.x_fast_login).performClick();
		// Fast login has no form: the startup screen itself asks the server and closes on success.
		waitReply(login);
		assertTrue(login.isFinishing());
		assertTrue(game.m_bLoginResult);
		String guest = XlAccountAPI.GetUserID();
		assertEquals(guest, lastLoginData().arg(0));
		assertEquals(XlAccountAPI.GetToken(), lastLoginData().arg(1));
		Host.waitFor(() -> AccountServer.events.contains("AccountMakeTry:fast"));

		// A name unique per run, so registering never collides with an account an earlier test
		// left on the server.
		String name = "ann" + System.nanoTime();
		login = open(true).get();
		XlCreateActivity create = send(login, R.id.x_reg, XlCreateActivity.class, name, "pw1");
		waitReply(create);
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		// Robolectric does not pass the result between the two activities on its own, so the
		// create screen's result is handed to the startup screen here, which then closes.
		shadowOf(login).receiveResult(create.getIntent(), Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		String made = XlAccountAPI.GetUserID();
		assertFalse(made.equals(guest));
		assertEquals(made, lastLoginData().arg(0));

		login = open(true).get();
		XlLoginActivity account = send(login, R.id.x_login, XlLoginActivity.class, name, "pw1");
		waitReply(account);
		assertTrue(account.isFinishing());
		assertEquals("3", AccountServer.requests.get(AccountServer.requests.size() - 1).get("cmd"));
		assertEquals(made, lastLoginData().arg(0));
		// One CGetLoginData per successful login: fast login, registration and account login.
		assertEquals(3, Engine.calls("CGetLoginData").size());
	}

	@Test
	public void refusedLoginsShowTheErrorDialogAndStay() {
		String name = "bob" + System.nanoTime();
		XlStartupActivity login = open(true).get();
		// The startup screen is never handed this result, so it stays open and is reused for the
		// next two sends.
		waitReply(send(login, R.id.x_reg, XlCreateActivity.class, name, "pw1"));
		int logins = Engine.calls("CGetLoginData").size();

		XlCreateActivity taken = send(login, R.id.x_reg, XlCreateActivity.class, name, "other");
		waitReply(taken);
		assertEquals("This account name is taken.", dialogMsg());
		assertFalse(taken.isFinishing());

		XlLoginActivity wrong = send(login, R.id.x_login, XlLoginActivity.class, name, "bad");
		waitReply(wrong);
		assertEquals("Wrong account or password.", dialogMsg());
		assertFalse(wrong.isFinishing());

		String url = XlAccountAPI.kBaseURL;
		// Nothing is expected to listen on port 1 of the loopback address, so the request fails
		// with a connection error. The finally restores the static URL so that later tests reach
		// the server again.
		XlAccountAPI.kBaseURL = "http://127.0.0.1:1/api";
		try {
			login.findViewById(R.id.x_fast_login).performClick();
			waitReply(login);
		} finally {
			XlAccountAPI.kBaseURL = url;
		}
		assertEquals(game.getString(R.string.x_connect_err), dialogMsg());
		assertFalse(login.isFinishing());
		assertEquals(logins, Engine.calls("CGetLoginData").size());
	}

	@Test
	public void linksOpenTheWebViewAndBackCancels() {
		List<String> events = new ArrayList<>();
		XlAccountAPI.m_Inst.setOnEventListener(events::add);
		XlStartupActivity login = open(false).get();
		int[] links = {R.id.x_startup_agreement_term, R.id.x_startup_agreement_regulation};
		String[] pages = {"license", "agreement"};
		for (int i = 0; i < 2; i++) {
			login.findViewById(links[i]).performClick();
			// The links start the web screen through the application context, so the started
			// intent is read from the application, not from the startup screen.
			Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(XlWebViewActivity.class.getName(), web.getComponent().getClassName());
			assertEquals(XlAccountAPI.getMobileRedirUrl(pages[i]), web.getStringExtra("weburl"));
		}
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());
		login = open(false).get();
		login.findViewById(R.id.x_back).performClick();
		assertTrue(login.isFinishing());
		// The back key and the x_back button each cancel once; the link clicks raise no event.
		assertEquals(List.of("login_cancel", "login_cancel"), events);
	}

	XlWebViewActivity web(String url) {
		return Robolectric.buildActivity(XlWebViewActivity.class,
				new Intent(game, XlWebViewActivity.class).putExtra("weburl", url)).setup().get();
	}

	@Test
	public void webViewLoadsItsPageRunsJsapiAndGoesBack() {
		String page = XlAccountAPI.getMobileRedirUrl("license");
		XlWebViewActivity web = web(page);
		WebView view = web.findViewById(R.id.x_WebView);
		ShadowWebView shadow = shadowOf(view);
		assertEquals(page, shadow.getLastLoadedUrl());

		// Only the part after abc becomes the call: function fn, with the segments a and b joined
		// into one string argument, each followed by an escaped slash. The loaded URL is encoded,
		// hence Uri.decode.
		shadow.getWebViewClient().shouldOverrideUrlLoading(view, "jsapi://abc/fn/a/b");
		assertEquals("javascript:try{fn(\"a\\/b\\/\")}catch(error){console.error(error.message);}",
				Uri.decode(shadow.getLastLoadedUrl()));
		// An apostrophe in the text stays inside the string.
		shadow.getWebViewClient().shouldOverrideUrlLoading(view, "jsapi://abc/fn/it's");
		assertEquals("javascript:try{fn(\"it's\\/\")}catch(error){console.error(error.message);}",
				Uri.decode(shadow.getLastLoadedUrl()));
		String next = XlAccountAPI.getMobileRedirUrl("agreement");
		shadow.getWebViewClient().shouldOverrideUrlLoading(view, next);
		assertEquals(next, shadow.getLastLoadedUrl());

		// With two history entries the first back key goes back inside the page. After that the
		// history has no earlier page, so the second back key finishes the screen with
		// RESULT_CANCELED.
		shadow.pushEntryToHistory(page);
		shadow.pushEntryToHistory(next);
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(web.isFinishing());
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());

		web = web(page);
		WebView view2 = web.findViewById(R.id.x_WebView);
		shadowOf(view2).getWebViewClient().shouldOverrideUrlLoading(view2, "jsapi://close");
		assertTrue(web.isFinishing());

		web = web(page);
		// The layout's second child is the close control; it is driven by a full down-then-up
		// touch.
		View close = ((android.view.ViewGroup) web.findViewById(R.id.x_RelativeLayout)).getChildAt(1);
		close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(web.isFinishing());
	}

	@Test
	public void bridgeHandsLifeCycleAndInventoryToTheEngine() {
		// After start the inventory reaches the engine asynchronously, here empty as "[]". A pause
		// and resume of the game asks for it again.
		Host.waitFor(() -> !Engine.calls("OnGetIAPList").isEmpty());
		assertEquals("[]", Engine.calls("OnGetIAPList").get(0).arg(0));
		Host.controller.pause().resume();
		Host.waitFor(() -> Engine.calls("OnGetIAPList").size() == 2);

		ActivityController<XlStartupActivity> login = open(false);
		assertEquals(1, Engine.calls("XLoginNotifyResume").size());
		login.pause();
		assertEquals(1, Engine.calls("XLoginNotifyPause").size());

		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-42");
		assertEquals("dev-42", JXLSDKMgr.getDeviceID());
	}
}
