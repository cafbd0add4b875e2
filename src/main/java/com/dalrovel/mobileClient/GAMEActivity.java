/*
 * Hosts the game's one Android activity: it builds the screen from a GAMEView plus a hidden
 * EditText for soft-keyboard input, and bridges the native GAMELib side to platform services.
 * Native code reaches it mostly through static methods that go through the static thisActivity
 * reference and post UI work to the main thread, while lifecycle callbacks are forwarded to
 * JXLSDKMgr and GVoiceSDK. onCreate does the light setup. OnInitialize creates the location,
 * sensor and recorder helpers and then sets m_bInitialize, which onPause and onResume check before
 * touching them. Inner classes filter typed text, poll location, and track battery level, signal
 * strength and sensor registration.
 */
package com.dalrovel.mobileClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synovik.apps.android.ff2.R;
import com.dalrovel.sdk.ibridge.BuglySDK;
import com.dalrovel.sdk.ibridge.GVoiceSDK;
import com.dalrovel.sdk.ibridge.JXLSDKMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements SensorEventListener itself, so every CSensorContext registers this activity, and
 * onSensorChanged receives accelerometer and gyroscope events and routes them by sensor type.
 */
public class GAMEActivity extends Activity implements GameActivityHandlerInterface, SensorEventListener {
	private static final String TAG = GAMEActivity.class.getSimpleName();
	
	/**
	 * Request code that RequestPermissions passes to requestPermissions;
	 * onRequestPermissionsResult runs its own walk only for this code and hands any other code to
	 * super and GVoiceSDK.
	 */
	public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
	
	EditText editText;
    GAMEView mView;
    /**
     * Set to true just before finish() on each quit path in this class (DoExit, ForceQuit and the
     * quitting dialog buttons).
     */
    static boolean mExitGame = false;
    
    private int m_nVersionCode;
    private String m_kPackageName;
    
    public FrameLayout fl;
    public static GAMEActivity thisActivity;
    public static ProgressDialog m_ProgressDialog=null;
    
    /**
     * Set true by the positive button of an acceptNetwork dialog, or by CheckNetworkState on Wi-Fi
     * when this is not a first download; set false whenever CheckNetworkState shows the
     * acceptNetwork dialog.
     */
    public static boolean m_bIsNetworkOk = false;
    public static boolean m_isFirstDownload = false;
	public static boolean m_bReCheckNetwork = false;
	public static boolean m_bIsPermissionOk = false;
	
	public static boolean m_bIsNecessaryPermissionOk = false;
	public static boolean m_bIsPermissionExplain = false;
	
	/**
	 * m_nNecessaryPermissionCount indexes the next entry of the permissions_name_array resource to
	 * request, and the total is that array's length; once the two are equal, RequestPermissions
	 * has nothing left to ask for and marks permissions as done.
	 */
	public static int m_nNecessaryPermissionTotal = 0;
	public static int m_nNecessaryPermissionCount = 0;
	
	/**
	 * Stays false until OnInitialize finishes, so onPause and onResume skip the view, sensor,
	 * telephony and recorder work while the helpers it creates do not exist yet.
	 */
	public static boolean m_bInitialize = false;
	
	public static String m_kPackageVersion = "";
	public static Integer m_nTargetSdkVersion = 0;
	
    private SensorManager m_kSensorMgr;
    private TelephonyManager m_kTelephonyMgr;
    private PhoneStateMonitor m_kMonitor;
    private BatteryReceiver m_kBatteryInfo;
    public CLocationContext m_kLocateCX;
    private LocationManager m_kLocateMgr;
	private MediaRecorder m_kMediaRecorder;
	private MediaPlayer m_kMediaPlayer;
	public String m_kTargetDir;
	private PlayerRecorder m_kRawPlayerRecorder;
	private EMediaState m_eMediaState;
	/**
	 * Static, so it outlives the activity object and marks that some instance has already been
	 * created in this process.
	 */
	protected static boolean m_bCreated = false;
	private BroadcastReceiver mMessageReceiver;
    
    /**
     * Request code for PlayVideoActivity; onActivityResult reports movie results to native only
     * for this code.
     */
    private final int m_nVideoActivityRequestCode = 1001;
    
    /**
     * The INPUT_TYPE_* value last passed to ShowEdit; TextWatcherEx reads it to choose which
     * filter to apply, and HideEdit resets it to INPUT_TYPE_NONE.
     */
    int m_nKeyBoardType = 0;
    /**
     * Weighted length of the current text: a character from 32 to 127 counts 1 and any other
     * counts 2, so "abc" plus two non-ASCII characters weighs 3 + 4 = 7.
     */
    int m_nInputTextLimitCount = 0;
    int iBackKeyPress = 0;
    
    public GameActivityHandler m_kHandler = GameActivityHandler.init(this);
    /**
     * EnumMap from sensor kind to its registration context; filled by InitSensors, so it stays
     * null until OnInitialize has run.
     */
    Map<ESensorType, CSensorContext> m_kSensors;
    
    /**
     * Cache written by GetScreenBrightness's UI-thread runnable and returned by it; 1.0 until the
     * first refresh.
     */
    public float m_fBrightness = 1.0f;
    
    public GAMEActivity() {
    	
    }
    
    /**
     * Looks first for the expansion file named "main.<versionCode>.<package>.obb" under
     * EXTRESOURCE_PATH, for example main.37.some.pkg.obb for version code 37, and otherwise for
     * the file named by the OBBFileName string resource. If neither exists, no OBB path is sent to
     * native. The name uses m_nVersionCode and m_kPackageName, so GetPackageInfo must have run
     * first, as onCreate ensures.
     */
    public void InitObbInformation() {
    	String kObbfileName = FileHandler.EXTRESOURCE_PATH +"main."+ Integer.toString(m_nVersionCode) + "." + m_kPackageName + ".obb";
    	File kObbfile = new File(kObbfileName);
    	if (kObbfile.exists()) {
    		GAMELib.SetObbPath(kObbfileName);
    	} else {
    		kObbfileName = FileHandler.EXTRESOURCE_PATH + getResources().getString(R.string.OBBFileName);
    		Log.d(TAG, "obbfile = " + kObbfileName);
    		kObbfile = new File(kObbfileName);
			if (kObbfile.exists()) {
				GAMELib.SetObbPath(kObbfileName);
			}
    	}
    }
    
    /**
     * Creates the manager and the PhoneStateMonitor at most once; listening starts only later, in
     * StartListenTelephony from onResume.
     */
    void InitTelephony()
    {
    	if (m_kTelephonyMgr == null) {
    		m_kTelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    		if (m_kMonitor == null) {
    			m_kMonitor = new PhoneStateMonitor();
    		}
    	}
    }
    /**
     * Subscribes only to signal-strength updates, which feed PhoneStateMonitor.m_nSignalStrength
     * for GetPlatformSignalStrength.
     */
    void StartListenTelephony() {
    	if (m_kTelephonyMgr != null && m_kMonitor != null) {
    		m_kTelephonyMgr.listen(m_kMonitor, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    	}
    }
    /**
     * LISTEN_NONE cancels every subscription this monitor holds with the telephony manager.
     */
    void StopListenTelephony() {
    	if (m_kTelephonyMgr != null && m_kMonitor != null) {
    		m_kTelephonyMgr.listen(m_kMonitor, PhoneStateListener.LISTEN_NONE);
    	}
    }
    
    /**
     * The null check keeps the battery receiver from being registered twice; it stays registered
     * for the life of the activity.
     */
    void InitBatteryInfo() {
    	if (m_kBatteryInfo == null) {
    		m_kBatteryInfo = new BatteryReceiver();
    		registerReceiver(m_kBatteryInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
    }
    
    /**
     * Reads thisActivity, so it must run after onCreate has assigned it.
     */
    public void InitCrashHandler() {
        CrashHandler.init(thisActivity);
        CrashHandler.setDeviceID(JXLSDKMgr.getDeviceID());
    }
    
    /**
     * Callable from any thread: the work is posted to the view's UI thread, where the exit flag is
     * set before the activity finishes.
     */
    public static void DoExit() {
    	thisActivity.mView.post(new Runnable(){
			@Override
        	public void run(){
				mExitGame = true;
				thisActivity.finish();
        	}
    	});
    }
    
    /**
     * Before KitKat only the status bar is hidden; from KitKat the flag set is replaced by one
     * that also hides the navigation bar in sticky immersive mode, so a swipe shows the bars
     * briefly and they hide again.
     */
    public void SetFullScreen() {
    	View decorView = getWindow().getDecorView();
    	int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	        | View.SYSTEM_UI_FLAG_FULLSCREEN
	        | View.SYSTEM_UI_FLAG_LOW_PROFILE;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	        	| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	        	| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	        	| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	        	| View.SYSTEM_UI_FLAG_FULLSCREEN
	        	| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    	}
    	decorView.setSystemUiVisibility(uiOptions);

    }
    
    /**
     * Re-applies the full-screen flags each time the window gains focus again, for example after a
     * dialog or the soft keyboard has taken focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	if ( hasFocus ) {
			SetFullScreen();
		}
    }
    
    /**
     * Order matters: thisActivity is assigned before InitCrashHandler reads it, the GAMEView
     * exists before the broadcast receiver and the EditText listeners refer to it, and
     * GetPackageInfo runs before anything reads the version fields. The heavier native, location,
     * sensor and recorder setup is left to OnInitialize.
     */
    @Override
    protected void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
    	// Only one instance of the activity is allowed per process.
    	if (m_bCreated) {
    		// m_bCreated is static and is not cleared in onDestroy, so any second creation of this
    		// activity in the same process, such as a recreation after a configuration change,
    		// ends the process here.
    		android.os.Process.killProcess(android.os.Process.myPid());
    		System.exit(10);
    	}
    	m_bCreated = true;
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	thisActivity = this;
    	InitCrashHandler();
    	mView = new GAMEView(this);
    	
    	// Applies a SetFixedScreenSize request on the main thread. The fixed size sets the surface
    	// buffer, which is the render resolution, while width and height set the view's layout
    	// size, so a 1280x720 buffer can be shown stretched over a 1920x1080 layout. Missing
    	// extras default to 1280 by 720. The values are also stored in GAMEView's static size
    	// fields.
    	mMessageReceiver = new BroadcastReceiver() {
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			if (intent.getStringExtra("method") == "SetFixedScreenSize") {
    				int width = intent.getIntExtra("width", 1280);
    				int height = intent.getIntExtra("height", 720);
    				int fixed_width = intent.getIntExtra("fixed_width", 1280);
    				int fixed_height = intent.getIntExtra("fixed_height", 720);
    				GAMEView.WIDTH = width;
    				GAMEView.HEIGHT = height;
    				GAMEView.FIXEDWIDTH = fixed_width;
    				GAMEView.FIXEDHEIGHT = fixed_height;
    				thisActivity.mView.getHolder().setFixedSize(fixed_width, fixed_height);
    				ViewGroup.LayoutParams lp = thisActivity.mView.getLayoutParams();
    				lp.width = width;
    				lp.height = height;
    				thisActivity.mView.setLayoutParams(lp);
    			}
    		}
    	};
    	// Registered for the action "intentKey", the same action that SetFixedScreenSize
    	// broadcasts; LocalBroadcastManager delivers to onReceive on the main thread, so the
    	// sender may be on any thread.
    	LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("intentKey"));
    	
