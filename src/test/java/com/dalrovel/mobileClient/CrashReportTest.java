/*
 * Robolectric tests of crash reporting. A native crash or an uncaught exception starts
 * CrashHandlerActivity with the call stack and folders as extras, and the process then calls
 * System.exit. The helper exits refuses that exit so the test can observe it. For native crashes
 * the activity zips the dump folder together with a crash log and the game log, and sends the zip
 * and the log to CrashServer. The uploaded files are named from the app version, the crash code
 * and the first supported ABI.
 */
package com.dalrovel.mobileClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.CrashServer;
import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	@After
	public void tearDown() {
		Host.stop();
	}

	private static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs r with System.exit refused; true when it tried to exit. */
	private static boolean exits(ThrowingRunnable r) {
		SecurityManager old = System.getSecurityManager();
		// Every permission check passes, so restoring the old manager is allowed; only exit is
		// refused, with a SecurityException thrown inside the code under test.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			r.run();
		} catch (Throwable t) {
			// The SecurityException can arrive wrapped, for example by activity setup, so the
			// whole cause chain is searched.
			for (; t != null; t = t.getCause()) {
				if (t instanceof SecurityException) {
					return true;
				}
			}
		} finally {
			System.setSecurityManager(old);
		}
		return false;
	}

	@Test
	public void nativeCrashUploadsZipAndLogThenExits() throws Exception {
		File home = CrashServer.start();
		GAMEActivity game = Host.start();
		GAMEActivity.InitCrashRpt();
		String pack = FileHandler.RESOURCE_PATH + "mobilepack/";
		write(new File(pack + "googlebreak/a.dmp"), "dump");
		write(new File(pack + "googlebreak/old.zip"), "old");
		write(new File(pack + "game.log"), "game log");
		CrashHandler.nativeCrashed("#00 pc 0001 libBuild.so", 7, true, true);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(CrashHandlerActivity.class.getName(), intent.getComponent().getClassName());
		// Async tasks run on the calling thread, so the upload and the exit happen inside setup,
		// where exits catches them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		assertTrue(exits(() -> Robolectric.buildActivity(CrashHandlerActivity.class, intent).setup()));

		File[] sent = new File(home, "crashreport").listFiles((d, n) -> n.contains("_7_"));
		// The log's name is the zip's name plus ".log", so sorting puts the zip first.
		Arrays.sort(sent);
		String version = game.getPackageManager().getPackageInfo(game.getPackageName(), 0).versionName;
		String name = sent[0].getName();
		assertTrue(name, name.startsWith("X" + version + "_") && name.endsWith("_7_" + Build.SUPPORTED_ABIS[0] + ".zip"));
		assertEquals(name + ".log", sent[1].getName());
		Map<String, String> zip = new TreeMap<>();
		try (ZipFile z = new ZipFile(sent[0])) {
			for (ZipEntry e : java.util.Collections.list(z.entries())) {
				zip.put(e.getName(), new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		// old.zip, already in the folder, is left out of the archive.
		assertEquals("[a.dmp, crash.log, game.log]", zip.keySet().toString());
		assertEquals("game log", zip.get("game.log"));
		String log = zip.get("crash.log");
		assertTrue(log, log.contains("Houdini:YES") && log.contains("callstack: \n#00 pc 0001 libBuild.so\n"));
		assertEquals(log, new String(Files.readAllBytes(sent[1].toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void crashLogThatCannotBeWrittenStillSendsTheZip() throws Exception {
		File home = CrashServer.start();
		GAMEActivity game = Host.start();
		GAMEActivity.InitCrashRpt();
		// A folder stands where crash.log goes, so the log can be neither written nor sent.
		assertTrue(new File(FileHandler.RESOURCE_PATH + "mobilepack/googlebreak/crash.log").mkdirs());
		CrashHandler.nativeCrashed("#00 pc 0001 libBuild.so", 8, true, true);
		Intent intent = shadowOf(game).getNextStartedActivity();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		assertTrue(exits(() -> Robolectric.buildActivity(CrashHandlerActivity.class, intent).setup()));
		String[] sent = new File(home, "crashreport").list((d, n) -> n.contains("_8_"));
		assertEquals(1, sent.length);
		assertTrue(sent[0], sent[0].endsWith(".zip"));
	}

	@Test
	public void uncaughtExceptionReportsStackAndDirectCauseThenExits() throws Exception {
		GAMEActivity game = Host.start();
		GAMEActivity.InitCrashRpt();
		Exception ex = new IllegalStateException("boom", new IOException("root", new Error("deep")));
		assertTrue(exits(() -> CrashHandler.getInstance().uncaughtException(Thread.currentThread(), ex)));
		assertTrue(game.isFinishing());
		Bundle b = shadowOf(game).getNextStartedActivity().getExtras();
		String stack = b.getString("m_CallStack");
		assertTrue(stack, stack.startsWith("java.lang.IllegalStateException: boom\n\n--------- Stack trace")
				&& stack.contains("\n    com.dalrovel.mobileClient.CrashReportTest.")
				&& stack.contains("--------- Cause ---------\n\njava.io.IOException: root\n\n"));
		// Only the direct cause is reported, so "deep", the cause of the cause, is absent.
		assertFalse(stack, stack.contains("deep"));
		assertEquals(FileHandler.RESOURCE_PATH + "mobilepack/googlebreak", b.getString("GOOGLEBREAK_DIR"));
		assertEquals("crashreport/", b.getString("m_WorkDir"));
	}

	@Test
	public void initCrashRptRemovesDumpFilesKeepsFolders() throws Exception {
		Host.start();
		File dir = new File(FileHandler.RESOURCE_PATH + "mobilepack/googlebreak");
		write(new File(dir, "old.dmp"), "x");
		write(new File(dir, "sub/keep.dmp"), "x");
		GAMEActivity.InitCrashRpt();
		// Loose files at the top of the dump folder are removed, while the subfolder and its
		// contents stay.
		assertArrayEquals(new String[] {"sub"}, dir.list());
		assertTrue(new File(dir, "sub/keep.dmp").exists());
		assertEquals(1, Engine.calls("OnLoadNativeCrashHandler").size());
	}
}
