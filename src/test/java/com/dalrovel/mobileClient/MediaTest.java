/*
 * Exercises the activity's voice memo, raw PCM record and playback, screenshot and movie statics
 * against Robolectric's media shadows. The activity's private recorder, player and PlayerRecorder
 * fields are reached by reflection. Raw audio is read and written inside shadow callbacks on a
 * worker thread. The tests hold those callbacks until the PlayerRecorder leaves its state, so a
 * stop has to wait for the worker before it returns. Results are checked as recorded Engine calls.
 */
package com.dalrovel.mobileClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	@After
	public void tearDown() {
		Host.stop();
	}

	/**
	 * Reads the field on every call, because after a pause and resume the activity may hold a
	 * different recorder than the one fetched earlier.
	 */
	private static ShadowMediaRecorder recorder(GAMEActivity game) {
		return shadowOf((MediaRecorder) ReflectionHelpers.getField(game, "m_kMediaRecorder"));
	}

	@Test
	public void voiceMemoRecordsPlaysAndRecordsAgainAfterResume() {
		GAMEActivity game = Host.start();
		String file = FileHandler.GetRecordFilePath() + "memo.m4a";
		ShadowMediaRecorder rec = recorder(game);
		ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(game, "m_kMediaPlayer"));
		// Records from the microphone into GetRecordFilePath() plus the given name.
		GAMEActivity.StartRecord("memo.m4a");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
		assertEquals(file, rec.getOutputPath());
		assertEquals(MediaRecorder.AudioSource.MIC, rec.getAudioSource());
		GAMEActivity.PlayRecord("memo.m4a"); // not while recording
		assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());
		GAMEActivity.StopRecord();
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, rec.getState());

		// The shadow player can only start a source it has media info for; this one is 1000 ms
		// long and prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
		GAMEActivity.PlayRecord("memo.m4a");
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(DataSource.toDataSource(file), player.getDataSource());
		GAMEActivity.StartRecord("memo.m4a"); // not while playing
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, rec.getState());
		GAMEActivity.StopPlayRecord();
		assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());

		GAMEActivity.StartRecord("memo.m4a");
		// Pausing the activity releases the recorder.
		Host.controller.pause();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
		Host.controller.resume();
		// After resume a new recording starts, which is why the recorder is fetched again rather
		// than reusing rec.
		GAMEActivity.StartRecord("memo.m4a");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(game).getState());
	}

	/** Waits, as a pending read or write does, until the recorder has left the given state. */
	private static void waitWhile(PlayerRecorder raw, PlayerRecorder.EState state) {
		// Polls every millisecond but gives up after 10 s, so the test cannot hang if the state
		// never changes.
		long end = System.currentTimeMillis() + 10000;
		while (raw.getState() == state && System.currentTimeMillis() < end) {
			LockSupport.parkNanos(1000000);
		}
		// Late, as the device's thread would be: the stop must wait for it.
		LockSupport.parkNanos(50000000);
	}

	@Test
	public void rawVoiceHandsThePcmToTheEngineAndPlaysIt() throws Exception {
		GAMEActivity game = Host.start();
		PlayerRecorder raw = ReflectionHelpers.getField(game, "m_kRawPlayerRecorder");
		CountDownLatch second = new CountDownLatch(1);
		Thread[] worker = new Thread[1];
		// The first read fills the whole buffer. Every later read blocks until the stop, which
		// lets the test stop the recorder in the middle of a read.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int m_nReads;

			@Override
			public int readInShortArray(short[] a, int off, int n, boolean blocking) {
				worker[0] = Thread.currentThread();
				if (m_nReads++ > 0) {
					// The second read is pending until the stop, which ends it with nothing read.
					second.countDown();
					waitWhile(raw, PlayerRecorder.EState.eS_Record);
					return 0;
				}
				// Each short 0x0102 lands in the PCM as byte 2 then byte 1; the asserts below rely
				// on that order.
				Arrays.fill(a, off, off + n, (short) 0x0102);
				return n;
			}
		});
		GAMEActivity.StartRawRecord();
		// Stops only once the second read is pending, so the stop meets a read in progress.
		assertTrue(second.await(10, TimeUnit.SECONDS));
		GAMEActivity.StopRawRecord();
		// The stop must have waited for the worker thread to end.
		assertFalse(worker[0].isAlive());
		Engine.Call call = Engine.calls("OnUpdateRecordData").get(0);
		byte[] pcm = (byte[]) call.args[0];
		// The buffer read, then the silence of the read that the stop ended.
		assertEquals(40960, pcm.length);
		assertEquals(40960, call.args[1]);
		// The first read filled bytes 0 to 20479. Byte 0 is the low half 0x02 of the first short
		// and byte 20479 the high half 0x01 of the last. Everything from 20480 on is zero.
		assertEquals(2, pcm[0]);
		assertEquals(1, pcm[20479]);
		assertEquals(0, pcm[40959]);

		ByteArrayOutputStream played = new ByteArrayOutputStream();
		List<AudioTrack> tracks = new ArrayList<>();
		CountDownLatch writing = new CountDownLatch(1);
		boolean[] hold = new boolean[1];
		// Collects every chunk the track plays. When hold is set, it also parks the writing thread
		// until the recorder leaves eS_Play.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			tracks.add(track);
			played.write(data, 0, data.length);
			if (hold[0]) {
				worker[0] = Thread.currentThread();
				writing.countDown();
				waitWhile(raw, PlayerRecorder.EState.eS_Play);
			}
		});
		byte[] data = new byte[30000];
		data[24999] = 7;
		// Only the first 25000 of the 30000 bytes are played. Byte 24999 is set to 7 to show that
		// the last byte counted is included.
		GAMEActivity.PlayRawRecord(data, 25000);
		Host.waitFor(() -> played.size() == 25000);
		assertEquals(7, played.toByteArray()[24999]);
		AudioTrack track = tracks.get(0);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		// Stopping playback leaves the track stopped.
		GAMEActivity.StopPlayRawRecord();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());

		// A stop while the first chunk is being written waits for the writer before the track goes.
		hold[0] = true;
		GAMEActivity.PlayRawRecord(data, 25000);
		assertTrue(writing.await(10, TimeUnit.SECONDS));
		GAMEActivity.StopPlayRawRecord();
		assertFalse(worker[0].isAlive());
		// The first run played all 25000 bytes. The held run got only its first chunk of 10240
		// bytes through before the stop.
		assertEquals(25000 + 10240, played.size());

		// A stop right after the start ends the recording too.
		GAMEActivity.StartRawRecord();
		GAMEActivity.StopRawRecord();
		assertFalse(raw.IsRecording());
	}

	@Test
	public void screenShotWritesTheJpegAndReportsItsPath() {
		GAMEActivity game = Host.start();
		// Top half white, bottom half black, both opaque: colours that read the same in either byte
		// order (the host's graphics on Arm read the buffer as ARGB).
		byte[] rgba = new byte[16 * 16 * 4];
		// The first half of the bytes, all 255, makes the top eight rows white with full alpha.
		Arrays.fill(rgba, 0, rgba.length / 2, (byte) 255);
		// Only every fourth byte from offset 3, the alpha channel, is set, so the bottom eight
		// rows are opaque black.
		for (int i = rgba.length / 2 + 3; i < rgba.length; i += 4) {
			rgba[i] = (byte) 255;
		}
		// The returned name is the prefix plus a date and time stamp and .jpg.
		String name = GAMEActivity.TakeScreenShot("shot", rgba, rgba.length, 16, 16);
		assertTrue(name, name.matches("shot-\\d{4}-\\d{2}-\\d{2}_\\d{2}:\\d{2}:\\d{2}\\.jpg"));
		// The file is written under the public Pictures folder in a subfolder named after the app.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				game.getString(com.synovik.apps.android.ff2.R.string.app_name));
		String path = dir + "/" + name;
		assertEquals(path, Engine.calls("OnTakeScreenShotFullFileName").get(0).arg(0));
		Bitmap shot = BitmapFactory.decodeFile(path);
		assertEquals(16, shot.getWidth());
		assertEquals(16, shot.getHeight());
		int top = shot.getPixel(3, 1);
		int bottom = shot.getPixel(12, 14);
		// White sums to 765 and black to 0; the thresholds leave room for JPEG loss.
		assertTrue(Color.red(top) + Color.green(top) + Color.blue(top) > 750);
		assertTrue(Color.red(bottom) + Color.green(bottom) + Color.blue(bottom) < 15);
	}

	@Test
	public void movieEndAndCancelReachTheEngine() throws Exception {
		GAMEActivity game = Host.start();
		String file = FileHandler.RESOURCE_PATH + "mobilepack/op.mp4";
		// An empty file in the patch folder is enough for the movie to be found there.
		assertTrue(new File(file).createNewFile());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(500, 0));
		assertEquals(Activity.RESULT_OK, play(game, "op.mp4", false));
		assertEquals(Activity.RESULT_CANCELED, play(game, "op.mp4", true));
		// Neither in the patch folder nor among the assets.
		assertEquals(Activity.RESULT_CANCELED, play(game, "none.mp4", false));
		List<Object> results = new ArrayList<>();
		for (Engine.Call call : Engine.calls("SetPlayMovieResult")) {
			results.add(call.arg(0));
		}
		// The engine hears 1 for the movie that played to its end and 0 for the cancelled and the
		// missing one.
		assertEquals(Arrays.asList(1, 0, 0), results);
	}

	/**
	 * Starts the movie and builds the video activity from the intent the game started. It ends the
	 * video with a back press or by letting the 500 ms clip finish, then passes the result back to
	 * the game. Returns the video's result code.
	 */
	private static int play(GAMEActivity game, String name, boolean back) {
		GAMEActivity.PlayMovie(name, 0);
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		PlayVideoActivity video = Robolectric.buildActivity(PlayVideoActivity.class, started.intent).setup().get();
		if (back) {
			video.onBackPressed();
		} else {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		assertTrue(video.isFinishing());
		ShadowActivity result = shadowOf(video);
		shadowOf(game).callOnActivityResult(started.requestCode, result.getResultCode(), result.getResultIntent());
		return result.getResultCode();
	}
}
