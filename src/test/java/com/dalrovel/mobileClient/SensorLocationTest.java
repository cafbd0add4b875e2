/*
 * Checks that accelerometer, gyroscope and location readings injected through Robolectric's
 * shadows reach the engine as recorded calls. It also checks that listeners are added and removed
 * as EnableSensor, EnableLocate, pause and resume require.
 */
package com.dalrovel.mobileClient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.Engine;

/** Sensors and location reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class SensorLocationTest {
	@After
	public void tearDown() {
		// Turns location updates off before the activity stops.
		GAMEActivity.EnableLocate(false);
		Host.stop();
	}

	static void send(ShadowSensorManager sm, Sensor s, float... v) {
		// Every event carries timestamp 7; the gyroscope call passes it on as a fourth value.
		sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, v).setTimestamp(7L).build());
	}

	static String last(String name) {
		// Formats the arguments of the newest call with that name, such as "[1.0, 2.0, 3.0]".
		return Arrays.toString(Engine.calls(name).get(Engine.calls(name).size() - 1).args);
	}

	@Test
	public void sensorsReachTheEngine() {
		GAMEActivity game = Host.start();
		ShadowSensorManager sm = shadowOf((SensorManager) game.getSystemService(Context.SENSOR_SERVICE));
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sm.addSensor(acc);
		GAMEActivity.EnableSensor(0, true);
		// No gyroscope sensor exists yet, so enabling index 1 makes the engine hear
		// SetNoGryoSensor(true).
		GAMEActivity.EnableSensor(1, true);
		assertEquals("[true]", last("SetNoGryoSensor"));
		send(sm, acc, 1, 2, 3);
		assertEquals("[1.0, 2.0, 3.0]", last("OnUpdateAccelerometerData"));

		Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		sm.addSensor(gyro);
		// Enabling again once a gyroscope exists registers it.
		GAMEActivity.EnableSensor(1, true);
		send(sm, gyro, 4, 5, 6);
		assertEquals("[4.0, 5.0, 6.0, 7.0]", last("OnUpdateGryoscopeData"));
		// Turning the gyroscope off leaves the accelerometer on, also across pause and resume.
		GAMEActivity.EnableSensor(1, false);
		assertTrue(sm.hasListener(game, acc) && !sm.hasListener(game, gyro));
		Host.controller.pause();
		// Pausing removes even the accelerometer listener; resuming restores only the sensor still
		// enabled.
		assertFalse(sm.hasListener(game, acc));
		Host.controller.resume();
		assertTrue(sm.hasListener(game, acc) && !sm.hasListener(game, gyro));
	}

	static Location at(String provider, long time, double lat, double lon) {
		Location l = new Location(provider);
		l.setTime(time);
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	@Test
	public void newestKnownLocationReachesTheEngine() {
		GAMEActivity game = Host.start();
		ShadowLocationManager lm = shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 1000, 10, 20));
		// The network fix is newer (2000 against 1000), so its position is the one expected to
		// reach the engine.
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 2000, 30, 40));
		GAMEActivity.EnableLocate(true);
		assertEquals(1, lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertEquals(1, lm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		Host.waitFor(() -> !Engine.calls("OnUpdateLocateData").isEmpty());
		// Longitude comes first, so (30, 40) arrives as [40.0, 30.0].
		assertEquals("[40.0, 30.0]", last("OnUpdateLocateData"));
		GAMEActivity.EnableLocate(false);
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
	}
}
