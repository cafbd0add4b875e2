/*
 * Catches uncaught Java exceptions and native crashes reported through nativeCrashed, gathers the
 * crash details into one shared static Bundle, and starts CrashHandlerActivity with that Bundle.
 * init must run first. It creates the singleton, which installs itself as the process-wide
 * uncaught handler and keeps the previous one; later init calls only replace the Activity.
 * setDeviceID, setGLInfo and initPath add more fields to the same Bundle, and initPath also clears
 * files from the googlebreak folder. Both crash paths end in onCrashed, which starts the report
 * activity.
 */
package com.dalrovel.mobileClient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.dalrovel.Util.XlUtil;

import java.io.File;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    /**
     * The handler that was installed before this one; uncaughtException passes the exception on to
     * it after writing its own report.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler = null;
    private Activity                        mActivity = null;

    /**
     * Set by init; getInstance returns null until then.
     */
    private static CrashHandler msSingletonInstance = null;

    /**
     * Empty until initPath fills it in, so deleteBreakpadDir depends on initPath having run.
     */
    private static String GOOGLEBREAK_DIR = "";
    
    private static Bundle m_bundle = null;
    
    public static CrashHandler getInstance()
    {
        return msSingletonInstance;
    }
    
    public static void init(Activity activity)
    {
        if(msSingletonInstance == null)
        {
            msSingletonInstance = new CrashHandler(activity);
        }
        else
        {
            msSingletonInstance.set(activity);
        }
    }
    
    public static void setDeviceID(String deviceid)
    {
        setBundleInfo("m_DeviceID", deviceid);
    }
    
    public static void setGLInfo(String info)
    {
        setBundleInfo("m_GLInfo", info);
    }

    private CrashHandler(Activity activity)
    {
        set(activity);
        // A new instance starts with a null field, so it captures the old handler before it
        // replaces it with itself.
        if (mDefaultHandler == null)
        {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }
    
    private void set(Activity activity)
    {
        mActivity = activity;
    }
    
    private static void setBundleInfo(String infoName, String info)
    {
        // On first use the Bundle is seeded with default values, so the report activity always
        // finds these three keys. The recursive calls do not loop because m_bundle is already
        // non-null by then.
        if(m_bundle == null)
        {
            m_bundle = new Bundle();
            setBundleInfo("m_Account", "null");
            setBundleInfo("m_CommderCrashTag", "");
            setBundleInfo("m_Houdini", "");
        }
        // Writing an existing key overwrites its value; for example, nativeCrashed replaces the
        // default account "null" with the real number.
        m_bundle.putString(infoName, info);
    }
    
    /**
     * Called from native code when a native crash is detected.
     */
    public static void nativeCrashed(String callstack, int account, boolean commanderCrash, boolean houdini)
    {
        Log.e("CrashHandler", "CrashHandler.nativeCrashed.");
        if (msSingletonInstance != null)
        {
            setBundleInfo("m_Account", Integer.toString(account));
            // The flags are stored as strings: commanderCrash true gives "X", and houdini false
            // gives "NO".
            setBundleInfo("m_CommderCrashTag", commanderCrash ? "X" : "");
            setBundleInfo("m_Houdini", houdini ? "YES" : "NO");
            setBundleInfo("m_CallStack", callstack);
            msSingletonInstance.onCrashed();
        }
        else
        {
            Log.e("CrashHandler",
                    "CrashHandler.nativeCrashed : msSingletonInstance == null");
            // Without a singleton there is no Activity to start the report from, so the process is
            // killed straight away.
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }
    

    public void initPath()
    {
        // No separator is inserted, so RESOURCE_PATH "/x/" gives "/x/mobilepack/googlebreak";
        // RESOURCE_PATH therefore needs a trailing slash.
        GOOGLEBREAK_DIR = FileHandler.RESOURCE_PATH + "mobilepack/googlebreak";

        setBundleInfo("RESOURCE_PATH", FileHandler.RESOURCE_PATH);
        setBundleInfo("ASSETS_PATH", "mobilepack");
        setBundleInfo("GOOGLEBREAK_DIR", GOOGLEBREAK_DIR);
        // Looks up the crash_report_dir string resource by name and appends a slash. This uses
        // mActivity, so init must have run before it.
        setBundleInfo("m_WorkDir", mActivity.getResources().getString(
                XlUtil.GetResourseIdByName(mActivity.getPackageName(), "string", "crash_report_dir")) + "/");

        CrashHandler.deleteBreakpadDir();
    }

    public static boolean deleteBreakpadDir()
    {
        boolean result = false;
        File breakdir = new File(GOOGLEBREAK_DIR);
        // Deletes only plain files that sit directly in the folder; subfolders stay. Returns true
        // whenever the folder is present.
        if (breakdir.exists() || breakdir.isDirectory())
        {
            File[] files = breakdir.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                File f = files[i];
                if (!f.isDirectory())
                {
                    f.delete();
                }
            }
            result = true;
        }
        return result;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // The report is written and the report activity started before the previous handler runs,
        // because that handler may end the process itself.
        handleException(ex);

        if (mDefaultHandler != null)
        {
            mDefaultHandler.uncaughtException(thread, ex);
        }

        try
        {
            Thread.sleep(2000);
        }
        catch (InterruptedException e)
        {

        }

        // 退出程序

        Process.killProcess(Process.myPid());
        System.exit(10);

    }

    public boolean handleException(Throwable ex)
    {
        final String DOUBLE_LINE_SEP = "\n\n";
        final String SINGLE_LINE_SEP = "\n";

        // Report layout: the exception line, a blank line, the indented frames, then a Cause
        // section. That section holds only the direct cause and its frames, and its header is
        // written even when there is no cause.
        StringBuffer report = new StringBuffer(ex.toString());
        StackTraceElement[] arr = ex.getStackTrace();

        report.append(DOUBLE_LINE_SEP);
        report.append("--------- Stack trace ---------");
        report.append(SINGLE_LINE_SEP);
        report.append(SINGLE_LINE_SEP);
        for (int i = 0; i < arr.length; i++)
        {
            report.append("    ");
            report.append(arr[i].toString());
            report.append(SINGLE_LINE_SEP);
        }

        report.append("-------------------------------");
        report.append(SINGLE_LINE_SEP);
        report.append(SINGLE_LINE_SEP);
        report.append("--------- Cause ---------");
        report.append(SINGLE_LINE_SEP);
        report.append(SINGLE_LINE_SEP);
        Throwable cause = ex.getCause();
        if (cause != null)
        {
            report.append(cause.toString());
            report.append(DOUBLE_LINE_SEP);
            arr = cause.getStackTrace();
            for (int i = 0; i < arr.length; i++)
            {
                report.append("    ");
                report.append(arr[i].toString());
                report.append(SINGLE_LINE_SEP);
            }
        }

        // Replaces any call stack stored earlier.
        setBundleInfo("m_CallStack", report.toString());

        Log.e("CrashHandler", report.toString());

        onCrashed();

        // Finishes the crashed Activity only after onCrashed has started the report activity from
        // it.
        mActivity.finish();

        return true;
    }

    private void onCrashed()
    {
        Log.e("CrashHandler", "CrashHandler.onCrashed.");
        try
        {
            createUploadPromptAlert();
        }
        catch (Throwable t)
        {
            Log.e("CrashHandler", "CrashHandler.onCrashed.Error.", t);
        }
        Log.e("CrashHandler", "CrashHandler.onCrashed.exit");
    }
    private void createUploadPromptAlert()
    {
        // The intent carries a copy of every key that was put in the Bundle up to this point.
        Intent intent = new Intent(mActivity.getApplicationContext(), CrashHandlerActivity.class);
        intent.putExtras(m_bundle);
        mActivity.startActivity(intent);
    }
}
