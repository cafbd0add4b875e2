package com.dalrovel.mobileClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import standin.Engine;

/**
 * Stand-in for the Android host around the game under Robolectric: it launches GAMEActivity as the
 * launcher would (in a fresh process), creates its surface, answers the permission requests and
 * taps the explanation's OK as a user would, and runs the main looper. The start and tests use it.
 */
public final class Host {
	public static final int WIDTH = 1280;
	public static final int HEIGHT = 720;

	private Host() {
	}

	/** Launches GAMEActivity, answers the permission requests and waits for the first OnRender. */
	public static GAMEActivity start() {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	public static GAMEActivity start(Intent intent) {
		GAMEActivity game = launch(intent, permission -> true);
		waitFor(() -> !Engine.calls("OnRender").isEmpty());
		return game;
	}

	/**
	 * Launches GAMEActivity and creates its surface; while the start-up asks, each permission is
	 * granted where grant says so, else refused.
	 */
	public static GAMEActivity launch(Intent intent, Predicate<String> grant) {
		reset();
		// The device's shared storage, where the app's obb folder lives.
		ShadowEnvironment.addExternalDir("storage");
		intent.setClass(RuntimeEnvironment.getApplication(), GAMEActivity.class);
		controller = Robolectric.buildActivity(GAMEActivity.class, intent).setup();
		GAMEActivity game = controller.get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(game.mView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		sGrant = grant;
		sAnswered = null;
		return game;
	}

	/** The running game's life cycle, as the system drives it. */
	public static ActivityController<GAMEActivity> controller;
	private static Predicate<String> sGrant;
	private static ShadowActivity.PermissionsRequest sAnswered;

	/** Runs the main looper, taps OK on the permission explanation and answers permission requests. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		GAMEActivity game = GAMEActivity.thisActivity;
		if (game == null) {
			return;
		}
		if (GAMEActivity.m_bIsPermissionExplain && ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
			click(DialogInterface.BUTTON_POSITIVE);
		}
		ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
		if (request != null && request != sAnswered) {
			sAnswered = request;
			int[] results = new int[request.requestedPermissions.length];
			for (int i = 0; i < results.length; i++) {
				String permission = request.requestedPermissions[i];
				if (sGrant.test(permission)) {
					shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
				} else {
					results[i] = PackageManager.PERMISSION_DENIED;
				}
			}
			// As the system's dispatch does, the request stops being pending before the answer.
			ReflectionHelpers.setField(Activity.class, game, "mHasCurrentPermissionsRequest", false);
			game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		}
	}

	/** Idles until the condition holds; fails after ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; engine calls: " + Engine.calls().size());
			}
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a button of the latest alert dialog. */
	public static void click(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ends the render thread of the running game. */
	public static void stop() {
		GAMEActivity game = GAMEActivity.thisActivity;
		if (game != null && game.mView != null) {
			game.mView.surfaceDestroyed(game.mView.getHolder());
		}
	}

	private static void reset() {
		stop();
		Engine.clear();
		GAMEActivity.m_bCreated = false;
		GAMEActivity.thisActivity = null;
		GAMEActivity.mExitGame = false;
		GAMEActivity.m_ProgressDialog = null;
		GAMEActivity.m_bIsNetworkOk = false;
		GAMEActivity.m_bReCheckNetwork = false;
		GAMEActivity.m_bIsPermissionOk = false;
		GAMEActivity.m_bIsNecessaryPermissionOk = false;
		GAMEActivity.m_bIsPermissionExplain = false;
		GAMEActivity.m_nNecessaryPermissionTotal = 0;
		GAMEActivity.m_nNecessaryPermissionCount = 0;
		GAMEActivity.m_bInitialize = false;
		GAMEView.WIDTH = GAMEView.HEIGHT = GAMEView.FIXEDWIDTH = GAMEView.FIXEDHEIGHT = 1.0f;
		GAMEView.ENABLEPAUSE = true;
		GAMELib.m_kInputMethodManager = null;
	}
}
