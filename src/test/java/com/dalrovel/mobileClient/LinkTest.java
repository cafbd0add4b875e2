/*
 * Checks the activity's link statics by reading the VIEW intents they start. Also checks that
 * launching the game with a ChangeIP link rewrites mobilepack/data/dalrovel.ini under the resource
 * path.
 */
package com.dalrovel.mobileClient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** Links the engine opens, and the ChangeIP link the game is launched with. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	@After
	public void tearDown() {
		Host.stop();
	}

	/**
	 * Takes the next started intent and returns its data, after requiring it to be a VIEW. Each
	 * call consumes one intent, so the calls must follow the order in which links were opened.
	 */
	static String opened(ShadowApplication app) {
		Intent i = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getDataString();
	}

	@Test
	public void linksOpenTheUrlOrTheStorePage() {
		GAMEActivity game = Host.start();
		ShadowApplication app = shadowOf(game.getApplication());
		String store = "play.google.com/store/apps/details?id=com.synovik.apps.android.ff2";
		// A null link must not open a view.
		GAMEActivity.OpenHttp(null);
		assertNotEquals(Intent.ACTION_VIEW, app.getNextStartedActivity().getAction());
		GAMEActivity.OpenHttp("http://localhost/news");
		assertEquals("http://localhost/news", opened(app));
		// An empty link falls back to the store page. OpenAPKUpdate opens it over http, while
		// UpdateApp below uses https.
		GAMEActivity.OpenAPKUpdate("");
		assertEquals("http://" + store, opened(app));
		GAMEActivity.OpenAPKUpdate("http://localhost/a.apk");
		assertEquals("http://localhost/a.apk", opened(app));
		GAMEActivity.UpdateApp("");
		assertEquals("https://" + store, opened(app));
		GAMEActivity.UpdateApp("http://localhost/b.apk");
		assertEquals("http://localhost/b.apk", opened(app));
	}

	/**
	 * Starts the game with the link as a VIEW intent, then returns the ini file's text decoded as
	 * UTF-8.
	 */
	static String launchWith(String link) throws Exception {
		Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		return new String(Files.readAllBytes(Paths.get(FileHandler.RESOURCE_PATH + "mobilepack/data/dalrovel.ini")),
				StandardCharsets.UTF_8);
	}

	@Test
	public void changeIpLinkWritesTheIni() throws Exception {
		assertEquals("patch=http://localhost:8080\r\nfile=/patch/list.txt\r\nlogin=127.0.0.1:9000\r\napptoken=tk1\r\n",
				launchWith("ff2://ChangeIP?LoginIP=127.0.0.1:9000&appgrdToken=tk1&PatchIP=localhost:8080&PatchDir=patch&PatchFile=list.txt"));
		// The patch needs all three parts; the old lines go.
		assertEquals("login=localhost\r\n", launchWith("ff2://ChangeIP?LoginIP=localhost&PatchIP=localhost&PatchDir=patch"));
		// A value that runs onto a second line is left out.
		assertEquals("apptoken=tk1\r\n", launchWith("ff2://ChangeIP?LoginIP=localhost%0A&appgrdToken=tk1"));
	}
}
