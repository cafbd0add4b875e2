/*
 * Uploads a crash report from a separate activity and then ends the process. onCreate copies the
 * crash details and directory paths from the launching intent's extras into fields, then starts
 * SendCrashReportTask, which shows a horizontal progress dialog on the UI thread. In the
 * background the task writes crash.log with device, memory, package and call-stack text. It packs
 * that log, the other files in the crash directory and the asset log files into one zip, then
 * sends the log and the zip to an FTP server while feeding upload percentages to the dialog. The
 * static path fields and the optionalFilesToSend map are shared state filled before the zip is
 * built, and every route through sendFile ends in crashReportFinish.
 */
package com.dalrovel.mobileClient;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dalrovel.Util.XlUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.io.CopyStreamAdapter;

public class CrashHandlerActivity extends Activity {

    private final static String TAG = "CrashHandlerActivity";
    private final String m_FtpHost = "crashreports.example";
    private final String m_FtpUser = "FTP_USER";
    private final String m_FtpPassword = "FTP_PASSWORD";

    /**
     * Static, so paths set from one instance's extras are visible to the whole class;
     * getBundleInfo overwrites them each time the activity is created.
     */
    private static String RESOURCE_PATH = "";
    private static String ASSETS_PATH = "";
    private static String GOOGLEBREAK_DIR = "";

    /**
     * These defaults are replaced in getBundleInfo, where Bundle.getString yields null for a key
     * the intent lacks, so a missing extra leaves null rather than the value shown here.
     */
    private String m_WorkDir = "m12/";
    private String m_Account = "null";
    private String m_CallStack = "null";
    private String m_DeviceID = "null";
    private String m_GLInfo = "GLInfo: null";

    private String m_CommderCrashTag = "";
    private String m_Houdini = "";


