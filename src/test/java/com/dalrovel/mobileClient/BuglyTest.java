/*
 * Checks the crash-report bridge. InitBugly on the game starts the library and calls Bugly.CInit
 * in the engine once, and BuglySDK.Init runs its callback once without a second CInit. The setters
 * land in CrashReport's user id, user data and channel.
 */
package com.dalrovel.mobileClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dalrovel.sdk.ibridge.BuglySDK;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class BuglyTest {
	@After
	public void tearDown() {
		// The callback is static, so it is cleared to keep this test's counter from outliving the
		// test.
		BuglySDK.m_JavaCallBack = null;
		Host.stop();
	}

	@Test
	public void initBuglyStartsBuglyAndPassesData() {
		GAMEActivity game = Host.start();
		GAMEActivity.InitBugly();
		assertEquals(1, Engine.calls("Bugly.CInit").size());
		int[] inits = {0};
		BuglySDK.Init(game, () -> inits[0]++);
		assertEquals(1, inits[0]);
		assertEquals(1, Engine.calls("Bugly.CInit").size());

		BuglySDK.SetGameStart("acc1", "s2", "c3");
		BuglySDK.SetLog("stage", "boss");
		BuglySDK.SetChannel("store");
		assertEquals("acc1", CrashReport.getUserId());
		assertEquals("s2", CrashReport.getUserData(game, "ServerID"));
		assertEquals("c3", CrashReport.getUserData(game, "CharacterID"));
		assertEquals("boss", CrashReport.getUserData(game, "stage"));
		assertEquals("store", CrashReport.getAppChannel());
		assertThrows(RuntimeException.class, () -> BuglySDK.TestCrash(BuglySDK.TEST_JAVA_CRASH));
	}
}
