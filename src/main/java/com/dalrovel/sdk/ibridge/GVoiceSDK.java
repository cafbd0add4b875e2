/*
 * Wraps a voice engine for an Android app, exposing static commands that a native layer or a Java
 * listener drives and reporting each result as an event name, an error code and a data string.
 * Init loads the native library and fixes the record and download file paths, and InitGVoice
 * stores the credentials and checks runtime permissions. Only when every permission is granted
 * does initGvoice build the engine and start a 500 ms poll loop that feeds it on the handler's
 * thread. Every command first checks the shared flags for permission, engine readiness and mode.
 * Results go to m_JavaCallBack when it is set, otherwise to the native CGVCallback.
 */
package com.dalrovel.sdk.ibridge;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.TextView;

import com.tencent.gcloud.voice.GCloudVoiceEngine;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All state is static, so one engine, one activity and one set of credentials serve the whole
 * process.
 */
public class GVoiceSDK {
    /**
     * When an implementation is registered through Init(Activity, IGvoiceSDKCallBack), it gets
     * every event in place of the native CInit and CGVCallback pair.
     */
    public interface IGvoiceSDKCallBack{
        void InitCB();
        void GVoiceCB(String _kEventID, int _nErrorCode, String _kRetData);
    }
    /**
     * Checked before each report: null routes results to the native CGVCallback, non-null routes
     * them to GVoiceCB.
     */
    public static IGvoiceSDKCallBack m_JavaCallBack = null;

    /**
     * Only written to the log by InitGVoice.
     */
    static final String VERSION = "2.2.2";
    private static final String TAG = "GVoiceSDK";
    private static final int MSG_TASK = 1;
    /**
     * Poll interval in milliseconds, used both as the first delay and as the repeat period of the
     * poll timer.
     */
    private static final int POLL_PERIOD = 500;

    /**
     * Set only after the native library loads, so a failed load leaves InitGVoice and initGvoice
     * doing nothing.
     */
    private static Activity m_MainAC = null;
    /**
     * Set true once initGvoice finishes, and set false again when the user dismisses the
     * permission error dialog; PermissionCheck gates every recording, playback and room command on
     * it.
     */
    private static boolean m_bPermissionCheck = false;
    /**
     * Becomes true only after the full engine setup succeeds and polling has started; nothing in
     * this class sets it back to false.
     */
    private static boolean m_bEngineInit = false;
    /**
     * Null until initGvoice succeeds, and reset to null after any failed setup step, so a later
     * initGvoice call starts the setup again.
     */
    private static GCloudVoiceEngine m_GvoiceEngine = null;
    private static GVoiceNotify m_GvoiceNotify = null;

    // Core parameter
    private static String m_kURL = "";
    /**
     * The credentials and URL stay empty until InitGVoice stores them, and initGvoice passes them
     * to SetAppInfo and SetServerInfo.
     */
    private static String m_kAppID = "";
    private static String m_kAppKey = "";
    private static String m_kOpenID = "";
    private static String m_kRecordPath = "";
    /**
     * Absolute paths inside the app's files directory, fixed by Init: recordings are written to
     * the record path and then uploaded from it, and downloads land in the download path, which
     * playRecord then plays.
     */
    public static String m_kDownloadPath = "";
    /**
     * SpeechToText reads it through getRecordID, so it must hold the uploaded file's ID before
     * that call.
     */
    public static String m_kRecordID = "";
    /**
     * Timeout in milliseconds passed to each engine call that waits on the server (upload,
     * download, message key, speech to text, join and quit).
     */
    private static int m_nTimeOutms = 10000;
    /**
     * Cached mode (0 real time, 1 message, 2 translation) that isOffLineMode and isRealTimeMode
     * test in place of asking the engine.
     */
    private static int m_nEngineMode = 0;
    /**
     * Holds the code from the most recent init or real-time SetMode engine call, and is reported
     * as the error code of that event.
     */
    private static int m_nErrno = 0;


