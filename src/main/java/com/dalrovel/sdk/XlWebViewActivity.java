/*
 * Shows a web page in a full-screen activity: onCreate inflates the layout, sets up the WebView
 * through InitWebView, adds a draggable close button and loads the URL from the "weburl" intent
 * extra. MyWebViewClient turns "jsapi:" links into native commands, either closing the activity or
 * calling a page function through callWebPageFunction. Every exit path (the close button, the back
 * key with no history, the "close" command) runs the overridden finish, which destroys the WebView
 * and may then kill the process if it is the ":xlWebView" process.
 */
package com.dalrovel.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

import org.json.JSONObject;

public class XlWebViewActivity extends Activity {
	final String TAG = "XlWebViewActivity";
	final Handler myHandler = new Handler();
	final int BUTTON_CLICK_OUTSIDE_RANGE = 10;
	Activity mThisActivity;
	View mView;
	WebView mWebView;

	/**
	 * Wraps the base context in the saved language before anything else reads resources, so the
	 * layout and drawables loaded in onCreate use that language.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(XlUtil.setLanguage(newBase, XlUtil.loadLanguage(newBase)));
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Log.i(TAG, "XlWebViewActivity onCreate");

		mThisActivity = this;

		int layout_id = XlUtil.GetResourseIdByName(this, "layout", "x_webview");

		mView = getLayoutInflater().inflate(layout_id, null);

		setContentView(mView);

		// onCreate 設定 手機螢幕要求條件
		XlUtil.configRequestedOrientation(this);

		int web_id = XlUtil.GetResourseIdByName(mThisActivity, "id", "x_WebView");

		mWebView = mView.findViewById(web_id);

		// The layout is looked up by name at runtime, so if it lacks the view this block is
		// skipped and the activity stays open with no page and no close button.
		if( mWebView != null ) {

			InitWebView(mWebView);
		
			ImageButton closebtn = new ImageButton(this);

			int imgID = XlUtil.GetResourseIdByName(mThisActivity, "drawable", "btn_close00");
			closebtn.setBackgroundResource(imgID);

			WindowManager wm = (WindowManager) mThisActivity.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();

			display.getMetrics(dm);
			Log.d(TAG, "density:" + dm.density );

			// 48 dp in pixels: at a density of 2.0 the button is 96 by 96 pixels.
			int nHeight = (int)(48 * dm.density);
			int nWidth = (int)(48 * dm.density);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(nWidth, nHeight);

			closebtn.setLayoutParams(params);

			closebtn.setScaleType(ImageButton.ScaleType.FIT_XY);

			closebtn.setOnTouchListener(new View.OnTouchListener() {

				// fdX and fdY hold the offset from the touch point to the button's corner, and
				// nMoveCount counts move events so a drag can be told apart from a tap.
				float fdX = 0, fdY = 0;
				int nMoveCount = 0;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							Log.i(TAG, "ACTION_DOWN");
							nMoveCount = 0;
							// Keeping the offset makes the button keep its grip point while
							// dragged, instead of its corner jumping to the finger.
							fdX = v.getX() - event.getRawX();
							fdY = v.getY() - event.getRawY();
							v.setAlpha(0.5f);
							break;

						case MotionEvent.ACTION_MOVE:

							float finX = event.getRawX() + fdX;
							float finY = event.getRawY() + fdY;

							// The clamping keeps the whole button inside the WebView's measured
							// area; the left and top edges are 0, and the right and bottom edges
							// are the WebView size minus the button size.
							if( finX < 0 )
								finX = 0;

							if( finX > mWebView.getMeasuredWidth() - v.getMeasuredWidth() )
								finX = mWebView.getMeasuredWidth() - v.getMeasuredWidth();

							if( finY < 0 )
								finY = 0;

							if( finY > mWebView.getMeasuredHeight() - v.getMeasuredHeight() )
								finY = mWebView.getMeasuredHeight() - v.getMeasuredHeight();

							v.animate().x(finX).y(finY).setDuration(0).start();
							nMoveCount++;
							break;

						case MotionEvent.ACTION_UP:
							v.setAlpha(1.0f);
							// Fewer than 10 move events counts as a tap and closes the activity; a
							// longer drag only moves the button.
							if ( nMoveCount < BUTTON_CLICK_OUTSIDE_RANGE) {
								finish();
							}
							break;
						default:
							break;
					}

					// Returning false does not consume the event, so the button's own touch
					// handling still runs.
					return false;
				}

			});
			int relativeLayout_id = XlUtil.GetResourseIdByName(mThisActivity, "id", "x_RelativeLayout");
			RelativeLayout rl = mView.findViewById(relativeLayout_id);
			rl.addView(closebtn);

			Intent intent_data = getIntent();
			String Url = intent_data.getStringExtra("weburl");
			Log.i(TAG, Url);
			mWebView.loadUrl(Url);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void InitWebView(WebView web){

		WebSettings webSettings = web.getSettings();

		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setDatabaseEnabled(true);

		webSettings.setSupportZoom(true);

		webSettings.setBuiltInZoomControls(true);
		// 隐藏缩放控件
		webSettings.setDisplayZoomControls(false);

		Log.i(TAG, "getDefaultTextEncodingName :" + webSettings.getDefaultTextEncodingName());
		webSettings.setDefaultTextEncodingName("UTF-8");
		Log.i(TAG, "getDefaultTextEncodingName :" + webSettings.getDefaultTextEncodingName());

		// 滚动条显示在内容区域外侧并覆盖
		web.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		//从Touch事件获取焦点
		web.requestFocusFromTouch();

		web.setWebViewClient(new MyWebViewClient());

		web.setWebChromeClient(new MyWebChromeClient());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first walks back through the page history and only closes the activity,
		// with RESULT_CANCELED, once there is nothing left to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			// 返回键退回
			mWebView.goBack();
			return true;
		} else if( keyCode == KeyEvent.KEYCODE_BACK ) {

			setResult(RESULT_CANCELED);
			finish();

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		Log.i(TAG, "finish");
		// Views are detached and the WebView's clients, JavaScript and cache are cleared before
		// destroy, so no callback reaches the activity after it is gone.
		ViewGroup view = (ViewGroup) getWindow().getDecorView();
		view.removeAllViews();
		mWebView.removeAllViews();
		mWebView.setWebChromeClient(null);
		mWebView.setWebViewClient(null);
		mWebView.getSettings().setJavaScriptEnabled(false);
		mWebView.clearCache(true);
		mWebView.destroy();
		super.finish();

		finishProcess();
	}

	/**
	 * The process is killed only when its pid matches this one and its name is exactly the package
	 * name plus ":xlWebView"; in any other process the loop ends without effect.
	 */
	public void finishProcess(){
		// 若当前运行在 ":xlWebView" 进程中，则结束该进程
		String pkgName = getPackageName();
		String procName = pkgName + ":xlWebView";
		int myPid = android.os.Process.myPid();

		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
			if (procInfo.pid == myPid) {
				String procNameString = procInfo.processName;
				if (!TextUtils.isEmpty(procNameString) && procNameString.contentEquals(procName)) {
					Log.d(TAG, "finish process: " + procName + " pid:" + myPid);
					android.os.Process.killProcess(myPid);
					break;
				}
			}
		}
	}

	/**
	 * Adds one segment and a trailing slash, so the segments "a" and "b" build "a/b/".
	 */
	private String appendArgs(String args, String append) {
		args += append;
		args += '/';
		return args;
	}

	// String params are link text: they are decoded, then quoted for the script, and the quoted
	// text is encoded again, since the javascript: link is decoded once before it runs.
	private void callWebPageFunction( WebView view, String methodName, Object... params ) {
		// A method name that is not a plain, possibly dotted, identifier is dropped silently, so
		// link text cannot add extra script around the call.
		if (!methodName.matches("[A-Za-z_$][\\w$.]*")) {
			return;
		}
		StringBuilder stringBuilder = new StringBuilder();
		// The try/catch sends script errors to the page console instead of letting them surface.
		stringBuilder.append("javascript:try{");
		stringBuilder.append(methodName);
		stringBuilder.append("(");
		String separator = "";
		for (Object param : params) {
			stringBuilder.append(separator);
			separator = ",";
			if (param instanceof String) {
				param = Uri.encode(JSONObject.quote(Uri.decode((String) param)));
			}
			stringBuilder.append(param);
		}
		stringBuilder.append(")}catch(error){console.error(error.message);}");
		String call = stringBuilder.toString();
		Log.i(TAG, "callWebPageFunction: " + call);
		view.loadUrl(call);
	}


	void cleanCookies() {
		CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
			@Override
			public void onReceiveValue(Boolean value) {

			}
		});
	}

	boolean checkReachBottom(){
		WebView webView = mWebView;
		// Compares the scaled content height with the visible height plus the scroll offset; the
		// test is an exact equality of floats, so it is true only when the two line up exactly.
		return webView.getContentHeight() * webView.getScaleY() == webView.getHeight() + webView.getScrollY();
	}

	boolean checkReachTop() {
		return mWebView.getScrollY() == 0;
	}

	public class MyWebViewClient extends WebViewClient {
		String errorHtml = "<html><body><h1>Page not find!</h1></body></html>";

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			Log.i(TAG, "shouldOverrideUrlLoading: " + url);
			if( url.startsWith("jsapi:") ) {
				int start = url.indexOf(':');
				if( start != -1 ) {
					String cmd = url.substring(start + 3);
					Log.i(TAG, "http cmd: " + cmd);
					String [] list = cmd.split("/");
					if( list.length > 0) {
						if (list[0].contentEquals("close")) {
							finish();
						} else if (list[0].contentEquals("abc") && list.length > 1) {
							String args = "";
							for( int i = 2; i < list.length; i++){
								args = appendArgs(args, list[i]);
							}
							callWebPageFunction(view, list[1], args);
							return true;
						}
					}
				}
			} else if(url.contains("http") || url.contains("https")) {
				// Links containing "http" are loaded in this same WebView, and every other link is
				// dropped by returning true.
				view.loadUrl(url);
			}
			return true;

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i(TAG, "onPageStarted url:" + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(TAG, "onPageFinished url:" + url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.i(TAG, "-MyWebViewClient->onReceivedError()--\n errorCode=" + errorCode + " \ndescription="
					+ description + " \nfailingUrl=" + failingUrl);
			// On a load error the WebView steps back to the previous page in its history.
			mWebView.goBack();
		}
	}

	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			Log.i(TAG, "onJsAlert:" + message);
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			Log.i(TAG, "onJsConfirm:" + message);
			result.confirm();
			return true;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			Log.i(TAG, "onReceivedTitle:" + title);
		}
	}
	
}