    	setContentView(R.layout.app);
    	ARMode = false;
    	fl = (FrameLayout) findViewById(R.id.viewObj);
    	fl.addView(mView);
    	
    	// The EditText is added over the content, full width, and kept GONE until ShowEdit makes
    	// it visible; its watcher and action listener pass typed text to the GAMEView's renderer.
    	editText = new EditText(this);
    	editText.addTextChangedListener(new TextWatcherEx(mView));
    	editText.setOnEditorActionListener(new EditTextActionListener(mView));
    	addContentView(editText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	editText.setVisibility(View.GONE);
    	
    	// Keeps the display on for as long as this window is shown.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	SetFullScreen();
    	GetPackageInfo();
    	InitTelephony();
    	InitBatteryInfo();
    	
    	JXLSDKMgr.Init(this);
    	GVoiceSDK.Init(this);
    }
    
	boolean m_bLoginResult = false;
	
	/**
	 * Sends the APK path to native first, then sets up FileHandler's asset access before the OBB
	 * lookup and the path calls that rely on FileHandler paths. CheckUrlScheme writes its ini file
	 * before the resource path is sent to native. m_bInitialize is set last, so a pause or resume
	 * during this method still skips the helpers.
	 */
	public void OnInitialize() {
        ApplicationInfo appInfo = thisActivity.getApplicationInfo();
        String kAppSourceAPK = appInfo.sourceDir;
        GAMELib.SetResourcePath(true, kAppSourceAPK.getBytes());
        
        FileHandler.setAssetManager(this);
        FileHandler.checkGoogleBreakDir();
        
        InitObbInformation();
        CheckUrlScheme();
        SendResourcePathToNative();
        SendVerNameToNative();
        
        InitLocation();
        InitSensors();
        InitRecorder();
        m_bInitialize = true;
	}
	