    //------------------------------------------------------------
    // Init Function
    //------------------------------------------------------------
    public static boolean LoadCppLibrary() {
        // Reports failure by returning false rather than throwing; only the three caught exception
        // types are turned into a log line.
        boolean bRet = false;
        try {
            System.loadLibrary("GCloudVoice");
            bRet = true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, e.getLocalizedMessage());
        } catch (SecurityException e) {
            Log.e(TAG, e.getLocalizedMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        return bRet;
    }

    //------------------------------------------------------------
    // Handling Message event.
    //------------------------------------------------------------
    private static Handler m_MsgHandler = new Handler() {
        // Runs on the Looper the handler was bound to when the class was initialised, so Poll
        // never runs on the timer's own thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TASK: {
                    // The check lets queued poll messages do nothing while no engine exists.
                    if (m_GvoiceEngine != null) {
                        m_GvoiceEngine.Poll();
                    }
                }
                break;
            }
        }
    };

    /**
     * The timer thread only posts a message to m_MsgHandler, so engine work stays on the handler's
     * thread.
     */
    private static void poll() {
        TimerTask pollTask = new TimerTask() {
            public void run() {
                Message msg = m_MsgHandler.obtainMessage();
                msg.what = MSG_TASK;
                m_MsgHandler.sendMessage(msg);
            }
        };
        // A daemon timer does not keep the process alive; initGvoice calls this only on the path
        // that builds a new engine.
        Timer pollTimer = new Timer(true);
        // The first poll fires after 500 ms and then every 500 ms after that.
        pollTimer.schedule(pollTask, POLL_PERIOD, POLL_PERIOD);
    }

    //------------------------------------------------------------
    // Android >= M(23) need to check runtime permissions.
    //------------------------------------------------------------
    private static final int REQUEST_CODE_ASK_PERMISSIONS = GVoiceSDK.class.hashCode() & 0xFFFF;
    /**
     * Every one of these must be granted before initGvoice runs; a single denial puts the whole
     * list through the request again.
     */
    static String[] RequirePermissionList={
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * On API 23 and above, the first denied permission triggers one request for the whole list and
     * returns at once; the outcome then arrives through onRequestPermissionsResult, which the host
     * activity must forward. If nothing is denied, or the device is older, initGvoice runs
     * directly.
     */
    static void checkPermissionGranted(Activity _ac, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                int PermissionResult = ContextCompat.checkSelfPermission(_ac, permission);
                if (PermissionResult == PackageManager.PERMISSION_DENIED) {
                    String msg = permission + " Denied! Need User grant permission.";
                    Log.d(TAG, msg);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        onPermissionErrorDialog();
                        return;
                    } else {
                        // The request code is GVoiceSDK.class.hashCode() masked with 0xFFFF,
                        // keeping it non-negative and within 16 bits; for a hash of 0x12345678 it
                        // would be 0x5678.
                        ActivityCompat.requestPermissions(_ac, permissions, REQUEST_CODE_ASK_PERMISSIONS);
                        return;
                    }
                }
            }
            Log.d(TAG, _ac.getLocalClassName() + " All permission granted!");
            initGvoice();
        } else { // Android VER < 6, Run initGvoice as default.
            initGvoice();
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array means the request was cancelled: nothing runs, and the
        // next InitGVoice asks again.
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS && grantResults.length > 0) {
            // i is declared outside the loop so that, after a break, it still indexes the first
            // permission that was refused, which the log message names.
            int i = 0;
            boolean bAllPass = true;
            for (i=0; i<grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    bAllPass = false;
                    break;
                }
            }
            // Engine setup continues only when every result is PERMISSION_GRANTED; a single denial
            // shows the dialog, and InitGVoice must be called again to retry.
            if (bAllPass) {
                initGvoice();
            } else {
                String msg = permissions[i] + " Denied by User! ";
                Log.d(TAG, msg);
                onPermissionErrorDialog();
            }
        }
    }

    /**
     * Does nothing when no activity is stored.
     */
    static void onPermissionErrorDialog() {
        if (m_MainAC != null) {
            String msg = "Please agree permissions to use functions!";
            // getIdentifier returns 0 when the host app has no x_permission_msg string, so the
            // English default stays in use.
            int nResID = m_MainAC.getResources().getIdentifier("x_permission_msg", "string", m_MainAC.getPackageName());
            if (nResID != 0) {
                msg = m_MainAC.getResources().getString(nResID);
            }
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(m_MainAC);
            // The dialog cannot be cancelled, so the only way out is OK, which clears the
            // permission flag and blocks commands until setup runs again.
            alertDialog.setCancelable(false);
            alertDialog.setTitle("");
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            m_bPermissionCheck = false;
                        }
                    }).show();
        }
    }

    /**
     * Optional view that the validation helpers write their failure messages to; when it is null,
     * the messages only go to the log.
     */
    static TextView m_TextView = null;
    public static void setTextDebugView(TextView _tv) {
        m_TextView = _tv;
    }

    /**
     * Implemented in the loaded native library, and called only while m_JavaCallBack is null.
     */
    public static native void CGVCallback(String eventName, int errorCode, String data);
    public static native void CInit();

    /**
     * The listener is stored before the load so that Init can choose InitCB over the native CInit.
     */
    public static void Init(Activity _ac, IGvoiceSDKCallBack _cb) {
        m_JavaCallBack = _cb;
        Init(_ac);
    }
    /**
     * Must run before InitGVoice, since InitGVoice and initGvoice both return early while m_MainAC
     * is null.
     */
    public static void Init(Activity _ac) {
        if (!LoadCppLibrary()) {
            Log.d(TAG, "Load so fail. Disable GVoice!");
        } else {
            m_MainAC = _ac;
            // Fixed file names mean each new recording or download overwrites the previous one.
            File recordingFile = new File(_ac.getFilesDir(), "xl_gv_recording.dat");
            File downloadFile = new File(_ac.getFilesDir(), "xl_gv_download.dat");
            m_kRecordPath = recordingFile.getAbsolutePath();
            m_kDownloadPath = downloadFile.getAbsolutePath();
            Log.d(TAG, String.format(" RecordPath: %s\n DownloadPath: %s", m_kRecordPath, m_kDownloadPath));

            // The file paths are set before this hand-off, so the init callback can go straight on
            // to InitGVoice.
            if (GVoiceSDK.m_JavaCallBack == null) {
                CInit();
            } else {
                m_JavaCallBack.InitCB();
            }
            Log.d(TAG, "GVoiceSDK Inited");
        }
    }
    //------------------------------------------------------------
    // Start set GVoice Run in project.
    //------------------------------------------------------------
    public static void initGvoice() {
        // Nothing happens if Init never succeeded, and no event is reported in that case.
        if (m_MainAC != null) {
            // When an engine already exists, setup is skipped and only the permission flag and a
            // success Init event follow; this lets repeated InitGVoice calls act as a permission
            // re-check.
            if (m_GvoiceEngine == null) {
                m_GvoiceEngine = GCloudVoiceEngine.getInstance();
                m_GvoiceEngine.init(m_MainAC.getApplicationContext(), m_MainAC);

                // The steps run in order (app info, server info, engine init, notify), and each
                // one stops at the first non-zero code.
                m_nErrno = m_GvoiceEngine.SetAppInfo(m_kAppID, m_kAppKey, m_kOpenID);
                // Clearing the engine on failure means the next call retries from SetAppInfo, and
                // the failing code is reported as the Init event.
                if (m_nErrno != 0) {
                    m_GvoiceEngine = null;
                    if (GVoiceSDK.m_JavaCallBack == null) {
                        CGVCallback(EVENT_Init, m_nErrno, "");
                    } else {
                        m_JavaCallBack.GVoiceCB(EVENT_Init, m_nErrno, "");
                    }
                    return;
                }

                m_nErrno = m_GvoiceEngine.SetServerInfo(m_kURL);
                if (m_nErrno != 0) {
                    m_GvoiceEngine = null;
                    if (GVoiceSDK.m_JavaCallBack == null) {
                        CGVCallback(EVENT_Init, m_nErrno, "");
                    } else {
                        m_JavaCallBack.GVoiceCB(EVENT_Init, m_nErrno, "");
                    }
                    return;
                }

                m_nErrno = m_GvoiceEngine.Init();
                if (m_nErrno != 0) {
                    m_GvoiceEngine = null;
                    if (GVoiceSDK.m_JavaCallBack == null) {
                        CGVCallback(EVENT_Init, m_nErrno, "");
                    } else {
                        m_JavaCallBack.GVoiceCB(EVENT_Init, m_nErrno, "");
                    }
                    return;
                }
                if (m_GvoiceNotify == null) {
                    m_GvoiceNotify = new GVoiceNotify();
                    // The notify object is created once; if SetNotify rejects it, both it and the
                    // engine are cleared so the next attempt builds new ones.
                    m_nErrno = m_GvoiceEngine.SetNotify(m_GvoiceNotify);
                    if (m_nErrno != 0) {
                        m_GvoiceNotify = null;
                        m_GvoiceEngine = null;
                        if (GVoiceSDK.m_JavaCallBack == null) {
                            CGVCallback(EVENT_Init, m_nErrno, "");
                        } else {
                            m_JavaCallBack.GVoiceCB(EVENT_Init, m_nErrno, "");
                        }
                        return;
                    }
                }
                // Polling starts only after the engine is fully configured, and the ready flag is
                // set after the timer is scheduled.
                poll();
                m_bEngineInit = true;
            }
            // Reached both after a fresh setup and when an engine already exists; either way it
            // reports Init with code 0.
            m_bPermissionCheck = true;
            if (GVoiceSDK.m_JavaCallBack == null) {
                CGVCallback(EVENT_Init, 0, "");
            } else {
                m_JavaCallBack.GVoiceCB(EVENT_Init, 0, "");
            }
        }
    }

    /**
     * The host activity must forward its lifecycle calls here and to onResume; both do nothing
     * until an engine exists.
     */
    public static void onPause() {
        if (m_GvoiceEngine != null) {
            Log.d(TAG, "onPause");
            m_GvoiceEngine.Pause();
        }
    }

    public static void onResume() {
        if (m_GvoiceEngine != null) {
            Log.d(TAG, "onResume");
            m_GvoiceEngine.Resume();
        }
    }


    /**
     * Returns the flag and logs a hint when the engine is not ready, so callers can chain it
     * inside their guard conditions.
     */
    private static boolean isEngineInit() {
        if (!m_bEngineInit) {
            String msg = "GVoice Engine init fail! Run InitialGV first.";
            Log.d(TAG, msg);
            if (m_TextView != null) {
                m_TextView.setText(msg);
            }
        }

        return m_bEngineInit;
    }

    /**
     * Fails while the permission flag is false, that is before initGvoice has finished or after
     * the user dismissed the permission dialog.
     */
    private static boolean PermissionCheck() {
        if (!m_bPermissionCheck) {
            String msg = "Permission fail! User check or run InitialGV again.";
            Log.d(TAG, msg);
            if (m_TextView != null) {
                m_TextView.setText(msg);
            }
        }
        return m_bPermissionCheck;
    }

    //------------------------------------------------------------
    // Engine mode Check
    //------------------------------------------------------------
    static void setMode(int _nMode) {
        // Changes only the cached mode and never the engine; the public SetMode calls this
        // directly only for real time.
        m_nEngineMode = _nMode;
    }

    static int getMode() {
        return m_nEngineMode;
    }

    /**
     * Modes 1 and 2 both count as offline, and any other cached value, including the default 0,
     * fails with a hint on the debug view.
     */
    static boolean isOffLineMode() {
        boolean bRet = false;
        switch (getMode()) {
            case MODE_MESSAGE:
            case MODE_TRANSLATION: {
                bRet = true;
            }
            break;
            default: {
                String msg = "Engine mode is RealTime(0)! setMode Message(1) or Translation(2) first.";
                Log.d(TAG, msg);
                if (m_TextView != null) {
                    m_TextView.setText(msg);
                }
            }
            break;
        }
        return bRet;
    }

    /**
     * Passes only for cached mode 0, which is also the starting value, so real-time commands are
     * allowed before any SetMode call.
     */
    static boolean isRealTimeMode() {
        boolean bRet = false;
        switch (getMode()) {
            case MODE_REALTIME: {
                bRet = true;
            }
            break;
            default: {
                String msg = "Engine mode is Offline! setMode RealTime(0) first.";
                Log.d(TAG, msg);
                if (m_TextView != null) {
                    m_TextView.setText(msg);
                }
            }
            break;
        }
        return bRet;
    }

    //------------------------------------------------------------
    // Update file to be analysed.
    //------------------------------------------------------------
    static int m_nModeTemp = 0;
    /**
     * Called only by FinishRecord after the recording has stopped, and it always uploads the fixed
     * record path.
     */
    private static void uploadRecord() {
        if (isEngineInit()) {
            // A return of 0 only means the upload request was accepted, so this method reports
            // nothing on success; a non-zero code is reported under UploadRecord, not
            // FinishRecord.
            int ret = m_GvoiceEngine.UploadRecordedFile(m_kRecordPath, m_nTimeOutms);
            if (ret == 0) {
                Log.d(TAG, "Upload voice Success!\n");
            } else {
                Log.d(TAG, "Upload voice Failure and the error code is " + ret);
                if (GVoiceSDK.m_JavaCallBack == null) {
                    CGVCallback(EVENT_UploadRecord, ret, "");
                } else {
                    m_JavaCallBack.GVoiceCB(EVENT_UploadRecord, ret, "");
                }
            }
        }
    }

    /**
     * Returns the field as it is, which starts as an empty string.
     */
    public static String getRecordID() {
        return m_kRecordID;
    }

    /**
     * The download always targets the single m_kDownloadPath, overwriting any earlier download.
     */
    private static void downloadRecord(String _kFileID) {
        if (isEngineInit()) {
            // As with upload, success is only logged; a failure is reported under DownloadRecord
            // with empty data.
            int ret = m_GvoiceEngine.DownloadRecordedFile(_kFileID, m_kDownloadPath, m_nTimeOutms);
            if (ret == 0) {
                Log.d(TAG, "Download recorded Success! FileID is: " + _kFileID);
            } else {
                Log.d(TAG, "Download recorded Failure and the error code is: " + ret + " FileID is: " + _kFileID);
                if (GVoiceSDK.m_JavaCallBack == null) {
                    CGVCallback(EVENT_DownloadRecord, ret, "");
                } else {
                    m_JavaCallBack.GVoiceCB(EVENT_DownloadRecord, ret, "");
                }
            }
        }
    }

    /**
     * Plays whatever is at m_kDownloadPath, so a download must have finished first; it reports
     * StartPlay with the engine code whether the call succeeded or failed.
     */
    public static void playRecord() {
        if (isEngineInit()) {
            int ret = m_GvoiceEngine.PlayRecordedFile(m_kDownloadPath);
            if (ret == 0) {
                Log.d(TAG, "Play Record Success!");
            } else {
                Log.d(TAG, "Play Record Failure and the error code is " + ret);
            }

            if (GVoiceSDK.m_JavaCallBack == null) {
                CGVCallback(EVENT_StartPlay, ret, "");
            } else {
                m_JavaCallBack.GVoiceCB(EVENT_StartPlay, ret, "");
            }
        }
    }

    //------------------------------------------------------------
    // Public command
    //------------------------------------------------------------
    public static final String EVENT_Init = "Init";
    public static void InitGVoice(String _kOpenID, String _kAppID, String _kAppKey, String _kURL) {
        // The credentials are stored only when Init has set the activity; otherwise the call is
        // ignored silently.
        if (m_MainAC != null) {
            m_kOpenID = _kOpenID;
            m_kAppID = _kAppID;
            m_kAppKey = _kAppKey;
            m_kURL = _kURL;
            Log.d(TAG, "GVoice OpenID: " + _kOpenID + " Version: " + VERSION);
            // Engine setup happens inside this check, either right away or after the user answers
            // the permission request.
            checkPermissionGranted(m_MainAC, RequirePermissionList);
        }
    }

    /**
     * Mode values sent to the engine and also kept in m_nEngineMode; they are private, so callers
     * pass the raw numbers 0, 1 or 2.
     */
    public static final String EVENT_SetMode = "SetMode";
    private static final int MODE_REALTIME = 0;
    private static final int MODE_MESSAGE = 1;
    private static final int MODE_TRANSLATION = 2;
    /**
     * Other values fall through the switch with no engine call and no event.
     */
    public static void SetMode(int _nMode) {
        if (isEngineInit()) {
            switch (_nMode) {
                case MODE_REALTIME: {
                    // Real time is applied at once: the engine result goes to m_nErrno, the cache
                    // is updated, and SetMode is reported with the mode as its data, for example
                    // "0".
                    m_nErrno = m_GvoiceEngine.SetMode(MODE_REALTIME);
                    setMode(MODE_REALTIME);
                    if (GVoiceSDK.m_JavaCallBack == null) {
                        CGVCallback(EVENT_SetMode, m_nErrno, "" + MODE_REALTIME);
                    } else {
                        m_JavaCallBack.GVoiceCB(EVENT_SetMode, m_nErrno, "" + MODE_REALTIME);
                    }
                }
                break;
                case MODE_MESSAGE: {
                    // The cached mode is left unchanged for the two offline modes, so offline
                    // commands keep failing isOffLineMode until setMode is called with 1 or 2.
                    m_GvoiceEngine.SetMode(MODE_MESSAGE);
                    applyMsgKey(MODE_MESSAGE);
                }
                break;
                case MODE_TRANSLATION: {
                    m_GvoiceEngine.SetMode(MODE_TRANSLATION);
                    applyMsgKey(MODE_TRANSLATION);
                }
                break;
            }
        }
    }

    /**
     * Requests a message key from the server for the given offline mode.
     */
    private static void applyMsgKey(int _nModeTemp) {
        if (isEngineInit()) {
            // A return of 0 only means the request was sent; the server's answer comes back
            // through the engine's notify path.
            int ret = m_GvoiceEngine.ApplyMessageKey(m_nTimeOutms);
            if (ret == 0) {
                String msg = "Waiting server apply the message key";
                Log.d(TAG, msg);
                if (m_TextView != null) {
                    m_TextView.setText(msg);
                }
                // The requested mode is kept in m_nModeTemp and is not written into m_nEngineMode
                // here.
                m_nModeTemp = _nModeTemp;
            } else {
                Log.d(TAG, "Apply message key Failure and the error code is " + ret);
                if (GVoiceSDK.m_JavaCallBack == null) {
                    CGVCallback(EVENT_SetMode, ret, "" + _nModeTemp);
                } else {
                    m_JavaCallBack.GVoiceCB(EVENT_SetMode, ret, "" + _nModeTemp);
                }
            }
        }
    }

    public static final String EVENT_StartRecord = "StartRecord";
    /**
     * Writes to m_kRecordPath and reports StartRecord whether the engine accepted the call or not.
     */
    public static void StartRecord() {
        // The guards are evaluated left to right and stop at the first failure, so only that
        // check's message is logged or shown.
        if (PermissionCheck() && isEngineInit() && isOffLineMode()) {
            int ret = m_GvoiceEngine.StartRecording(m_kRecordPath);
            if (ret == 0) {
                Log.d(TAG, "Start Record Success and Record path is: " + m_kRecordPath);
            } else {
                Log.d(TAG, "Start Record Failure and the error code is " + ret);
            }
            if (GVoiceSDK.m_JavaCallBack == null) {
                CGVCallback(EVENT_StartRecord, ret, "");
            } else {
                m_JavaCallBack.GVoiceCB(EVENT_StartRecord, ret, "");
            }
        }
    }

    public static final String EVENT_CancelRecord = "CancelRecord";
    /**
     * Stops the recording without uploading it, which is the only difference from FinishRecord,
     * since both call StopRecording.
     */
    public static void CancelRecord() {
        if (PermissionCheck() && isEngineInit() && isOffLineMode()) {
            int ret = m_GvoiceEngine.StopRecording();
            if (ret == 0) {
                Log.d(TAG, "Cancel RecordRecordss!");
            } else {
                Log.d(TAG, "Cancel Record Failure and the error code is " + ret);
            }

            if (GVoiceSDK.m_JavaCallBack == null) {
                CGVCallback(EVENT_CancelRecord, ret, "");
            } else {
                m_JavaCallBack.GVoiceCB(EVENT_CancelRecord, ret, "");
            }
        }
    }

    public static final String EVENT_FinishRecord = "FinishRecord";
    /**
     * When the stop succeeds, no FinishRecord event is sent from here and control passes straight
     * to the upload; only a failed stop reports FinishRecord.
     */
    public static void FinishRecord() {
        if (PermissionCheck() && isEngineInit() && isOffLineMode()) {
            int ret = m_GvoiceEngine.StopRecording();
            if (ret == 0) {
                Log.d(TAG, "Finish to Stop Record.");
                if (m_TextView != null) {
                    m_TextView.setText("Finish to Stop Record.");
                }
                // The upload reads m_kRecordPath, which holds the recording that has just been
                // stopped.
                uploadRecord();
            } else {
                Log.d(TAG, "Finish Record Failure and the error code is " + ret);

                if (GVoiceSDK.m_JavaCallBack == null) {
                    CGVCallback(EVENT_FinishRecord, ret, "");
                } else {
                    m_JavaCallBack.GVoiceCB(EVENT_FinishRecord, ret, "");
                }
            }
        }
    }

    public static final String EVENT_StartPlay = "StartPlay";
    /**
     * Only starts the download; playRecord must be called separately once the download has
     * finished.
     */
    public static void StartPlay(String _kFileID) {
        if (PermissionCheck() && isEngineInit() && isOffLineMode()) {
            downloadRecord(_kFileID);
        }
    }

    public static final String EVENT_StopPlay = "StopPlay";
    public static void StopPlay() {
        if (PermissionCheck() && isEngineInit() && isOffLineMode()) {
            int ret = m_GvoiceEngine.StopPlayFile();
            if (ret == 0) {
                Log.d(TAG, "Stop play Record Success!");
            } else {
                Log.d(TAG, "Stop play Failure and the error code is " + ret);
            }

            if (GVoiceSDK.m_JavaCallBack == null) {
                CGVCallback(EVENT_StopPlay, ret, "");
            } else {
                m_JavaCallBack.GVoiceCB(EVENT_StopPlay, ret, "");
            }
        }
    }

    public static final String EVENT_SpeechToText = "SpeechToText";
    /**
     * Converts the file named by m_kRecordID; the language code is passed to the engine as it is,
     * and a 0 return means the text will arrive later from the server.
     */
    public static void SpeechToText(int _nLanguage) {
        if (PermissionCheck() && isEngineInit() && isOffLineMode()) {
            int ret = m_GvoiceEngine.SpeechToText(getRecordID(), m_nTimeOutms, _nLanguage);
            if (ret == 0) {
                Log.d(TAG, "Waiting Server return Speech to text result.");
                if (m_TextView != null) {
                    m_TextView.setText("Waiting Server return Speech to text result.");
                }
            } else {
                Log.d(TAG, "Speech to text and the error code is " + ret);
                if (GVoiceSDK.m_JavaCallBack == null) {
                    CGVCallback(EVENT_SpeechToText, ret, "");
                } else {
                    m_JavaCallBack.GVoiceCB(EVENT_SpeechToText, ret, "");
                }
            }
        }
    }

    public static final String EVENT_JoinTeamRoom = "JoinTeamRoom";
    /**
     * Set to 1 after a team-room request is accepted and to 0 after a national-room request, so it
     * reflects the last accepted join request, not whether the join finished.
     */
    static int m_nRoomType = 0;
    /**
     * A 0 return only queues the join; a non-zero code is reported at once under JoinTeamRoom.
     */
    public static void JoinTeamRoom(String _kRoomName) {
        if (PermissionCheck() && isEngineInit() && isRealTimeMode()) {
            int ret = m_GvoiceEngine.JoinTeamRoom(_kRoomName, m_nTimeOutms);
            if (ret == 0) {
                m_nRoomType = 1;
                Log.d(TAG, "Waiting Join team room: " + _kRoomName);
                if (m_TextView != null) {
                    m_TextView.setText("Waiting Join team room: " + _kRoomName);
                }
            } else {
                Log.d(TAG, "Join team room Failure. The error code is: " + ret);
                if (GVoiceSDK.m_JavaCallBack == null) {
                    CGVCallback(EVENT_JoinTeamRoom, ret, "");
                } else {
                    m_JavaCallBack.GVoiceCB(EVENT_JoinTeamRoom, ret, "");
                }
            }
        }
    }

    public static final String EVENT_JoinNationalRoom = "JoinNationalRoom";
    /**
     * The role value is passed to the engine as it is; the room type is updated only when the
     * request is accepted.
     */
    public static void JoinNationalRoom(String _kRoomName, int _nRole) {
        if (PermissionCheck() && isEngineInit() && isRealTimeMode()) {
            int ret = m_GvoiceEngine.JoinNationalRoom(_kRoomName, _nRole, m_nTimeOutms);
            if (ret == 0) {
                m_nRoomType = 0;
                Log.d(TAG, "Waiting Join national room: " + _kRoomName);
                if (m_TextView != null) {
                    m_TextView.setText("Waiting Join national room: " + _kRoomName);
                }
            } else {
                Log.d(TAG, "Join national room Failure. The error code is: " + ret);
                if (GVoiceSDK.m_JavaCallBack == null) {
                    CGVCallback(EVENT_JoinNationalRoom, ret, "");
                } else {
                    m_JavaCallBack.GVoiceCB(EVENT_JoinNationalRoom, ret, "");
                }
            }
        }
    }

    public static final String EVENT_QuitRoom = "QuitRoom";
    /**
     * Uses the same accepted-or-failed pattern as the join calls, and leaves m_nRoomType
     * unchanged.
     */
    public static void QuitRoom(String _kRoomName) {
        if (PermissionCheck() && isEngineInit() && isRealTimeMode()) {
            int ret = m_GvoiceEngine.QuitRoom(_kRoomName, m_nTimeOutms);
            if (ret == 0) {
                Log.d(TAG, "Waiting Quit room: " + _kRoomName);
                if (m_TextView != null) {
                    m_TextView.setText("Waiting Quit room: " + _kRoomName);
                }
            } else {
                Log.d(TAG, "Quit room Failure. The error code is: " + ret);
                if (GVoiceSDK.m_JavaCallBack == null) {
                    CGVCallback(EVENT_QuitRoom, ret, "");
                } else {
                    m_JavaCallBack.GVoiceCB(EVENT_QuitRoom, ret, "");
                }
            }
        }
    }


    public static final String EVENT_ForbidMember = "ForbidMember";
    /**
     * The member number and the enable flag go to the engine as they are, and the result is always
     * reported with empty data.
     */
    public static void ForbidMemberVoice(int _nMember, boolean _bEnable) {
        if (PermissionCheck() && isEngineInit() && isRealTimeMode()) {
            int ret = m_GvoiceEngine.ForbidMemberVoice(_nMember, _bEnable);
            if (ret == 0) {
                Log.d(TAG, "ForbidMemberVoice. Member: " + _nMember + "\nEnable: " + _bEnable);
            } else {
                Log.d(TAG, "ForbidMemberVoice Fail. The error code is: " + ret);
            }

            if (GVoiceSDK.m_JavaCallBack == null) {
                CGVCallback(EVENT_ForbidMember, ret, "");
            } else {
                m_JavaCallBack.GVoiceCB(EVENT_ForbidMember, ret, "");
            }

        }
    }

    public static final String EVENT_OpenMic = "OpenMic";
    /**
     * Like the other three mic and speaker commands, it needs real-time mode and always reports
     * the engine's return code.
     */
    public static void OpenMic() {
        if (PermissionCheck() && isEngineInit() && isRealTimeMode()) {
            int ret = m_GvoiceEngine.OpenMic();
            if (ret == 0) {
                Log.d(TAG, "Open mic Success. The result is: " + ret);
            } else {
                Log.d(TAG, "Open mic Failure. The error code is: " + ret);
            }

            if (GVoiceSDK.m_JavaCallBack == null) {
                CGVCallback(EVENT_OpenMic, ret, "");
            } else {
                m_JavaCallBack.GVoiceCB(EVENT_OpenMic, ret, "");
            }
        }
    }

    public static final String EVENT_CloseMic = "CloseMic";
    public static void CloseMic() {
        if (PermissionCheck() && isEngineInit() && isRealTimeMode()) {
            int ret = m_GvoiceEngine.CloseMic();
            if (ret == 0) {
                Log.d(TAG, "Close mic Success. The result is: " + ret);
            } else {
                Log.d(TAG, "Close mic Failure. The error code is: " + ret);
            }

            if (GVoiceSDK.m_JavaCallBack == null) {
                CGVCallback(EVENT_CloseMic, ret, "");
            } else {
                m_JavaCallBack.GVoiceCB(EVENT_CloseMic, ret, "");
            }
        }
    }

    public static final String EVENT_OpenSpeaker = "OpenSpeaker";
    public static void OpenSpeaker() {
        if (PermissionCheck() && isEngineInit() && isRealTimeMode()) {
            int ret = m_GvoiceEngine.OpenSpeaker();
            if (ret == 0) {
                Log.d(TAG, "Open speaker Success. The result is: " + ret);
            } else {
                Log.d(TAG, "Open speaker Failure. The error code is: " + ret);
            }

            if (GVoiceSDK.m_JavaCallBack == null) {
                CGVCallback(EVENT_OpenSpeaker, ret, "");
            } else {
                m_JavaCallBack.GVoiceCB(EVENT_OpenSpeaker, ret, "");
            }
        }
    }

    public static final String EVENT_CloseSpeaker = "CloseSpeaker";
    public static void CloseSpeaker() {
        if (PermissionCheck() && isEngineInit() && isRealTimeMode()) {
            int ret = m_GvoiceEngine.CloseSpeaker();
            if (ret == 0) {
                Log.d(TAG, "Close speaker Success. The result is " + ret);
            } else {
                Log.d(TAG, "Close speaker Failure. The error code is: " + ret);
            }

            if (GVoiceSDK.m_JavaCallBack == null) {
                CGVCallback(EVENT_CloseSpeaker, ret, "");
            } else {
                m_JavaCallBack.GVoiceCB(EVENT_CloseSpeaker, ret, "");
            }
        }
    }

    /**
     * Event names that appear only here; the upload and download helpers report their failures
     * under the last two.
     */
    public static final String EVENT_MemberVoiceStatus = "MemberVoiceStatus";
    public static final String EVENT_UploadRecord = "UploadRecord";
    public static final String EVENT_DownloadRecord = "DownloadRecord";

}
