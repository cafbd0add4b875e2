/*
 * Drives the social login buttons of XlStartupActivity for each provider against the AccountServer
 * and SignIn services. For each login it checks the request sent, the saved account name, the
 * analytics events and the register codes the game hears. setUp wraps the account API's register
 * listener so that each code is both recorded and passed on to the game. tearDown clears every
 * provider's refusal.
 */
package com.dalrovel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;

import com.dalrovel.mobileClient.GAMEActivity;
import com.dalrovel.mobileClient.Host;
import com.synovik.apps.android.ff2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServer;
import standin.Analytics;
import standin.Engine;
import standin.SignIn;

@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {
	/**
	 * Parallel arrays: PROVIDERS[i] is signed in through the button BUTTONS[i].
	 */
	static final String[] PROVIDERS = {"facebook", "google", "twitter", "line"};
	static final int[] BUTTONS = {R.id.fblogin, R.id.sign_in_button, R.id.twitterlogin, R.id.linelogin};
	GAMEActivity game;
	List<Integer> registered = new ArrayList<>();

	@Before
	public void setUp() {
		AccountServer.start();
		game = Host.start();
		XlAccountAPI.OnRegisterProcessListener toGame = XlAccountAPI.m_Inst.m_OnRegisterProcessListener;
		// Records each register code, then passes it on to the game's own listener.
		XlAccountAPI.m_Inst.setOnRegisterProcessListener(t -> {
			registered.add(t);
			toGame.onRegisterProcess(t);
		});
		Analytics.clear();
	}

	@After
	public void tearDown() {
		Host.stop();
		for (String p : PROVIDERS) {
			SignIn.refuse(p, false);
		}
	}

	/** Opens the login screen with the agreement on and taps the button. */
	XlStartupActivity tap(int button) {
		game.startActivity(new Intent(game, XlStartupActivity.class));
		XlStartupActivity screen = Robolectric.buildActivity(XlStartupActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		// A touch up on the agreement switch turns it on before the login button is clicked.
		screen.findViewById(R.id.x_startup_switch).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		screen.findViewById(button).performClick();
		return screen;
	}

	/** Logs in by the button; answers the server's social login request. */
	Map<String, String> login(int button) {
		// Notes the request count so that only this login's requests are scanned.
		int seen = AccountServer.requests.size();
		XlStartupActivity screen = tap(button);
		Host.waitFor(screen::isFinishing);
		Map<String, String> req = null;
		for (Map<String, String> r : AccountServer.requests.subList(seen, AccountServer.requests.size())) {
			// Requests with cmd 4 are social logins; each login must send exactly one.
			if ("4".equals(r.get("cmd"))) {
				assertEquals(null, req);
				req = r;
			}
		}
		List<Engine.Call> data = Engine.calls("CGetLoginData");
		Engine.Call last = data.get(data.size() - 1);
		// The game's last login data must carry the API's current user id and token.
		assertEquals(XlAccountAPI.GetUserID(), last.arg(0));
		assertEquals(XlAccountAPI.GetToken(), last.arg(1));
		return req;
	}

	/** Each login's first time for its account also sends the account-making events; a second does not. */
	@Test
	public void eachProviderSignsInLogsInSavesTheAccountAndTellsTheGame() {
		// The register code the game should hear for each provider, in PROVIDERS order.
		int[] codes = {1, 3, 4, 5};
		for (int i = 0; i < PROVIDERS.length; i++) {
			String p = PROVIDERS[i];
			Analytics.clear();
			registered.clear();
			Map<String, String> req = login(BUTTONS[i]);
			assertEquals(p, req.get("arg4"));
			String id = req.get("arg5");
			// Twitter sends its token (user id, then a fresh part) and secret in place of id and token
			assertEquals(p, SignIn.userId(p), p.equals("twitter") ? id.substring(0, id.lastIndexOf('-')) : id);
			assertFalse(req.get("arg6").isEmpty());
			// arg20 is "2" for the google provider and "1" for the others.
			assertEquals(p.equals("google") ? "2" : "1", req.get("arg20"));
			assertEquals(p + ":" + SignIn.userId(p), XlAccountAPI.prefs().getString("name", ""));
			assertEquals("[Facebook:account_make_try(" + p + "), AppsFlyer:account_make_try(" + p + "), Firebase:account_make_try(" + p + ")]",
					Analytics.events().toString());
			assertEquals(List.of(codes[i]), registered);
			// The server must also record the account-making try for this provider.
			Host.waitFor(() -> AccountServer.events.contains("AccountMakeTry:" + p));
		}
		// A second round with the same accounts sends no events and no register codes.
		for (int i = 0; i < PROVIDERS.length; i++) {
			Analytics.clear();
			registered.clear();
			login(BUTTONS[i]);
			assertEquals(PROVIDERS[i] + ":" + SignIn.userId(PROVIDERS[i]), XlAccountAPI.prefs().getString("name", ""));
			assertEquals(List.of(), Analytics.events());
			assertEquals(List.of(), registered);
		}
	}

	@Test
	public void aRefusedSignInLeavesTheScreenOpenAndAsksNoServer() {
		int seen = AccountServer.requests.size();
		for (int i = 0; i < PROVIDERS.length; i++) {
			SignIn.refuse(PROVIDERS[i], true);
			XlStartupActivity screen = tap(BUTTONS[i]);
			Host.idle();
			assertFalse(screen.isFinishing());
		}
		// No request of any kind reached the server.
		assertEquals(seen, AccountServer.requests.size());
		assertEquals(List.of(), Analytics.events());
	}
}