    private ProgressDialog mSendCrashReportDialog = null;
    /**
     * Maps a label to a local file path; includeFile fills it during collectLog and sendFile reads
     * it when building the zip. A repeated label replaces the earlier path, so only one file per
     * label is sent.
     */
    public HashMap<String,String> optionalFilesToSend = null;



    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * The extras are read before the task starts, because the task builds its file names and paths
     * from those fields.
     */
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        getBundleInfo();
        new SendCrashReportTask().execute();
    }


    /**
     * Expects the launching intent to carry extras: getExtras returns null when there are none,
     * and the first getString call would then throw.
     */
    private void getBundleInfo()
    {
        Intent callingIntent = getIntent();
        Bundle extras = callingIntent.getExtras();
        m_Account = extras.getString("m_Account");
        m_CallStack = extras.getString("m_CallStack");
        m_DeviceID = extras.getString("m_DeviceID");
        m_GLInfo = extras.getString("m_GLInfo");
        m_CommderCrashTag = extras.getString("m_CommderCrashTag");
        m_Houdini = extras.getString("m_Houdini");
        RESOURCE_PATH = extras.getString("RESOURCE_PATH");
        ASSETS_PATH = extras.getString("ASSETS_PATH");
        GOOGLEBREAK_DIR = extras.getString("GOOGLEBREAK_DIR");
        m_WorkDir = extras.getString("m_WorkDir");
    }


    private void createSendDialog()
    {
        // The null check stops a second call from creating another dialog. The horizontal style
        // shows a determinate bar whose default maximum of 100 matches the percentages sent from
        // uploadFile.
        if (mSendCrashReportDialog == null) {
            mSendCrashReportDialog = new ProgressDialog(this);
            mSendCrashReportDialog.setMessage(getText(XlUtil.GetResourseIdByName(getPackageName(),"string","crash_dialog_send_text"))); // sending
            mSendCrashReportDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mSendCrashReportDialog.setIndeterminate(false);
            mSendCrashReportDialog.setCancelable(false);
            mSendCrashReportDialog.show();
        }
    }
    /**
     * Runs from onPostExecute on the UI thread; it closes the dialog before ending the process.
     */
    private void destroySendDialog()
    {
        mSendCrashReportDialog.dismiss();
        crashReportFinish();
    }



    /**
     * killProcess ends this app's own process; System.exit(10) is reached only if the process is
     * still running after that call.
     */
    private void crashReportFinish()
    {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }




    /**
     * onPreExecute shows the dialog, doInBackground calls sendFile, and onProgressUpdate moves the
     * bar. Because sendFile ends with crashReportFinish, the return in doInBackground and
     * onPostExecute are reached only if the process outlives that call.
     */
    private class SendCrashReportTask extends AsyncTask<Integer, Integer, Boolean> {


        protected Boolean doInBackground(Integer... params) {

            sendFile();
            return true;
        }
        protected void onPreExecute() {
            createSendDialog();

        }
        protected void onPostExecute(Boolean result)
        {
            destroySendDialog();
        }
        /**
         * Called on the UI thread for each publishProgress call; only the first value is used.
         */
        protected void onProgressUpdate(Integer... values)
        {
            mSendCrashReportDialog.setProgress(values[0]);
        }


        /**
         * On API 21 and above the first entry of SUPPORTED_ABIS is the preferred ABI; older
         * releases only offer the deprecated CPU_ABI, hence the suppression.
         */
        @SuppressWarnings("deprecation")
        public String getAbi() {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                return Build.SUPPORTED_ABIS[0];
            } else {
                return Build.CPU_ABI;
            }
        }

        /**
         * Order matters: collectLog must fill optionalFilesToSend and write crash.log before the
         * zip is built, and the zip must be closed before uploadFile reads it. Any Throwable is
         * logged so the process is still ended afterwards.
         */
        private void sendFile()
        {
            try {
                collectLog();

                // Stays the text "null" if the package lookup fails, so the file name can still be
                // formed.
                String versionName = "null";
                try
                {
                    PackageManager manager = getPackageManager();
                    PackageInfo pinfo = manager.getPackageInfo(getPackageName(), 0);
                    versionName = pinfo.versionName;
                } catch (PackageManager.NameNotFoundException e)
                {
                    Log.e(TAG,"sendFile : NameNotFoundException");
                    e.printStackTrace();
                }

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                String currentDateandTime = sdf.format(new Date());
                // With an empty crash tag, version 1.0, account abc and ABI arm64-v8a, this gives
                // 1.0_yyyyMMdd_HHmmss_abc_arm64-v8a, with the current date and time filled in by
                // the pattern; the zip name adds .zip.
                final String FileName = m_CommderCrashTag + versionName + "_" + currentDateandTime + "_" + m_Account+"_"+ getAbi();
                String zipFileName = FileName+".zip";
                Zip zip = new Zip();
                zip.makeZip(GOOGLEBREAK_DIR + "/" + zipFileName);
                if (optionalFilesToSend != null)
                {
                    // HashMap order is unspecified, so entries enter the archive in no fixed
                    // order. A file that fails to add is logged and skipped, and only successful
                    // adds increment the shared Zip.ZipCount.
                    for (String label : optionalFilesToSend.keySet()) {
                        try {
                            zip.addZipFile(optionalFilesToSend.get(label));
                            Zip.ZipCount++;
                        } catch (IOException ioe) {
                            Log.e(TAG,"sendFile : IOException");
                            ioe.printStackTrace();
                            Log.i(TAG, "addZipFile fail: " + ioe.getMessage());
                        }
                    }
                }
                // Closed before the upload so the archive on disk is complete when uploadFile
                // measures its size and reads it.
                zip.closeZip();

                uploadFile(zipFileName);
                publishProgress(1);

            }
            catch (Throwable e) {
                Log.e(TAG, "failed to send file", e);
            }
            crashReportFinish();
        }
        /**
         * Sends crash.log as fileName plus .log, then the zip under its own name, into m_WorkDir.
         * Returns whether the directory step was reached and the local zip could be opened.
         */
        public boolean uploadFile(final String fileName)
        {

            final File file = new File(GOOGLEBREAK_DIR + "/" + fileName);
            // The zip's size is the base for every percentage; a missing file gives a length of 0.
            final long file_size=file.length();

            // Create an instance of FTPClient.
            boolean bResult = false;
            final FTPClient client = new FTPClient();
            try
            {

                CopyStreamAdapter streamListener = new CopyStreamAdapter()
                {
                    @Override
                    public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize)
                    {
                        // For example, 512 KB sent of a 2048 KB zip gives 0.25 * 100 = 25. The
                        // listener stays set for both stores, so the crash.log upload is also
                        // measured against the zip's size. With a size of 0 the float division
                        // yields Infinity or NaN, which the int cast turns into Integer.MAX_VALUE
                        // or 0.
                        publishProgress((int) ((totalBytesTransferred / (float)file_size) * 100));
                    }
                };
                client.setCopyStreamListener(streamListener);
                client.setDataTimeout(600 * 10);            // set timeout to 6 seconds
                // The same 6000 ms applies to opening the control connection, so an unreachable
                // host fails within that time instead of holding the task.
                client.setConnectTimeout(600 * 10);
                // A freshly created FTPClient is not connected, so this branch runs on each call.
                if (!client.isConnected())
                {
                    Log.i(TAG, "start connect ftp");
                    Log.e(TAG,"m_FtpHost"+m_FtpHost);
                    // A failed name lookup throws UnknownHostException, which the general catch
                    // below logs.
                    InetAddress address = InetAddress.getByName(m_FtpHost);
                    client.connect(address, FTP.DEFAULT_PORT);
                    System.out.print(client.getReplyString());
                }
                Log.i(TAG, "connect ok");
                // On success, binary type keeps the zip bytes from ASCII line-ending conversion,
                // stream mode sends the data as a plain byte stream, and passive mode has the
                // client open the data connection to a port the server offers.
                if (client.login(m_FtpUser, m_FtpPassword))
                {
                    Log.i(TAG, "client.login ok");

                    if (!client.setFileType(FTP.BINARY_FILE_TYPE)) {
                        Log.i(TAG, "setFileType BINARY fail.");
                    }

                    client.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
                    client.enterLocalPassiveMode();
                }
                else
                {
                    // A failed login does not stop the method: the directory change and both
                    // stores below still run.
                    client.logout();
                    Log.i(TAG, "client.login fail");
                }
                Log.i(TAG, "working dir: " + client.printWorkingDirectory());
                // If entering m_WorkDir fails, it is created and then entered, so the relative
                // names stored below resolve inside it.
                if (!client.changeWorkingDirectory(m_WorkDir))
                {
                    client.makeDirectory(m_WorkDir);
                    client.changeWorkingDirectory(m_WorkDir);
                }

                // Set before either store; only a missing local zip resets it, while a storeFile
                // that returns false is just logged.
                bResult = true;
                // The log is stored under the zip's name plus .log, e.g. X.zip.log, which pairs it
                // with its archive on the server.
                String RemotelogFile = fileName + ".log";

                FileInputStream instream = null;
                try {
                    // A missing crash.log is skipped without a message, and the zip is still sent.
                    instream = new FileInputStream(GOOGLEBREAK_DIR + "/" + "crash.log");

                    if (client.storeFile(RemotelogFile, instream)) {
                        Log.i("upload crash report", "finished");
                    } else {
                        int reply = client.getReplyCode();
                        Log.i("upload crash report", "fail: " + Integer.toString(reply));
                    }
                } catch (FileNotFoundException ex) {

                } finally {
                    // Closed here so the same variable can be reused for the zip stream.
                    if (instream != null) instream.close();
                }
                Log.i("CrashHandlerActivity", "working dir: " + client.printWorkingDirectory());

                try {
                    instream = new FileInputStream(GOOGLEBREAK_DIR + "/" + fileName);

                    if (client.storeFile(fileName, instream)) {
                        Log.i("upload crash report", "finished");
                    } else {
                        int reply = client.getReplyCode();
                        Log.i("upload crash report fail: " + Integer.toString(reply), "finished");
                    }
                } catch (FileNotFoundException ex) {
                    bResult = false;
                } finally {
                    if (instream != null) instream.close();
                }
                // 伺服器回應
                client.noop();

                // The noop above exchanges one command with the server before logout sends QUIT;
                // the socket itself is closed in the finally block.
                client.logout();
                Log.i(TAG, "logout");

            }
            catch (FTPConnectionClosedException e)
            {
                // Raised when the server drops the connection mid-exchange; it is caught ahead of
                // the general handler because it is a subclass of IOException.
                System.err.println( "Server closed connection." );
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Log.e(TAG, "uploadFile : Exception");
                e.printStackTrace();
            }
            finally
            {

                // Runs on every exit, including after logout, so the socket is released whichever
                // step failed.
                if (client.isConnected())
                {
                    try
                    {
                        client.disconnect();
                        Log.i(TAG, "disconnect");
                    }
                    catch (IOException ioe) {
                        System.err.println( ioe.toString() );
                    }
                }
            }

            return bResult;

        }

        /**
         * Registers files for the zip only if GOOGLEBREAK_DIR exists. The directory loop skips
         * .zip and .log names, so earlier archives and crash.log are not added by file name;
         * crash.log is added once at the end under the label crashlog, after writeCrashLog
         * rewrites it.
         */
        private void collectLog()
        {
            // Collect ALL the log files
            File googleBreakPath = new File(GOOGLEBREAK_DIR);
            if (googleBreakPath.exists())
            {
                File[] dmp = googleBreakPath.listFiles();
                for (int i = 0; i < dmp.length; i++)
                {
                    String name = dmp[i].getName();
                    if ((name.endsWith(".zip") == false) && (name.endsWith(".log") == false)) {
                        includeFile(name, GOOGLEBREAK_DIR + "/" + name);
                    }
                }


                // Each fixed log under RESOURCE_PATH + ASSETS_PATH, such as cegui.log or
                // error.log, is added only if it exists, under its name without the extension as
                // label.
                File logfile = new File(RESOURCE_PATH+ASSETS_PATH+"/cegui.log");
                Log.e(TAG,"/cegui.log");
                if (logfile.exists())
                {
                    includeFile("cegui", RESOURCE_PATH + ASSETS_PATH + "/cegui.log");
                }
                File logfile1 = new File(RESOURCE_PATH+ASSETS_PATH+"/error.log");
                Log.e(TAG,"/error.log");
                if (logfile1.exists())
                {
                    includeFile("error", RESOURCE_PATH + ASSETS_PATH + "/error.log");
                }
                File logfile2 = new File(RESOURCE_PATH+ASSETS_PATH+"/game.log");
                if (logfile2.exists())
                {
                    includeFile("game", RESOURCE_PATH + ASSETS_PATH + "/game.log");
                }
                File logfile3 = new File(RESOURCE_PATH+ASSETS_PATH+"/gamedata.log");
                if (logfile3.exists())
                {
                    includeFile("gamedata", RESOURCE_PATH + ASSETS_PATH + "/gamedata.log");
                }

                File logfile4 = new File(RESOURCE_PATH+ASSETS_PATH+"/script.log");
                if (logfile4.exists())
                {
                    includeFile("script", RESOURCE_PATH + ASSETS_PATH + "/script.log");
                }

                // An IOException while writing is ignored, and crash.log is still registered
                // below.
                try {
                    writeCrashLog(GOOGLEBREAK_DIR + "/crash.log");
                } catch (IOException ioe) {
                }
                includeFile("crashlog", GOOGLEBREAK_DIR + "/crash.log");
            }
        }


        /**
         * Creates the map on first use; a second call with the same label replaces the earlier
         * path.
         */
        public void includeFile(String label, String file)
        {
            if (optionalFilesToSend == null) {
                optionalFilesToSend = new HashMap<String, String>();
            }
            optionalFilesToSend.put(label, file);
        }

        /**
         * Builds the whole report in memory and writes it as UTF-8 in one call; if the output file
         * can't be opened, the method returns without writing anything.
         */
        public void writeCrashLog(String filename) throws IOException {
            // All data that is considered "good" crash data goes in this log file.
            FileOutputStream fileStream = null;
            try {
                fileStream = new FileOutputStream(filename);
            } catch (FileNotFoundException ex) {
                return;
            }

            final String SINGLE_LINE_SEP = "\n";
            StringBuffer report = new StringBuffer();

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) getSystemService(
                    ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // Converts bytes to whole megabytes by integer division; for example 1,610,612,736
            // available bytes give 1536.
            long availableMegs = mi.availMem / 1048576L;
            // MemoryInfo.totalMem exists only from API 16, so older devices get this text instead
            // of a number.
            String totalMemMegs = "Only support SDK >= 16";
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            {
                totalMemMegs = String.valueOf(mi.totalMem / 1048576L);
            }

            PackageInfo pinfo = null;
            try {
                PackageManager manager = getPackageManager();
                pinfo = manager.getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG,"writeCrashLog : NameNotFoundException");
                e.printStackTrace();
            }



            Runtime runtime = Runtime.getRuntime();            // 取得實體
            // Heap the runtime has claimed minus its free part; for example 64 MB total with 16 MB
            // free reports 48.
            long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L; // 計算目前已被佔用的記憶體
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            report.append("--------- Device ---------" + "\n");
            report.append("Houdini:").append(m_Houdini).append(SINGLE_LINE_SEP);
            report.append("DeviceID:").append(m_DeviceID).append(SINGLE_LINE_SEP);
            report.append("Brand: ").append(android.os.Build.BRAND).append(SINGLE_LINE_SEP);
            report.append("Device: ").append(android.os.Build.DEVICE).append(SINGLE_LINE_SEP);
            report.append("Model: ").append(android.os.Build.MODEL).append(SINGLE_LINE_SEP);
            report.append(m_GLInfo).append(SINGLE_LINE_SEP);
            report.append("Total Memory(M): ").append(totalMemMegs).append(SINGLE_LINE_SEP);
            report.append("Avaliable Memory(M): ").append(availableMegs).append(SINGLE_LINE_SEP);
            report.append("Application Memory(M): ").append(usedMemInMB).append(SINGLE_LINE_SEP);
            report.append("Id: ").append(android.os.Build.ID).append(SINGLE_LINE_SEP);
            report.append("Product: ").append(android.os.Build.PRODUCT).append(SINGLE_LINE_SEP);
            report.append("SDK: ").append(android.os.Build.VERSION.SDK_INT).append(SINGLE_LINE_SEP);
            report.append("Release: ").append(android.os.Build.VERSION.RELEASE).append(SINGLE_LINE_SEP);
            report.append("Incremental: ").append(android.os.Build.VERSION.INCREMENTAL).append(SINGLE_LINE_SEP);

            // Skipped when the package lookup failed, so the report still holds the device and
            // call-stack sections.
            if (pinfo != null)
            {
                report.append("\n--------- APK Info ---------" + "\n");
                report.append("Name: ").append(pinfo.packageName).append(SINGLE_LINE_SEP);
                report.append("VersionCode: ").append(pinfo.versionCode).append(SINGLE_LINE_SEP);
                report.append("VersionName: ").append(pinfo.versionName).append(SINGLE_LINE_SEP);
                // firstInstallTime and lastUpdateTime are epoch milliseconds, shown through
                // dateFormat in the device's local time zone.
                Date FirstInstallTime = new Date(pinfo.firstInstallTime);
                report.append("FirstInstallTime: ").append(dateFormat.format(FirstInstallTime)).append(SINGLE_LINE_SEP);
                Date LastUpdateTime = new Date(pinfo.lastUpdateTime);
                report.append("LastUpdateTime: ").append(dateFormat.format(LastUpdateTime)).append(SINGLE_LINE_SEP);

            }


            report.append("-------------------------------" + "\n\n");
            report.append("callstack: ").append(SINGLE_LINE_SEP);
            report.append(m_CallStack).append(SINGLE_LINE_SEP);
            report.append("-------------------------------" + "\n\n");



            // Write all that junk to a file
            fileStream.write(report.toString().getBytes("UTF-8"));
            // Clean up
            fileStream.close();
        }

        /**
         * Copies the current logcat buffer with timestamps into filename. The -d flag makes logcat
         * print what it holds and exit, so the read loop ends when the stream does.
         */
        public void writeLogcat(String filename) throws IOException {

            String [] args = new String[]{"logcat", "-v", "time", "-d"};
            Process process = Runtime.getRuntime().exec(args);

            // Get the logcat stream
            InputStreamReader input = new InputStreamReader(process.getInputStream());


            FileOutputStream fileStream = null;
            try {
                // Get the dump file stream
                fileStream = new FileOutputStream(filename);
            } catch (FileNotFoundException ex) {
                return;
            }


            OutputStreamWriter output = new OutputStreamWriter(fileStream);
            BufferedReader br = new BufferedReader(input);
            BufferedWriter bw = new BufferedWriter(output);

            // Grab data, output data, in that order.
            try {

                String line = null;
                while (true) {
                    line = br.readLine();
                    if (line == null)
                        break;
                    // newLine is needed because readLine strips each line's terminator.
                    bw.write(line);
                    bw.newLine();
                }

            } catch (Exception e) {
                // Read errors are ignored; whatever was copied so far is kept.
            } finally {
                // and clean up
                bw.close();
                // Closing bw has already closed output and the file stream beneath it; the reader
                // side is closed next.
                output.close();
                br.close();
                input.close();
            }
        }
    }

}
