/*
 * Runs one HTTP exchange with AsyncTask: onPreExecute may show a wait dialog on the main thread,
 * doInBackground connects and reads the whole reply, and onPostExecute closes the dialog and hands
 * the text on. Any failure along the way, such as a timeout, an error status or missing params,
 * becomes a null result. Each instance can be executed only once, as AsyncTask requires.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request to the account server in the background and hands the reply, or null when
 * none came, to OnLoginTaskListener on the main thread. Params: the URL, and for Java_Post the
 * body.
 */
public class XlWebDataAsynTask extends AsyncTask<String, Void, String>
{
	final String TAG = "XlWebDataAsynTask";
	/**
	 * Applies separately to connecting and to each read, so a slow reply can take longer than 10 s
	 * in total.
	 */
	static final int TIMEOUT_MS = 10000;

	public enum eMethodType {
		Java_Get,
		Java_Post
	}

	public interface OnLoginTaskListener {
		public void onCompleted(String _Result);
	}

	Activity m_MainAC;
	eMethodType m_eMethod;
	/**
	 * Shows a waiting dialog while the request runs.
	 */
	boolean m_bShowWait;
	ProgressDialog m_kWaitDialog = null;
	OnLoginTaskListener m_OnLoginTaskListener = null;

	public XlWebDataAsynTask(Activity _ac)
	{
		// GET with no dialog, as used by the account screens and XlHttpLog.
		this(_ac, eMethodType.Java_Get, false);
	}

	public XlWebDataAsynTask(Activity _ac, eMethodType _eMethod, boolean _bShowWait)
	{
		m_MainAC = _ac;
		m_eMethod = _eMethod;
		m_bShowWait = _bShowWait;
	}

	public void setOnLoginTaskListener(OnLoginTaskListener _l)
	{
		m_OnLoginTaskListener = _l;
	}

	@Override
	protected void onPreExecute()
	{
		if (m_bShowWait)
			m_kWaitDialog = ProgressDialog.show(m_MainAC, null, null, true);
	}

	@Override
	protected String doInBackground(String... _kParams)
	{
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(_kParams[0]).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			// POST needs a second param as the body; without it the index error is caught and the
			// result is null.
			if (m_eMethod == eMethodType.Java_Post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(_kParams[1].getBytes("UTF-8"));
				os.close();
			}
			// HttpURLConnection throws here for error statuses such as 404 or 500, so those
			// replies also end as null.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
			is.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "request failed: " + e);
			return null;
		} finally {
			// Runs on success and failure alike, so the connection is released either way.
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	protected void onPostExecute(String _kResult)
	{
		// Closed before the listener runs, so a dialog that the listener opens is not hidden
		// behind the spinner.
		if (m_kWaitDialog != null)
			m_kWaitDialog.dismiss();
		if (m_OnLoginTaskListener != null)
			m_OnLoginTaskListener.onCompleted(_kResult);
	}
}
