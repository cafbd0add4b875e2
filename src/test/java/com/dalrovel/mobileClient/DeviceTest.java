/*
 * Robolectric tests of what the game reports about the device, driven through shadow system
 * services. Battery, density, platform string, version name and brightness are read back after
 * setting them. Connectivity and telephony shadows are then switched through no network, mobile
 * data and Wi-Fi, checking the numeric network state, the network type, the OK flag and the
 * dialogs that the states raise.
 */
package com.dalrovel.mobileClient;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.dalrovel.mobileClient.GAMEActivity.networktype;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

/** Device facts, and the network states with their dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void deviceFacts() {
		GAMEActivity game = Host.start();
		// Idling lets the battery receiver handle the broadcast before the level is read.
		game.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
		Host.idle();
		assertEquals(57, GAMEActivity.GetBatteryLevel());
		// The xhdpi qualifier gives 320 dpi, which also ends the platform info string.
		assertEquals(DisplayMetrics.DENSITY_XHIGH, GAMEActivity.GetPlatformDpi());
		DisplayMetrics m = game.getResources().getDisplayMetrics();
		assertEquals(Build.BRAND + "_" + Build.DEVICE + "_" + Build.MODEL + ":Android:" + Build.VERSION.RELEASE
				+ ":" + m.widthPixels + "x" + m.heightPixels + ":320", game.GetPlatformInfo());
		assertEquals("1.0", GAMEActivity.GetAndroidVersionName());
		GAMEActivity.SetScreenBrightness(0.25f);
		assertEquals(0.25f, GAMEActivity.GetScreenBrightness(), 0f);
	}

	static NetworkInfo connected(int type) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
	}

	@Test
	public void networkStates() {
		GAMEActivity game = Host.start();
		ShadowConnectivityManager net = shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE));
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE));
		net.setNetworkInfo(TYPE_WIFI, null);
		net.setNetworkInfo(TYPE_MOBILE, null);
		assertEquals(0, GAMEActivity.GetPlatformNetworkState());
		assertEquals(networktype.eNT_none, game.CheckNetworkState(true));
		DialogTest.shown("Network error", "No network is available. Please check your connection.");
		// Set before the click to show that the dialog's positive button clears it.
		GAMEActivity.m_bReCheckNetwork = true;
		Host.click(BUTTON_POSITIVE);
		assertFalse(GAMEActivity.m_bReCheckNetwork);

		net.setNetworkInfo(TYPE_MOBILE, connected(TYPE_MOBILE));
		phone.setDataNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		// EDGE reads as state 1 and LTE as 3; Wi-Fi below gives 4, and no network gave 0.
		assertEquals(1, GAMEActivity.GetPlatformNetworkState());
		phone.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals(3, GAMEActivity.GetPlatformNetworkState());
		// Without the phone-state permission the generation is unknown: 3G.
		phone.setReadPhoneStatePermission(false);
		assertEquals(networktype.eNT_3G, game.GetNetworkType());
		// Signal strength is listened to from the first resume after initialisation.
		Host.controller.pause();
		Host.controller.resume();
		phone.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
				CellSignalStrengthLteBuilder.newBuilder().setRsrp(-100).build())).build());
		// An LTE RSRP of -100 reads as a strength of 50.
		assertEquals(50, GAMEActivity.GetPlatformSignalStrength());

		net.setNetworkInfo(TYPE_WIFI, connected(TYPE_WIFI));
		assertEquals(4, GAMEActivity.GetPlatformNetworkState());
		assertEquals(networktype.eNT_Wifi, game.CheckNetworkState(true));
		assertTrue(GAMEActivity.m_bIsNetworkOk);

		net.setNetworkInfo(TYPE_WIFI, null);
		// With Wi-Fi gone, mobile data is still connected and, without the permission, still reads
		// as 3G. So the data-cost prompt appears, and the network counts as OK only after it is
		// accepted.
		assertEquals(networktype.eNT_3G, game.CheckNetworkState(true));
		assertFalse(GAMEActivity.m_bIsNetworkOk);
		DialogTest.shown("Attention", "You are on a mobile network. Downloading may cost data. Continue?");
		Host.click(BUTTON_POSITIVE);
		assertTrue(GAMEActivity.m_bIsNetworkOk);
		game.CheckNetworkState(true);
		Host.idle();
		// Declining the data-cost prompt finishes the game.
		Host.click(BUTTON_NEGATIVE);
		assertTrue(game.isFinishing());
	}
}