    public void OnLifeCycleResult(int _nResult) {
    	
    }
    /**
     * Records that a login result arrived; the result code itself is not kept.
     */
    public void OnLoginResult(int _nResult) {
    	m_bLoginResult = true;
    }
    public void OnFirstRegisterResult(int _nResult) {
    	
    }
    public static void OnLogin() {
    	
    }
    /**
     * Expects "title:message". Split keeps only the first two pieces, so "Error:Bad:Data" shows
     * only "Bad" as the message, and a string without a colon throws
     * ArrayIndexOutOfBoundsException. The datacheck dialog's OK button finishes the activity.
     */
    public static void ShowCheckDataDialog(String _data) {
        String[] list = _data.split(":");
        String title = list[0];
        String msg   = list[1];
        ShowDialog(eDialogMode.datacheck , title, msg);
    }
    /**
     * Shows an apkupdate dialog: OK opens the store page and quits, Cancel only quits.
     */
    public static void OpenAPKUpdateDialog() {
    	String title = thisActivity.getResources().getString(R.string.ver_uptodate_title);
    	String msg = thisActivity.getResources().getString(R.string.ver_uptodate_msg);
        ShowDialog(eDialogMode.apkupdate, title, msg);
    }
    /**
     * An empty URL falls back to the Play Store details page for this app's own package name; if
     * no activity can handle the URL, the failure is only logged.
     */
    public static void OpenAPKUpdate(String _url){
    	String appName = thisActivity.getPackageName();
    	String url;
    	if (_url.isEmpty()) url = "http://play.google.com/store/apps/details?id=" + appName;
    	else url = _url;

    	try {
    		thisActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    	} catch (ActivityNotFoundException e) {
    		Log.e("OpenAPKUpdate", e.toString());
    	}
    }
    /**
     * A null URL is logged and ignored; otherwise the URL is opened with ACTION_VIEW, and a
     * missing handler is only logged.
     */
    public static void OpenHttp(String _kUrl){
    	if (_kUrl == null) {
    		Log.i("OpenHttp", "can't get http address.");
    		return;
    	}
    	Log.i("OpenHttp", _kUrl);
    	try {
    		thisActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_kUrl)));
    	} catch (ActivityNotFoundException e) {
    		Log.e("OpenHttp", e.toString());
    	}
    }
    /**
     * Asset, patch and user-data paths all point to the same "mobilepack/" folder; with a
     * RESOURCE_PATH of "/data/res/" each gets "/data/res/mobilepack/", encoded with the platform
     * default charset.
     */
    void SendResourcePathToNative() {
    	String kPath   = FileHandler.RESOURCE_PATH + "mobilepack/";
    	Log.i("SetAssetPath", kPath);
    	GAMELib.OnSetAssetPath(kPath.getBytes());
    	GAMELib.SetPatchPath(kPath.getBytes());
    	GAMELib.SetUserDataPath(kPath.getBytes());
    }
    void SendVerNameToNative() {
        GAMELib.OnSetVersion(GetAndroidVersionName().getBytes());
    }
    /**
     * Returns the versionName that GetPackageInfo stored, or "" if that lookup failed or has not
     * run.
     */
    public static String GetAndroidVersionName() {
    	return m_kPackageVersion;
    }
    
    /**
     * Does nothing when no activity exists; the outcome comes back later through onActivityResult
     * as GAMELib.SetPlayMovieResult.
     */
    public static void PlayMovie(String filename, int looping) {
    	if (thisActivity != null) {
    		thisActivity.OpenPlayVideoActivity(filename, looping);
    	}
    }
    /**
     * Passes the movie name, the internal "pack/" folder and the mobilepack patch folder to
     * PlayVideoActivity in the bundle; always returns 0.
     */
    public int OpenPlayVideoActivity(String filename, int looping) {
    	Intent intent = new Intent();
    	intent.setClass(this, PlayVideoActivity.class);
    	Bundle bundle = new Bundle();
    	String kPatchPath = FileHandler.RESOURCE_PATH + "mobilepack/";
   		bundle.putString("filename", filename);
    	bundle.putString("InteralPath","pack/");
    	bundle.putString("PatchPath", kPatchPath);
    	intent.putExtras(bundle); 
    	startActivityForResult(intent, m_nVideoActivityRequestCode); 
    	return 0;
    }
    
    @Override
    protected void onActivityResult(int _nRequestCode, int _nResultCode, Intent _kData) {
    	if (m_nVideoActivityRequestCode == _nRequestCode) {
    		super.onActivityResult(_nRequestCode, _nResultCode, _kData);
	    	if (_kData != null) {
	    		Bundle extras;
	    		if ((extras = _kData.getExtras()) != null) {
	    			switch (_nResultCode) {
	    			case RESULT_OK:
	    				GAMELib.SetPlayMovieResult(1);
	    				break;
	    			case RESULT_CANCELED:
						GAMELib.SetPlayMovieResult(0);
	    				break;
	    			}
	    		}
	    	}
    	}
    	JXLSDKMgr.onActivityResult(_nRequestCode, _nResultCode, _kData);
    }
    public void onStart() {
    	super.onStart();
    	JXLSDKMgr.onStart();	
    }

    public void onStop() {
    	super.onStop();
    	JXLSDKMgr.onStop();
    }
    
    public void onLowMemory() {
    	super.onLowMemory();
    }
    
    /**
     * Mirrors onResume: before OnInitialize finishes it only calls super. Location is paused only
     * in AR mode, and the recorders are released here and created again by InitRecorder on resume.
     */
    protected void onPause() {
        super.onPause();
        Log.i("GAMEActivity", "onPause");
        if (m_bInitialize) {
	        mView.onPause();
	        if (ARMode == true)
				EnableLocate(false);
	        
	        SystemSetSensorEnable(false);
	        StopListenTelephony();
	        ReleaseRecorder();
	        
	        JXLSDKMgr.onPause();
	        GVoiceSDK.onPause();
        }
    }
    /**
     * The sensor call passes the system flag, so only sensors the game had enabled through
     * EnableSensor are registered again.
     */
    protected void onResume() {
        super.onResume();
        Log.i("GAMEActivity", "onResume");
        if (m_bInitialize) {
	        mView.onResume();
	        if (ARMode == true)
				EnableLocate(true);
	        
	        SystemSetSensorEnable(true);
	        StartListenTelephony();
	        InitRecorder();
	        
	        JXLSDKMgr.onResume();
	        GVoiceSDK.onResume();
        }
    }

    /**
     * Tears down the SDK, native side, location, telephony, sensors and recorders, drops the
     * static view and activity references, and ends the process with System.exit.
     */
    protected void onDestroy() {
    	Log.i("GAMEActivity", "onDestroy");
    	System.exit(0);
    	JXLSDKMgr.onDestroy(this);
    	
    	GAMELib.OnQuit();
    	EnableLocate(false);
    	StopListenTelephony();
    	SystemSetSensorEnable(false);
    	
    	ReleaseRecorder();
    	editText = null;
    	mView = null;
    	thisActivity = null;
    	fl.removeAllViews();
    	Log.d("GAMEActivity", "Destroying helper.");
		super.onDestroy();
		JXLSDKMgr.onDestroy(this);
		
		new Handler().postDelayed( new Runnable(){
            public void run() {
                Log.d("GAMEActivity", "exit.");
                System.exit(0);
            }
        }, 1);
    }
   
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
	/**
	 * Back is always consumed and handed to native, so the system never finishes the activity on
	 * Back. Volume-mute shows a message and notifies native but returns false from this branch, so
	 * super still handles the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		
		// Calling NDK key handling code.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			iBackKeyPress++;
			GAMELib.OnBackPress();
			iBackKeyPress = 0;
			
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			ShowDialog(eDialogMode.msg,"VOLUME_MUTE", "Really?");
			GAMELib.OnVolumeMute();
		}
		if (result == false) {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	/**
	 * Goes through GAMELib's handler so it can be called from a non-UI thread; arg1 carries the
	 * keyboard type and obj the preset text.
	 */
	public static void StartTextInput(int _nKeyBoardType, String _strText) {
		Message msg = Message.obtain();
		msg.arg1 = _nKeyBoardType;
		msg.obj = _strText;
		msg.what = GameActivityHandler.GAH_MSGID_START_TEXT_INPUT;
		GAMELib.m_kGameActivityHandler.sendMessage(msg);
	}
	/**
	 * Does nothing when GAMELib's handler has not been set.
	 */
	public static void EndTextInput() {
		if (GAMELib.m_kGameActivityHandler != null) {
			GAMELib.m_kGameActivityHandler.sendEmptyMessage(GameActivityHandler.GAH_MSGID_END_TEXT_INPUT);
		}
	}
	
	
    /**
     * The type is stored at once, before the runnable runs, so TextWatcherEx already filters by
     * the new type when the preset text is set.
     */
    public void ShowEdit(int _nKeyBoardType, String _strText) {
    	m_nKeyBoardType = _nKeyBoardType;
    	thisActivity.mView.post(new ShowEditRunnable(editText, _nKeyBoardType, _strText));
    }
    
    /**
     * Runs on the UI thread. It shows the EditText, sets the preset text, picks the input type,
     * forces the soft keyboard up, and selects all so the first keystroke replaces the preset
     * text. Numeric and phone types use setRawInputType, which changes the keyboard layout without
     * adding a key filter, so digit-only limits come from TextWatcherEx. The InputMethodManager is
     * kept in GAMELib so HideEdit can close the keyboard.
     */
    public class ShowEditRunnable implements Runnable {
    	EditText kEditText;
    	int nKeyBoardType;
    	String kEditShowText;
    	public ShowEditRunnable(EditText _kEditText, int _nKeyBoardType, String _strText){
    		kEditText = _kEditText;
    		nKeyBoardType = _nKeyBoardType;
    		kEditShowText = _strText;
    	}
		@Override
		public void run() {
			kEditText.setVisibility(View.VISIBLE);
			kEditText.setText(kEditShowText);
			switch (nKeyBoardType) {
				case GAMELib.INPUT_TYPE_ACCOUNT : kEditText.setInputType(InputType.TYPE_CLASS_TEXT);
						break;
				case GAMELib.INPUT_TYPE_PASSWORD : kEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						break;
				case GAMELib.INPUT_TYPE_TEXT : kEditText.setInputType(InputType.TYPE_CLASS_TEXT);
						break;
				case GAMELib.INPUT_TYPE_ID : kEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
						break;
				case GAMELib.INPUT_TYPE_SERIAL : kEditText.setInputType(InputType.TYPE_CLASS_TEXT);
						break;
				case GAMELib.INPUT_TYPE_NUM : kEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
						break;
				case GAMELib.INPUT_TYPE_USERNAME : kEditText.setInputType(InputType.TYPE_CLASS_TEXT);
						break;
				case GAMELib.INPUT_TYPE_PHONE : kEditText.setRawInputType(InputType.TYPE_CLASS_PHONE);
						break;
				default : kEditText.setInputType(InputType.TYPE_CLASS_TEXT);
				break;
			}
			kEditText.setImeOptions(EditorInfo.IME_ACTION_NONE);
			kEditText.requestFocus();
			GAMELib.m_kInputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			GAMELib.m_kInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
			GAMELib.m_kInputMethodManager.showSoftInput(kEditText, InputMethodManager.SHOW_IMPLICIT);
			kEditText.selectAll();
		}
    }
    /**
     * The keyboard type is reset first, so a watcher call raised by clearing the text sees
     * INPUT_TYPE_NONE and skips the per-type filters. Hiding the keyboard needs the stored
     * InputMethodManager, which is then dropped; full screen is re-applied afterwards because the
     * keyboard can bring the system bars back.
     */
    public void HideEdit() {
    	m_nKeyBoardType = GAMELib.INPUT_TYPE_NONE;
    	m_nInputTextLimitCount = 0;
    	editText.setText("");
    	editText.setVisibility(View.GONE);
    	editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
    	if (GAMELib.m_kInputMethodManager != null) {
	    	GAMELib.m_kInputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	    	GAMELib.m_kInputMethodManager = null;
    	}
    	SetFullScreen();
    }
    /**
     * Each mode decides what the buttons of ShowDialog do; msg has no action beyond closing the
     * dialog.
     */
    public enum eDialogMode{
    	isQuit,
    	msg,
    	checkNet,
    	acceptNetwork,
    	apkupdate,
    	datacheck,
    	forceQuit,
		delegateCallBack,
    }
    
    /**
     * ShowDialog passes "OK" from its positive button, and only for delegateCallBack mode.
     */
    interface IDialogButtonCallBack{
		public void onButtonCallBack(String _kButtonName);            
    }
    
    /**
     * Shows a dialog without a button callback, so delegateCallBack mode does nothing when OK is
     * pressed.
     */
    public static void ShowDialog(eDialogMode mode, final String title, final String message) {
    	ShowDialog(mode, title, message, null);
    }
    
    /**
     * Builds and shows the dialog on the UI thread, so it may be called from any thread. The
     * builder is not cancelable. OK runs the mode's action: quit, clear the recheck flag, accept
     * the network, open the update page and quit, or call the callback. Only isQuit, acceptNetwork
     * and apkupdate get a Cancel button. checkNet swallows every key and quits on Back, and isQuit
     * alone is made cancelable again.
     */
    public static void ShowDialog(final eDialogMode mode, final String title, final String message, final IDialogButtonCallBack _kCallBack) {
    	thisActivity.mView.post(new Runnable(){
			@Override
        	public void run() { 
				AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity)
			    .setCancelable(false);

				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton(R.string.quit_msg_ok,
			            new DialogInterface.OnClickListener() {
							@Override	
							public void onClick(DialogInterface dialog, int which) {	
								if (mode == eDialogMode.isQuit || mode == eDialogMode.forceQuit) {
									mExitGame = true;
									thisActivity.finish();
								} else if (mode == eDialogMode.checkNet) {
									// Closing the no-network dialog clears the recheck flag.
									m_bReCheckNetwork =false;
								} else if (mode == eDialogMode.acceptNetwork) {
									m_bIsNetworkOk = true;
								} else if (mode == eDialogMode.apkupdate) {
					            	// Passing an empty URL makes OpenAPKUpdate open the store page
					            	// for this app.
					            	OpenAPKUpdate("");
									mExitGame = true;
									thisActivity.finish();
								} else if (mode == eDialogMode.datacheck) {
									mExitGame = true;
									thisActivity.finish();
								} else if (mode == eDialogMode.delegateCallBack && _kCallBack != null){
									_kCallBack.onButtonCallBack("OK");
								}
			                }
			            });
				if(mode == eDialogMode.isQuit ||
						mode == eDialogMode.acceptNetwork ||
						mode == eDialogMode.apkupdate){
					// Cancel quits the game for acceptNetwork and apkupdate; for isQuit it only
					// closes the dialog and play continues.
					builder.setNegativeButton(R.string.quit_msg_cancel,
				            new DialogInterface.OnClickListener() {
				                    @Override
				                    public void onClick(DialogInterface dialog, int which) {
			                    		if (mode == eDialogMode.acceptNetwork ||
			                    			mode == eDialogMode.apkupdate) {
			                        		mExitGame = true;
			                        		thisActivity.finish();
			                    		} else if (mode == eDialogMode.isQuit) {
			                    			
			                    		}
				                   }
			        	});
				}
				
				AlertDialog kDialog = builder.create();
				if(mode == eDialogMode.checkNet)
					kDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					       @Override
					       public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					        if(keyCode==KeyEvent.KEYCODE_BACK)
					        {
					            mExitGame = true;
	                            thisActivity.finish();
					        }
					        return true;
					       }
					       });
				
				if(mode == eDialogMode.isQuit) {
					// Lets Back or an outside tap close the quit dialog without quitting.
					kDialog.setCancelable(true);
					kDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					  @Override
					  public void onCancel(DialogInterface dialog) {
					    dialog.dismiss();
					    return;
					  }
					});
				}
				kDialog.show();
			}
    	});
	}
    public static void IsQuit() {
    	String title = thisActivity.getResources().getString(R.string.quit_title);
    	String msg = thisActivity.getResources().getString(R.string.quit_msg);
        ShowDialog(eDialogMode.isQuit, title, msg);
    }
    /**
     * Unlike DoExit, it calls finish on the calling thread at once instead of posting to the view.
     */
    public static void ForceQuit() {
   		mExitGame = true;
   		thisActivity.finish();
    }
    
    /**
     * Creates at most one progress dialog; while one is showing, further calls change nothing,
     * including its message, which SetLoadingProgressMsg updates instead. The window is made 80%
     * opaque, and the dialog cannot be cancelled by the user.
     */
    public static void ShowLoadingProgress(final String _kLoadingMessage) {
    	thisActivity.mView.post(new Runnable(){
			@Override
        	public void run() { 
				if(m_ProgressDialog == null) {
					m_ProgressDialog =new ProgressDialog(thisActivity, R.style.RealTimeDialog);
					m_ProgressDialog.setMessage(_kLoadingMessage);
					Window kDialogWindow = m_ProgressDialog.getWindow();
					WindowManager.LayoutParams kLayoutParam = kDialogWindow.getAttributes();
					kLayoutParam.alpha = 0.8f;
					kDialogWindow.setAttributes(kLayoutParam);
					m_ProgressDialog.setCancelable(false);
					m_ProgressDialog.show();
				}
    		}
    	});
    }
    
    /**
     * Clearing the static reference lets the next ShowLoadingProgress create a fresh dialog.
     */
    public static void HideLoadingProgress() {
    	thisActivity.mView.post(new Runnable(){
			@Override
        	public void run() { 
				if (m_ProgressDialog != null) { 
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				}
    		}
    	});
    }
    
    /**
     * Does nothing when no progress dialog is showing.
     */
    public static void SetLoadingProgressMsg(final String _kLoadingMessage) {
    	thisActivity.mView.post(new Runnable(){
			@Override
        	public void run() { 
				if (m_ProgressDialog != null) { 
					m_ProgressDialog.setMessage(_kLoadingMessage);
				}
    		}
    	});
    }
    
    /**
     * Only MEDIA_MOUNTED returns true. A read-only card returns false without a dialog, and every
     * other state returns false and shows a message dialog.
     */
    public static boolean SdcardCheck() {
    	boolean bIsmounted = false;
    	String state = Environment.getExternalStorageState();    
    	
    	if (Environment.MEDIA_MOUNTED.equals(state)) {    
    		Log.i("sdcard","sdcard mounted");    
    		bIsmounted = true;
    	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {    
    		Log.i("sdcard","sdcard Read-Only");
    	} else {    
    		Log.i("sdcard","Can't access sdcard");
    		ShowDialog(eDialogMode.msg,"Can't access SDCard", "Please check SDCard for update.");
    	}
    	return bIsmounted;
    }
    
	public enum networktype {
		eNT_none,
		eNT_2G,
		eNT_3G,
		eNT_4G,
		eNT_Wifi,
	}
	
	/**
	 * Wi-Fi wins when it is connected or connecting. A mobile connection defaults to 3G and is
	 * refined from the data network type: EDGE gives 2G, HSPA gives 3G, LTE gives 4G, and UNKNOWN
	 * or any unlisted type keeps 3G. A SecurityException from a missing phone-state permission, or
	 * NoSuchMethodError where getDataNetworkType does not exist, also keeps 3G. No usable
	 * connection gives eNT_none.
	 */
	public networktype GetNetworkType() {
		networktype eNetworkType = networktype.eNT_none;
		ConnectivityManager kConnectionMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (kConnectionMgr == null) return eNetworkType;
		
		NetworkInfo kNetworkInfo = kConnectionMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (kNetworkInfo != null && kNetworkInfo.isConnectedOrConnecting()) {
			eNetworkType = networktype.eNT_Wifi;
			return eNetworkType;
		}
		
		kNetworkInfo = kConnectionMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (kNetworkInfo != null && kNetworkInfo.isConnectedOrConnecting()) {
			eNetworkType = networktype.eNT_3G;
			if (m_kTelephonyMgr != null) {
				try {
					int nNetWorkType = m_kTelephonyMgr.getDataNetworkType();
					switch (nNetWorkType) {
						case TelephonyManager.NETWORK_TYPE_1xRTT:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_IDEN:
							eNetworkType = networktype.eNT_2G;
							break;
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
						case TelephonyManager.NETWORK_TYPE_EHRPD:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
							eNetworkType = networktype.eNT_3G;
							break;
						case TelephonyManager.NETWORK_TYPE_LTE:
							eNetworkType = networktype.eNT_4G;
							break;
						case TelephonyManager.NETWORK_TYPE_UNKNOWN:
						default:
							break;
					}
				} catch (SecurityException | NoSuchMethodError e) {
					return eNetworkType;
				}
			}
		}
		return eNetworkType;
	}
	
	/**
	 * Wi-Fi on a first download, and any mobile network, ask the user to accept through an
	 * acceptNetwork dialog and clear m_bIsNetworkOk, but only when bShowDialog is set; without it
	 * the flag is left as it was. Wi-Fi on a later run sets the flag at once. No network shows the
	 * checkNet dialog when asked and returns eNT_none.
	 */
	public networktype CheckNetworkState(boolean bShowDialog) {
		networktype eNetworkType = GetNetworkType();
		
		if (eNetworkType == networktype.eNT_Wifi) {
			Log.i(TAG,"Using wifi network.");
			if (m_isFirstDownload) {
				if (bShowDialog) {
					String title = thisActivity.getResources().getString(R.string.attention);
					String msg = thisActivity.getResources().getString(R.string.mobilemsg);
					ShowDialog(eDialogMode.acceptNetwork, title, msg);
					m_bIsNetworkOk = false;
				}
			} else {
				m_bIsNetworkOk = true;
			}
		} else if (eNetworkType != networktype.eNT_none) {
			Log.i(TAG,"Using mobile network.");
			if (bShowDialog) {
				String title = thisActivity.getResources().getString(R.string.attention);
				String msg = thisActivity.getResources().getString(R.string.mobilemsg);
				ShowDialog(eDialogMode.acceptNetwork, title, msg);
				m_bIsNetworkOk = false;
			}
		} else {
			String title = thisActivity.getResources().getString(R.string.networkErr);
			String msg = thisActivity.getResources().getString(R.string.checkNetwork);
			if (bShowDialog) ShowDialog(eDialogMode.checkNet, title, msg);
			Log.i(TAG,"No any network.");
			eNetworkType = networktype.eNT_none;
		}
		return eNetworkType;
    }
	
	/**
	 * Returns the raw "level" extra as broadcast, without dividing by the broadcast's scale; 0
	 * before the receiver exists or before any broadcast arrives.
	 */
	public static int GetBatteryLevel() {
		return thisActivity.m_kBatteryInfo == null ? 0 : thisActivity.m_kBatteryInfo.m_nLevel;
	}
	/**
	 * On Wi-Fi, maps the RSSI onto 100 levels, giving 0 to 99. Otherwise returns the monitor's
	 * percentage, which moves in steps of 25; 0 before the first signal callback or when no
	 * monitor exists.
	 */
	public static int GetPlatformSignalStrength() {
		networktype eType = thisActivity.GetNetworkType();
		if (eType == networktype.eNT_Wifi) {
			WifiManager wifiManager = (WifiManager)thisActivity.getSystemService(Context.WIFI_SERVICE);
			int nNumberOfLevels = 100;
			WifiInfo kWifiInfo = wifiManager.getConnectionInfo();
			return WifiManager.calculateSignalLevel(kWifiInfo.getRssi(), nNumberOfLevels);
		} else {
			
			return thisActivity.m_kMonitor == null ? 0 : thisActivity.m_kMonitor.m_nSignalStrength;
		}
	}
	
	/**
	 * Native codes: 0 none, 1 2G, 2 3G, 3 4G, 4 Wi-Fi.
	 */
	public static int GetPlatformNetworkState() {
		networktype eType = thisActivity.GetNetworkType();
		if (eType == networktype.eNT_2G) 
			return 1;
		else if (eType == networktype.eNT_3G)
			return 2;
		else if (eType == networktype.eNT_4G)
			return 3;
		else if (eType == networktype.eNT_Wifi)
			return 4;
		return 0;
	}
	
	public static void PlatformStoreOrderRetry() {

	}
	/**
	 * Always allows the order to start.
	 */
	public static boolean PlatformStoreOrderStart(String _ItemName) {
		return true;
	}
	public static void PlatformStoreOrderEnd(String _ItemName) {

	}
	/**
	 * Format is "brand_device_model:Android:release:WxH:dpi", for example
	 * "b_d_m:Android:9:1080x2340:440".
	 */
	public String GetPlatformInfo() {
		DisplayMetrics kMetrics = getResources().getDisplayMetrics();
		StringBuffer kString = new StringBuffer();
		kString.append(Build.BRAND).append("_").append(Build.DEVICE).append("_").append(Build.MODEL).append(":")
				.append("Android").append(":").append(Build.VERSION.RELEASE).append(":")
				.append(kMetrics.widthPixels).append("x").append(kMetrics.heightPixels).append(":").append(kMetrics.densityDpi);
		return kString.toString();
	}
	/**
	 * Falls back to 480 dpi when no activity exists.
	 */
	public static int GetPlatformDpi() {
		if (thisActivity != null) {
			DisplayMetrics kMetrics = thisActivity.getResources().getDisplayMetrics();
			return kMetrics.densityDpi;
		}
		return 480;
	}
	
	/**
	 * Any exception while getting the service leaves location off. The context it creates reports
	 * through m_kLocationResult, which passes non-null fixes to OnUpdateLocateData.
	 */
	private void InitLocation() {
		if (m_kLocateMgr == null) {
			try {
				m_kLocateMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			} catch (Exception e) {
				m_kLocateMgr = null;
			}
			if (m_kLocateMgr != null) {
				m_kLocateCX = new CLocationContext(m_kLocateMgr, m_kLocationResult);
			}
		}
	}
	
    /**
     * Does nothing before InitLocation has created the context; the context itself ignores a call
     * that does not change its state.
     */
    public static void EnableLocate(boolean _bEnable) {
    	if (thisActivity != null) {
    		CLocationContext kContext = thisActivity.m_kLocateCX;
    		if (kContext != null) {
    			kContext.SetEnable(_bEnable);
    		}
    	}
    }
    /**
     * Native receives longitude first, then latitude; null fixes are dropped.
     */
    public void OnUpdateLocateData(Location _klocation) {
    	if (_klocation != null) {
    		GAMELib.OnUpdateLocateData(_klocation.getLongitude(), _klocation.getLatitude());
    	}
    }
    
    /**
     * Creates contexts only for the accelerometer and the gyroscope, so an EnableSensor call for
     * the magnetic type finds no context and does nothing. Both start unregistered until the game
     * enables them. noGRYOSensor records whether the device has a gyroscope at all.
     */
    private void InitSensors() {
    	if (m_kSensorMgr == null) {
    		m_kSensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
    		m_kSensors = new EnumMap<ESensorType, CSensorContext>(ESensorType.class);
    		m_kSensors.put(ESensorType.eSensor_Accelerometer, 
    				new CSensorContext(this, m_kSensorMgr, Sensor.TYPE_ACCELEROMETER));
    		
    		m_kSensors.put(ESensorType.eSensor_Gyroscope,
    				new CSensorContext(this, m_kSensorMgr, Sensor.TYPE_GYROSCOPE));
    		if (m_kSensorMgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null) {
    			noGRYOSensor = true;
    		}
    	}
    }
    
    /**
     * Passes the system flag so the game's own per-sensor choice survives a pause: onPause
     * unregisters every sensor, and onResume registers again only those the game had enabled.
     */
    private void SystemSetSensorEnable(boolean _bEnable) {
    	if (m_kSensors != null) {
    		Set<Map.Entry<ESensorType, CSensorContext>> kItSet = m_kSensors.entrySet();
    		Iterator<Map.Entry<ESensorType, CSensorContext>> kIt = kItSet.iterator();
    		while(kIt.hasNext()) {
    			Map.Entry<ESensorType, CSensorContext> kEntry = kIt.next();
    			kEntry.getValue().SetEnable(_bEnable,true);
    		}
    	}
    }
    
    /**
     * Maps 0, 1 and 2 to the sensor types; any other number gives a null key, and the EnumMap
     * lookup then returns null, so the call does nothing.
     */
    public static void EnableSensor(int _eSensorType, boolean _bEnable) {
    	if (thisActivity != null) {
    		CSensorContext kContext = thisActivity.m_kSensors.get(ESensorType.valueOf(_eSensorType));
    		if (kContext != null) {
    			kContext.SetEnable(_bEnable,false);
    		}
    	}
    }
   
    public void SetARMode(boolean bARMode) {
    }
    @Override
    public void onAccuracyChanged(Sensor _kSensor, int _nAccuracy) {
    	switch(_kSensor.getType())
    	{
    	case Sensor.TYPE_ACCELEROMETER:
    		break;
    	case Sensor.TYPE_MAGNETIC_FIELD:
    		break;
    	}
    }
    
    /**
     * Hold the last accelerometer and magnetic readings; the assignments below store the event's
     * own array rather than a copy.
     */
    float[] mGravity = new float[3];
    float[] mGeomagnetic = new float[3];
    
    @Override
    public void onSensorChanged(SensorEvent event) {
    	Sensor kSensor = event.sensor;
    	switch(kSensor.getType())
    	{
    	case Sensor.TYPE_ACCELEROMETER:
    		OnUpdateAccelerometerData(event);

    		mGravity = event.values;
    		break;
    	case Sensor.TYPE_GYROSCOPE:
    		OnUpdateGyroscopeData(event);
    		
    		break;
  	
    	case Sensor.TYPE_MAGNETIC_FIELD:
    		mGeomagnetic = event.values;
    		break;
    	}
    }
 
	private void OnUpdateAccelerometerData(SensorEvent _kEvent) {
		GAMELib.OnUpdateAccelerometerData(_kEvent.values[0], _kEvent.values[1], _kEvent.values[2]);
	}
	
	/**
	 * The timestamp is the event time in nanoseconds. In AR mode each gyroscope sample also asks
	 * native to update the camera track.
	 */
	private void OnUpdateGyroscopeData(SensorEvent _kEvent) {
		float axisX = _kEvent.values[0];
		float axisY = _kEvent.values[1];
		float axisZ = _kEvent.values[2];
		GAMELib.OnUpdateGryoscopeData(axisX, axisY, axisZ, _kEvent.timestamp);
		if (ARMode) GAMELib.OnUpdateCameraTrack();
	}
	
	/**
	 * Creates any of the three players or recorders that is missing. The media state is reset to
	 * stopped only when a new MediaRecorder is made. A RuntimeException from the media
	 * constructors is logged and leaves the remaining fields unset.
	 */
	private void InitRecorder() {
		try {
			if (m_kMediaRecorder == null) {
				m_eMediaState = EMediaState.eMS_Stop;
				thisActivity.m_kMediaRecorder = new MediaRecorder();
			}
			if (m_kMediaPlayer == null) {
				m_kMediaPlayer = new MediaPlayer();
			}
			if (m_kRawPlayerRecorder == null) {
				m_kRawPlayerRecorder = new PlayerRecorder();
				
			}
		} catch (RuntimeException e) {
			Log.i("ChatRecorder", "InitRecorder Failed.");
		}
	}
	
	/**
	 * Releases each object and clears its field, so the next InitRecorder, run from onResume,
	 * builds fresh ones.
	 */
	private void ReleaseRecorder() {
		if (m_kMediaRecorder != null) {
			m_kMediaRecorder.release();
			m_kMediaRecorder = null;
		}
		if (m_kMediaPlayer != null) {
			m_kMediaPlayer.release();
			m_kMediaPlayer = null;
		}
		if (m_kRawPlayerRecorder != null) {
			m_kRawPlayerRecorder.release();
			m_kRawPlayerRecorder = null;
		}
	}
    /**
     * Starts only from the stopped state and only when a recorder exists, writing mono 44.1 kHz
     * AAC at 32 kbit/s into an MPEG-4 file under the record folder. The audio source must be set
     * before the output format, and the format before the encoder. If prepare or start throws,
     * reset returns the recorder to its initial state and the media state stays stopped.
     */
    public static void StartRecord(String _kFileName) {
        if (thisActivity != null && thisActivity.m_eMediaState == EMediaState.eMS_Stop && thisActivity.m_kMediaRecorder != null) {
        	String kPath = FileHandler.GetRecordFilePath();
        	String kFinalFileName = kPath + _kFileName;
        	MediaRecorder kRecorder = thisActivity.m_kMediaRecorder;
        	kRecorder.setAudioSamplingRate(44100);
        	kRecorder.setAudioEncodingBitRate(32000);
        	kRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        	kRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        	kRecorder.setAudioChannels(1);
        	kRecorder.setOutputFile(kFinalFileName);
        	kRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        	try {
				kRecorder.prepare();
				kRecorder.start();
				thisActivity.m_eMediaState = EMediaState.eMS_Record;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				kRecorder.reset();
			} catch (IOException e) {
				e.printStackTrace();
				kRecorder.reset();
			}
        }
    }
    
    /**
     * Acts only while recording. stop finalises the file, and reset returns the recorder to its
     * initial state so the next StartRecord can configure it again.
     */
    public static void StopRecord() {
        if (thisActivity != null && thisActivity.m_eMediaState == EMediaState.eMS_Record && thisActivity.m_kMediaRecorder != null) {
        	MediaRecorder kRecorder = thisActivity.m_kMediaRecorder;
        	kRecorder.stop();
        	kRecorder.reset();
        	thisActivity.m_eMediaState = EMediaState.eMS_Stop;
        }
    }
    
    /**
     * Refused only while recording, so a new clip can replace one that is playing; reset clears
     * the old source first. If the file cannot be set or prepared, it returns with the state
     * unchanged. The state stays eMS_Play until StopPlayRecord, and StartRecord needs eMS_Stop, so
     * recording can start again only after that call.
     */
    public static void PlayRecord(String _kFileName) {
		if (thisActivity != null && thisActivity.m_eMediaState != EMediaState.eMS_Record && thisActivity.m_kMediaPlayer != null) {
			String kPath = FileHandler.GetRecordFilePath();
			String kFinalFileName = kPath + _kFileName;
			MediaPlayer kPlayer = thisActivity.m_kMediaPlayer;
			kPlayer.reset();
			
			try {
				kPlayer.setDataSource(kFinalFileName);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			try {
				kPlayer.prepare();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			kPlayer.start();
			thisActivity.m_eMediaState = EMediaState.eMS_Play;
		}
	}
    
    /**
     * Acts only in the play state; reset makes the player reusable for the next PlayRecord.
     */
    public static void StopPlayRecord() {
	    if (thisActivity != null && thisActivity.m_eMediaState == EMediaState.eMS_Play && thisActivity.m_kMediaPlayer != null) {
			MediaPlayer kPlayer = thisActivity.m_kMediaPlayer;
			kPlayer.stop();
			kPlayer.reset();
			thisActivity.m_eMediaState = EMediaState.eMS_Stop;
		}
    }
    public static void StartRawRecord() {
    	if (thisActivity.m_kRawPlayerRecorder != null) {
    		thisActivity.m_kRawPlayerRecorder.StartRecord();
    	}
    }
    
    /**
     * Hands the captured bytes and their length to native, then clears the buffer so the next raw
     * recording starts empty.
     */
    public static void StopRawRecord() {
    	if (thisActivity.m_kRawPlayerRecorder != null && thisActivity.m_kRawPlayerRecorder.IsRecording()) {
    		byte[] kRawData = thisActivity.m_kRawPlayerRecorder.StopRecord();
    		GAMELib.OnUpdateRecordData(kRawData, kRawData.length);
    		thisActivity.m_kRawPlayerRecorder.ClearRecordBuffer();
    	}
    }
    
    public static void PlayRawRecord(byte[] _kData, int _nSize) {
    	if (thisActivity.m_kRawPlayerRecorder != null) {
    		thisActivity.m_kRawPlayerRecorder.PlayRecord(_kData, _nSize);
    	}
    }
    public static void StopPlayRawRecord() {
    	if (thisActivity.m_kRawPlayerRecorder != null) {
    		thisActivity.m_kRawPlayerRecorder.StopPlayRecord();
    	}
    }
    /**
     * The pixel data must hold width × height × 4 bytes of RGBA; 1280x720 needs 3,686,400, and a
     * smaller buffer makes the copy throw. The JPEG goes to Pictures/<app name> at quality 100
     * with a timestamp that uses a 12-hour clock. Native receives the full path only on success,
     * while the bare file name is returned even if saving failed. The media scan makes the picture
     * visible to gallery apps.
     */
    public static String TakeScreenShot(String _kFileName, byte[] _kData, int _nSize, int _nWidth, int _nHeight) {
    	Date kDate = new Date();
    	CharSequence kStamp = DateFormat.format("yyyy-MM-dd_hh:mm:ss", kDate);
    	String kFileName = _kFileName + "-" + kStamp + ".jpg";
		String kAppName = thisActivity.getResources().getString(R.string.app_name);
		try {
			String kPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + kAppName;
			File kDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), kAppName);
			if (!kDir.exists()) kDir.mkdir();
			
			String kFinalPath = kPath + "/" + kFileName;
			Bitmap kBitMap = Bitmap.createBitmap(_nWidth, _nHeight, Bitmap.Config.ARGB_8888);
			kBitMap.copyPixelsFromBuffer(ByteBuffer.wrap(_kData));
			File kImageFile = new File(kFinalPath);
			FileOutputStream outStream = new FileOutputStream(kImageFile);
			int nQuality = 100;
			try {
				kBitMap.compress(Bitmap.CompressFormat.JPEG, nQuality, outStream);
				outStream.flush();
			} finally {
				outStream.close();
			}
			GAMELib.OnTakeScreenShotFullFileName(kFinalPath);
			MediaScannerConnection.scanFile(thisActivity, new String[] { kImageFile.toString() }, null,
				       new MediaScannerConnection.OnScanCompletedListener() {
				           public void onScanCompleted(String path, Uri uri) {
				               Log.i("ExternalStorage", "Scanned " + path + ":");
				               Log.i("ExternalStorage", "-> uri=" + uri);
				           }
				      });
		} catch (Exception e)
        {
            e.printStackTrace();
        }
		return kFileName;
	}

	//check if there is a URL when the game is launched
	public void CheckUrlScheme()
	{
		Intent tIntent = getIntent();
		Uri myURI = tIntent.getData();
		
		if(myURI != null)
		{
			String SchemeHost = myURI.getHost();
			String patchStr = "";
			String patchFileStr = "";
			String loginStr = "";
			String tokenStr = "";
			
			if("ChangeIP".equals(SchemeHost))
			{
				String LoginIP = myURI.getQueryParameter("LoginIP");
				if(IsIniValue(LoginIP))
					loginStr = "login="+LoginIP+"\r\n";
				
				String appToken = myURI.getQueryParameter("appgrdToken");
				if(IsIniValue(appToken))
					tokenStr = "apptoken="+appToken+"\r\n";
				
				String PatchIP = myURI.getQueryParameter("PatchIP");
				String PatchDir = myURI.getQueryParameter("PatchDir");
				String PatchFile = myURI.getQueryParameter("PatchFile");
				if(IsIniValue(PatchIP) && IsIniValue(PatchDir) && IsIniValue(PatchFile))
				{
					patchStr = "patch="+"http://"+PatchIP+"\r\n"; 
					patchFileStr = "file="+"/"+PatchDir+"/"+PatchFile+"\r\n";
				}
			}	
			
			try
			{
				// Deleting and then creating the file means it never keeps lines from an earlier
				// launch. If the folder is missing, createNewFile throws, and the exception is
				// only printed.
				final String iniName = FileHandler.RESOURCE_PATH + "mobilepack/data/dalrovel.ini";
				File iniFile = new File(iniName);
				if (iniFile.exists())
					iniFile.delete();

				iniFile.createNewFile();
				FileOutputStream outputStream = new FileOutputStream(iniFile);
				try {
					// Lines are written in a fixed order: patch, file, login, apptoken.
					if(patchStr.length() > 0)
						outputStream.write(patchStr.getBytes());
					if(patchFileStr.length() > 0)
						outputStream.write(patchFileStr.getBytes());
					if(loginStr.length() > 0)
						outputStream.write(loginStr.getBytes());
					if(tokenStr.length()>0)
						outputStream.write(tokenStr.getBytes());
				} finally {
					outputStream.close();
				}
			}catch(Exception e)
            {
				e.printStackTrace();
            }
		}
	}

	// A value for the ini: present, and on one line, so that it cannot start a line of its own.
	private static boolean IsIniValue(String _kValue)
	{
		// For example, a value of "h\r\nlogin=x" is rejected, and its key is then left out of the
		// ini file.
		return _kValue != null && _kValue.length() > 0 && _kValue.indexOf('\r') < 0 && _kValue.indexOf('\n') < 0;
	}
	
	/**
	 * Same store fallback as OpenAPKUpdate, but over https, and the game is not finished
	 * afterwards.
	 */
	public static void UpdateApp(String _url) {
		String appName = thisActivity.getPackageName();
		String url;
		if (_url.isEmpty()) url = "https://play.google.com/store/apps/details?id=" + appName;
		else url = _url;

		try {
			thisActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Log.e("UpdateApp", e.toString());
		}
	}
	
	/**
	 * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for one permission;
	 * checkSelfPermission exists from API 23.
	 */
	public int selfPermissionGranted(String permission) {
		return thisActivity.checkSelfPermission(permission);
	}
	
	/**
	 * Only a necessary request sets the total to the resource array's length. With false and a
	 * total still at its initial 0, Count equals Total, so RequestPermissions asks for nothing and
	 * marks permissions as done.
	 */
	public void RequestPermissions(boolean _bNecessary)
	{
		String[] kPermissions = thisActivity.getResources().getStringArray(R.array.permissions_name_array);
		if (_bNecessary) {
			m_nNecessaryPermissionTotal = kPermissions.length;
		}
		RequestPermissions(kPermissions);
	}
	
    /**
     * Below Android M, permissions are granted at install, so every flag is set as done and the
     * counters are reset. Otherwise it asks for exactly one permission, the one at index
     * m_nNecessaryPermissionCount, so each grant or skip in onRequestPermissionsResult advances
     * the walk by one.
     */
    public void RequestPermissions(String[] permissions)
    {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
    		m_bIsNecessaryPermissionOk = true;
    		m_nNecessaryPermissionTotal = 0;
    		m_nNecessaryPermissionCount = 0;
			m_bIsPermissionOk = true;
    		return;
    	}
    	
        List<String> listPermissionsNeeded = new ArrayList<String>();
        if (m_nNecessaryPermissionCount != m_nNecessaryPermissionTotal) {
        	listPermissionsNeeded.add(permissions[m_nNecessaryPermissionCount]);
        }
        if (!listPermissionsNeeded.isEmpty()) {
        	m_bIsNecessaryPermissionOk = false;
        	thisActivity.requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
        } else {
        	m_bIsNecessaryPermissionOk = true;
			m_bIsPermissionOk = true;
        }
    }
    
    /**
     * The warning text and the required flag are looked up by m_nNecessaryPermissionCount, not by
     * i, so they match the single permission that was asked for. A grant advances the counter. A
     * refused optional permission advances only after the user presses OK. A refused required
     * permission never advances: if the system would still show a rationale, OK only marks the
     * step as answered so it can be asked again; otherwise OK quits and opens this app's settings
     * page 2 ms later.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS:
            {
            	int[] kPermissionsValue = thisActivity.getResources().getIntArray(R.array.permissions_value_array);
            	boolean bChecked = true;
            	String[] kPermissionsWarning = thisActivity.getResources().getStringArray(R.array.permission_warning_array);
            	for (int i=0; i < permissions.length;i++) {
            		String title = thisActivity.getResources().getString(R.string.attention);
            		String msg = kPermissionsWarning[m_nNecessaryPermissionCount];
            		if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
            			if (kPermissionsValue[m_nNecessaryPermissionCount] == 1) {
	            			// shouldShowRequestPermissionRationale returns false once the user has
	            			// chosen not to be asked again, which sends the flow to the
	            			// settings-page branch.
	            			if (shouldShowRequestPermissionRationale(permissions[i])) bChecked = false;
	            			if (bChecked) {
	        					ShowDialog(eDialogMode.delegateCallBack, title, msg, 
	        							new IDialogButtonCallBack(){
											@Override
											public void onButtonCallBack(String _kButtonName) {
												if (_kButtonName == "OK") {
													mExitGame = true;
													thisActivity.finish();
													new Handler().postDelayed( new Runnable(){
											            public void run() {
															Intent kIntent = new Intent( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
															Uri kUri = Uri.fromParts("package", GAMEActivity.this.getPackageName(), null);
															kIntent.setData(kUri);
															GAMEActivity.this.startActivity(kIntent);
											            }
											        }, 2);
												}
											}
	        					});
	        				} else {
	        					ShowDialog(eDialogMode.delegateCallBack, title, msg, 
	        							new IDialogButtonCallBack(){
											@Override
											public void onButtonCallBack(String _kButtonName) {
												if (_kButtonName == "OK") {
													m_bIsNecessaryPermissionOk = true;
												}
											}
	        					});
	        				}
	            			// Required permission refused: the walk stops here, leaving the
	            			// permission flag false.
	            			m_bIsPermissionOk = false;
	            			return;
            			} else { // This is optional permission
            				
            				ShowDialog(eDialogMode.delegateCallBack, title, msg, 
        							new IDialogButtonCallBack(){
										@Override
										public void onButtonCallBack(String _kButtonName) {
											if (_kButtonName == "OK") {
												m_bIsNecessaryPermissionOk = true;
												m_nNecessaryPermissionCount++;
											}
										}
	    					});
            				
            			}
            		} else { // Permission granted, go to the next one
            			m_bIsNecessaryPermissionOk = true;
            			m_nNecessaryPermissionCount++;
            		} 
	            }
            	m_bIsPermissionOk = true;
            }
            break;
            default : 
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                GVoiceSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
        }
    }
    
    /**
     * Skipped when the check_permissions_explain string is "false" and below Android M. Shows a
     * single explanation if any listed permission is missing, and m_bIsPermissionExplain stays
     * true until its button is pressed.
     */
    public void ShowPermissionExplain() {
        if (GAMEActivity.thisActivity.getResources().getString(R.string.check_permissions_explain).equals("false")) {	
        	return;
        }
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        String[] kPermissions = GAMEActivity.thisActivity.getResources().getStringArray(R.array.permissions_name_array);
    	boolean bIsChecked = true;
    	for (int i = 0; i < kPermissions.length; i++) {
    		if (GAMEActivity.thisActivity.checkSelfPermission(kPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
    			bIsChecked = false;
    			break;
    		}
    	}
    	if (!bIsChecked) {
    		m_bIsPermissionExplain = true;
        	String title = GAMEActivity.thisActivity.getResources().getString(R.string.attention);
            String msg = GAMEActivity.thisActivity.getResources().getString(R.string.permissions_explain);
            GAMEActivity.ShowDialog(GAMEActivity.eDialogMode.delegateCallBack, title, msg,
            		new GAMEActivity.IDialogButtonCallBack(){
						@Override
						public void onButtonCallBack(String _kButtonName) {
							m_bIsPermissionExplain = false;
						}
        		}
            );
    	}
    }
    
    /**
     * Fills the version name, target SDK, version code and package name that InitObbInformation
     * and SendVerNameToNative use; if the lookup fails they keep their defaults.
     */
    public void GetPackageInfo() {
    	try {
    		PackageInfo info = thisActivity.getPackageManager().getPackageInfo(thisActivity.getPackageName(), 0);
    		m_kPackageVersion= info.versionName;
    		m_nTargetSdkVersion = info.applicationInfo.targetSdkVersion;
    		m_nVersionCode = info.versionCode;
    		m_kPackageName = info.packageName;
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();

    	}
    }
    
    
    public static void ShowToast(final String text) {
    	
    	thisActivity.runOnUiThread(new Runnable() {
            public void run() {
		    	Toast.makeText(thisActivity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Per-window override applied on the UI thread: 0 is darkest, 1 is full, and a negative value
     * returns control to the system setting.
     */
    public static void SetScreenBrightness(final float brightness) {
    	
    	thisActivity.runOnUiThread(new Runnable() {
            public void run() {
            	Window window = thisActivity.getWindow();
            	WindowManager.LayoutParams lp = window.getAttributes();
            	lp.screenBrightness = brightness;
            	window.setAttributes(lp);
            }
        });
    }
    
    /**
     * Called on the UI thread, runOnUiThread runs the refresh at once and the returned value is
     * current. From another thread the refresh is only queued, so the value returned is the one an
     * earlier call cached, 1.0 at first. A negative value means no override is set.
     */
    public static float GetScreenBrightness() {
    	
    	thisActivity.runOnUiThread(new Runnable() {
            public void run() {
            	Window window = thisActivity.getWindow();
            	WindowManager.LayoutParams lp = window.getAttributes();
            	thisActivity.m_fBrightness = lp.screenBrightness;
            }
        });
    	return thisActivity.m_fBrightness;
    }
    
    /**
     * Packs the sizes into a local broadcast so the receiver registered in onCreate applies them
     * on the main thread, whichever thread calls this.
     */
    public static void SetFixedScreenSize(int width, int height, int fixed_width, int fixed_height)
    {
    	Intent intent = new Intent("intentKey");
        intent.putExtra("method", "SetFixedScreenSize");
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("fixed_width", fixed_width);
        intent.putExtra("fixed_height", fixed_height);
        
        Context context = thisActivity.getApplicationContext();
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
    /**
     * Only writes GAMEView's static flag.
     */
    public static void SetPauseEGL(boolean pause)
    {
    	GAMEView.ENABLEPAUSE = pause;
    }
    
	public static void InitBugly() {
		BuglySDK.Init(thisActivity);
	}

	/**
	 * initPath runs before native loads its crash handler.
	 */
	public static void InitCrashRpt() {
		CrashHandler.getInstance().initPath();
		GAMELib.OnLoadNativeCrashHandler();
	}
    
    /**
     * Filters typed text by m_nKeyBoardType and sends each accepted change to the renderer on the
     * GL thread. A single inserted newline ends input; for an ID it counts only once at least ten
     * characters come before it. A numeric type ignores changes that end in a non-digit, and a
     * username ignores changes over weight 16. afterTextChanged then trims the Editable to the
     * same limits.
     */
    public class TextWatcherEx implements TextWatcher {
    	GAMEView m_kGameView;
    	public TextWatcherEx(GAMEView _kGameView) {
    		m_kGameView = _kGameView;
    	}
		@Override
		public void onTextChanged(CharSequence kCharSequence, int start,
				int before, int count) {
			Log.i("afterTextChanged",kCharSequence.length()+" : "+kCharSequence.toString());
			boolean isDone = false;
			if (kCharSequence.length() != 0) {
				// A newline alone, or an ID shorter than ten digits, is ignored, so "12345\n"
				// keeps editing while "0123456789\n", eleven characters long, finishes.
				if (count == 1 && kCharSequence.charAt(start) == '\n') {
					if (kCharSequence.length() == 1) return;
					else if (m_nKeyBoardType == GAMELib.INPUT_TYPE_ID && kCharSequence.length() < 11) return;
					isDone = true;
				} else if (m_nKeyBoardType == GAMELib.INPUT_TYPE_NUM) {
					if (kCharSequence.charAt(kCharSequence.length() - 1) < '0' || kCharSequence.charAt(kCharSequence.length() - 1) > '9') return;
				} else if (m_nKeyBoardType == GAMELib.INPUT_TYPE_ID) {
					if (kCharSequence.charAt(kCharSequence.length() - 1) < '0' || kCharSequence.charAt(kCharSequence.length() - 1) > '9' ||
						kCharSequence.length()>10) return;
				} else if (m_nKeyBoardType == GAMELib.INPUT_TYPE_USERNAME) {
					// Weight check: eight characters outside 32 to 127 weigh 16 and pass, while a
					// ninth makes 18 and the change is not sent.
					m_nInputTextLimitCount = 0;
					for (int i=0;i < kCharSequence.length();i++) {
						if (kCharSequence.charAt(i) >= 32 && kCharSequence.charAt(i) <= 127) {
							m_nInputTextLimitCount++;
						} else {
							m_nInputTextLimitCount += 2;
						}
					}
					if (m_nInputTextLimitCount > 16) return;
				}
			}
			try {
				if (kCharSequence.length() > 0) {
					String kString = kCharSequence.toString();
					// When finishing, the trailing newline is cut off, so native receives only the
					// text the user typed.
					if (isDone) kString = kString.substring(0,kString.length()-1);
					byte[] kStringByte = kString.getBytes("UTF-8");
					// queueEvent runs the update on the GAMEView's render thread; an empty text is
					// sent as a null byte array.
					if (m_kGameView != null && m_kGameView.RENDERER != null)
						m_kGameView.queueEvent(new TextInputRunnable(m_kGameView.RENDERER,isDone ? GAMELib.TEXTINPUT_DONE : GAMELib.TEXTINPUT_UPDATE, kStringByte));
				} else {
					if (m_kGameView != null && m_kGameView.RENDERER != null)
						m_kGameView.queueEvent(new TextInputRunnable(m_kGameView.RENDERER,isDone ? GAMELib.TEXTINPUT_DONE : GAMELib.TEXTINPUT_UPDATE, null));
				}
			} catch (UnsupportedEncodingException kException) {
				kException.printStackTrace();
			}
			// Finishing hides the keyboard and resets the input state through HideEdit.
			if (isDone == true) {
				HideEdit();
				Log.i("GameLib",kCharSequence.length()+" : "+kCharSequence.toString());
			}
		}
		@Override
		public void beforeTextChanged(CharSequence kCharSequence, int start,
				int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable kEditable) {
			if (kEditable.length() != 0) {
				// A leading newline clears the whole text.
				if (kEditable.charAt(0) == '\n') {
					kEditable.clear();
				} else if (m_nKeyBoardType == GAMELib.INPUT_TYPE_ID || m_nKeyBoardType == GAMELib.INPUT_TYPE_NUM) {
					// ID and numeric input keep at most ten characters and drop a trailing
					// non-digit.
					if (kEditable.length() > 10) {
						kEditable.delete(10, kEditable.length());
					}
					if (kEditable.charAt(kEditable.length()-1) < '0' || kEditable.charAt(kEditable.length()-1) > '9') {
						kEditable.delete(kEditable.length()-1, kEditable.length());
					}
				} else if (m_nKeyBoardType == GAMELib.INPUT_TYPE_USERNAME) {
					// Username and serial input are cut to 16 characters, then by weight as above.
					if (kEditable.length() > 16) {
						kEditable.delete(16, kEditable.length());
					}
					m_nInputTextLimitCount = 0;
					for (int i=0;i < kEditable.length();i++) {
						if (kEditable.charAt(i) >= 32 && kEditable.charAt(i) <= 127) {
							m_nInputTextLimitCount++;
						} else {
							m_nInputTextLimitCount += 2;
						}
					}
					if (m_nInputTextLimitCount > 16) {
						kEditable.delete(kEditable.length()-1, kEditable.length());
					}
				} else if (m_nKeyBoardType == GAMELib.INPUT_TYPE_SERIAL) {
					if (kEditable.length() > 16) {
						kEditable.delete(16, kEditable.length());
					}
					m_nInputTextLimitCount = 0;
					for (int i=0;i < kEditable.length();i++) {
						if (kEditable.charAt(i) >= 32 && kEditable.charAt(i) <= 127) {
							m_nInputTextLimitCount++;
						} else {
							m_nInputTextLimitCount += 2;
						}
					}
					if (m_nInputTextLimitCount > 16) {
						kEditable.delete(kEditable.length()-1, kEditable.length());
					}
				}
			}
		}
    }

    public class EditTextActionListener implements TextView.OnEditorActionListener {
    	GAMEView m_kGameView;

    	public EditTextActionListener(GAMEView _kGameView) {
    		m_kGameView = _kGameView;
    	}

    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

    		// IME_NULL is what a hardware Enter key or an IME without an action sends; appending
    		// "\n" lets TextWatcherEx treat it as finishing the input. Returning false leaves the
    		// default handling in place.
    		if (actionId == EditorInfo.IME_NULL) {
    			v.getEditableText().append("\n");
    		}
    		return false;
    	}
    }
    
    /**
     * Carries one text update to the render thread; the text is always tagged as UTF-8 for the
     * renderer.
     */
    public class TextInputRunnable implements Runnable {
    	GAMEView.Renderer m_kRenderer;
    	int m_nStatus;
    	byte[] m_ktext;
    	public TextInputRunnable(GAMEView.Renderer _kRenderer, int _nStatus, byte[] _ktext) {
    		m_kRenderer = _kRenderer;
    		m_nStatus = _nStatus;
    		m_ktext = _ktext;
    	}
    	public void run() {
    		if (m_kRenderer != null)
    			m_kRenderer.OnTextInput(GAMELib.ENCODE_UTF8, m_nStatus, m_ktext);
    	}
    }
    /**
     * One state shared by the MediaRecorder and MediaPlayer paths, so recording and playback
     * exclude each other; the raw PlayerRecorder keeps its own state.
     */
    public enum EMediaState {
    	eMS_Stop,
    	eMS_Play,
    	eMS_Record
    }
    
    public class BatteryReceiver extends BroadcastReceiver {
    	public int m_nLevel;
    	@Override
    	public void onReceive(Context context, Intent kIntent) {    		
    		// The raw battery level from the broadcast, 0 when the extra is missing.
    		m_nLevel = kIntent.getIntExtra("level", 0);
    	}
    }
    
    public class PhoneStateMonitor extends PhoneStateListener {
    	public int m_nSignalStrength;
    	@Override
    	public void onSignalStrengthsChanged(SignalStrength kSignalStrength) {
        	super.onSignalStrengthsChanged(kSignalStrength);
        	// getLevel gives 0 to 4, scaled to a percentage: level 3 becomes (3 / 4) × 100 = 75.
        	m_nSignalStrength = (int)(((float)kSignalStrength.getLevel()/4.0f)*100);
    	}
    	
        @Override
        public void onServiceStateChanged(ServiceState kServiceState) {
        	super.onServiceStateChanged(kServiceState);
        	switch(kServiceState.getState()) {
        	case ServiceState.STATE_IN_SERVICE: // in service.
        		Log.d(TAG, "3G STATUS : STATE_IN_SERVICE");
        		break;
        	case ServiceState.STATE_OUT_OF_SERVICE:
        		Log.d(TAG, "3G STATUS : STATE_OUT_OF_SERVICE");
        		break;
        	case ServiceState.STATE_EMERGENCY_ONLY:
        		Log.d(TAG, "3G STATUS : STATE_EMERGENCY_ONLY");
        		break;
        	case ServiceState.STATE_POWER_OFF:
        		Log.d(TAG, "3G STATUS : STATE_POWER_OFF");
        		break;
        	}
        }
    };
    
	public abstract static class LocationResult {
		public abstract void UpdateLocation(Location location);
	}
    
    /**
     * Starts and stops location for the game. The registered listeners ignore their callbacks;
     * positions reach the game only through CGetLastLocation, which a Timer runs 1 s after
     * enabling and then every 5 s on the timer's own thread. Provider states are read only when
     * location is enabled.
     */
    class CLocationContext {
    	private LocationManager m_kLocateMgr;
    	private boolean m_bEnable = false;
    	public LocationResult m_kLocateResult;
    	
    	boolean m_bGpsEnabled = false;
    	boolean m_bNetworkEnabled = false;
    	Timer timerSchedule = null;
    	public CLocationContext(LocationManager _kLocateMgr, 
    			LocationResult _klocationResult) {
    		m_kLocateMgr = _kLocateMgr;
    		m_kLocateResult = _klocationResult;
    		m_bEnable = false;
    	}
    	
    	public void SetEnable(boolean _bEnable) {
    		// Only a real change of state does anything, so repeated enable or disable calls are
    		// ignored.
    		if (_bEnable != m_bEnable) {
    			m_bEnable = _bEnable;
    			if (m_kLocateMgr != null) {
    				if (_bEnable) {
    					GAMEActivity.thisActivity.runOnUiThread(new Runnable(){
    						@Override
    						public void run() {
    							try {
    								m_bGpsEnabled = m_kLocateMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
    				    		} catch (Exception ex) {};
    				    		try {
    				    			m_bNetworkEnabled = m_kLocateMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    				    		} catch (Exception ex) {};
    				    		// Network updates are requested at most once a second and GPS
    				    		// updates every 2 s, both with a minimum distance of 0.
    				    		if (m_bNetworkEnabled) {
    				    			m_kLocateMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListenerNetwork);
    				    		}
    				    		if (m_bGpsEnabled) {
    				    			m_kLocateMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListenerGps);
    				    		}
    						
    							// Cancelling an earlier timer before making a new one keeps a
    							// single polling task running.
    							if (timerSchedule != null) {
    								timerSchedule.cancel();
    							}
    							timerSchedule = new Timer();
    							timerSchedule.schedule(new CGetLastLocation(), 1000, 5000); 
    						}
    					});
    				} else {
    					GAMEActivity.thisActivity.runOnUiThread(new Runnable(){
    						@Override
    						public void run() {
    							
    							// Stops the polling and removes both listeners; the provider flags
    							// keep their last values.
    							if (timerSchedule != null) timerSchedule.cancel();
    							m_kLocateMgr.removeUpdates(locationListenerNetwork);
    							m_kLocateMgr.removeUpdates(locationListenerGps);
    						}
    					});
    				}
    			}
    		}
    	}
    	
    	public boolean IsEnabled() {
    		return m_bEnable;
    	}
    	
    	LocationListener locationListenerGps = new LocationListener() {
            public void onLocationChanged(android.location.Location location) {
            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        LocationListener locationListenerNetwork = new LocationListener() {
            public void onLocationChanged(android.location.Location location) {
            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        
        /**
         * Each run picks the newer of the last GPS and network fixes by timestamp, or whichever
         * one exists. With neither it passes null, which m_kLocationResult ignores. cachelocate is
         * cleared after each report, so an old fix is never sent twice by this task.
         */
        class CGetLastLocation extends TimerTask {
        	Location cachelocate;
        	public void run() {
        		boolean need_check = true;
        		Location net_loc = null;
        		Location gps_loc = null;
        	    if (m_bGpsEnabled) {
        	    	gps_loc = m_kLocateMgr.getLastKnownLocation(
        	          LocationManager.GPS_PROVIDER);
        	    }
        	    if (m_bNetworkEnabled) {
        	    	net_loc = m_kLocateMgr.getLastKnownLocation(
        	          LocationManager.NETWORK_PROVIDER);
        	    }
        	    if (gps_loc != null && net_loc != null) {
        	    	if (gps_loc.getTime() > net_loc.getTime()) {
        	    		cachelocate = gps_loc;
        	    	} else {
        	    		cachelocate = net_loc;
        	    	}
            	    need_check = false;
            	}
            	if (gps_loc != null && need_check) {
            		cachelocate = gps_loc;
            		need_check = false;
            	}
            	if (net_loc != null && need_check) {
            		cachelocate = net_loc;
            	}
        	    m_kLocateResult.UpdateLocation(cachelocate);
        	    cachelocate = null;
        	}
        }
    };
    
    
	/**
	 * Turns location on and off with pause and resume, and makes each gyroscope sample also update
	 * the camera track.
	 */
	public boolean ARMode = false;	//ar mode is on or not.
	public boolean noGRYOSensor = false;	//whether the device have Gyroscope sensor or not.
    /**
     * Forwards non-null fixes from the timer thread to OnUpdateLocateData.
     */
    public LocationResult m_kLocationResult = new LocationResult() {
		@Override
		public void UpdateLocation(Location location) {
			if (location != null) {
				thisActivity.OnUpdateLocateData(location);
			}
		}
    };
    
    /**
     * m_bEnable records the game's choice and is changed only by calls that are not system calls;
     * a listener is registered only when the call asks for it and the game has also enabled the
     * sensor. So after the game enables the gyroscope, onPause unregisters it, m_bEnable stays
     * true, and onResume registers it again. The gyroscope uses the faster GAME delay, other
     * sensors NORMAL.
     */
    class CSensorContext {
    	private SensorEventListener m_kListener;
    	private int m_nSensorType;
    	private SensorManager m_kSensorMgr;
    	private boolean m_bEnable;
    	
    	public CSensorContext(SensorEventListener _kListener,SensorManager _kSensorMgr,int _nSensorType) {
    		m_kListener = _kListener;
    		m_kSensorMgr = _kSensorMgr;
    		m_nSensorType = _nSensorType;
    		m_bEnable = false;
    	}
    	
    	public void SetEnable(boolean _bEnable,boolean _bSystem) {
    		if(_bSystem == false)
    			m_bEnable = _bEnable;
    		int nDelayRate = SensorManager.SENSOR_DELAY_NORMAL;
    		Sensor kSensor = m_kSensorMgr.getDefaultSensor(m_nSensorType);
    		if (m_nSensorType == Sensor.TYPE_GYROSCOPE) {
    			nDelayRate = SensorManager.SENSOR_DELAY_GAME;
    			if (kSensor == null) {
    				// Tells native when the device has no gyroscope; this happens on every
    				// SetEnable call for that sensor.
    				GAMELib.SetNoGryoSensor(true);
    			}
    		}
    		if (_bEnable == true && m_bEnable == true) {
    			m_kSensorMgr.registerListener(m_kListener, kSensor, nDelayRate);
    		} else {
    			m_kSensorMgr.unregisterListener(m_kListener, kSensor);
    		}
    	}
    	public Sensor GetSensor() {
    		return m_kSensorMgr.getDefaultSensor(m_nSensorType);
    	}
    	public int GetSensorType() {
    		return m_nSensorType;
    	}
    	public boolean IsEnabled()
    	{
    		return m_bEnable;
    	}
    }
    public enum ESensorType {
    	eSensor_Accelerometer,
    	eSensor_Gyroscope,
    	eSensor_Magnetic;
    	/**
    	 * Overloads the built-in valueOf(String) to map native sensor numbers 0 to 2; any other
    	 * number gives null.
    	 */
    	public static ESensorType valueOf(int nValue) {
    		switch (nValue) {
    		case 0: return eSensor_Accelerometer;
    		case 1: return eSensor_Gyroscope;
    		case 2: return eSensor_Magnetic;
    		default: return null;
    		}
    	}
    }

	/**
	 * Converts nanoseconds, the unit of SensorEvent.timestamp, to seconds: 2,000,000,000 ns × NS2S
	 * = 2.0 s.
	 */
	private static final float NS2S = 1.0f / 1000000000.0f;
    
    float mfLastZ = 0;
    float mfLastY = 0;
    float mfLastX = 0;
    long lastUpdate = 0;
    
}
