package com.dalrovel.mobileClient;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;

/**
 * Plays the movie "filename" full screen, from PatchPath when the file is there, else from the
 * assets under InteralPath. Returns RESULT_OK played to the end, RESULT_CANCELED on Back or failure.
 */
public class PlayVideoActivity extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private MediaPlayer m_kPlayer;

	@Override
	protected void onCreate(Bundle _kState) {
		super.onCreate(_kState);
		SurfaceView kView = new SurfaceView(this);
		kView.getHolder().addCallback(this);
		setContentView(kView);

		Bundle kExtras = getIntent().getExtras();
		String kName = kExtras.getString("filename");
		File kPatch = new File(kExtras.getString("PatchPath") + kName);
		m_kPlayer = new MediaPlayer();
		m_kPlayer.setOnCompletionListener(this);
		m_kPlayer.setOnErrorListener(this);
		try {
			if (kPatch.exists()) {
				m_kPlayer.setDataSource(kPatch.getPath());
			} else {
				AssetFileDescriptor kFd = getAssets().openFd(kExtras.getString("InteralPath") + kName);
				m_kPlayer.setDataSource(kFd.getFileDescriptor(), kFd.getStartOffset(), kFd.getLength());
				kFd.close();
			}
			m_kPlayer.prepare();
			m_kPlayer.start();
		} catch (IOException e) {
			EndMovie(RESULT_CANCELED);
		}
	}

	// The frames show once the surface exists.
	public void surfaceCreated(SurfaceHolder _kHolder) {
		m_kPlayer.setDisplay(_kHolder);
	}

	public void surfaceChanged(SurfaceHolder _kHolder, int _nFormat, int _nWidth, int _nHeight) {
	}

	public void surfaceDestroyed(SurfaceHolder _kHolder) {
		m_kPlayer.setDisplay(null);
	}

	public void onCompletion(MediaPlayer _kPlayer) {
		EndMovie(RESULT_OK);
	}

	public boolean onError(MediaPlayer _kPlayer, int _nWhat, int _nExtra) {
		EndMovie(RESULT_CANCELED);
		return true;
	}

	@Override
	public void onBackPressed() {
		EndMovie(RESULT_CANCELED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_kPlayer.release();
	}

	// GAMEActivity reads the result only when it carries extras: the request's are sent back.
	private void EndMovie(int _nResult) {
		setResult(_nResult, new Intent().putExtras(getIntent()));
		finish();
	}
}
