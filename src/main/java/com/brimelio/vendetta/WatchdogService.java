/*
 * Builds a crash report and uploads it over HTTP POST each time the service is created. onCreate
 * stores the app's base directory in a static field, then sendBugReport reads the username from
 * config.ini and joins several files from that directory with device details. It deletes
 * crash2.log and logcat2.log, then runs logcat in an AsyncTask. Whichever comes first, the task
 * finishing or a 5-second timer, calls sendLog, which posts the text on its own thread. The
 * service then stops itself while those background threads carry on.
 */
package com.brimelio.vendetta;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.ini4j.Ini;
import org.ini4j.Profile;

public class WatchdogService extends Service {
    private static final int NOTIFICATION_ID = 2;
    private static final String TAG = "WatchdogService";
    private Boolean watchdogFed = false;
    /**
     * Only cleared in onDestroy; sendBugReport uses its own local Timer of the same name.
     */
    private Timer timer = null;
    /**
     * Default upload root; sendLog_async lets the system property game.bugURL replace it, and
     * appends "postbug" directly, so any override must end with a slash.
     */
    public static final String baseURL = "https://www.game-server.example/x/";
    /**
     * Static and set in onCreate; until then it is null and every path built from it starts with
     * "null/".
     */
    private static String baseDir;
    private static final Boolean doLogging = false;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Gives clients bound in the same process direct access to this service instance.
     */
    public class LocalBinder extends Binder {
        WatchdogService getService() {
            return WatchdogService.this;
        }
    }

    public void FeedWatchdog()
    {
        if (doLogging) Log.i(TAG, "Watchdog fed.");
        watchdogFed = true;
    }

    /**
     * Prefixes the file's contents with a starred header naming it, so the files stay separable
     * once concatenated into one report.
     */
    private static String AddFile(String fn)
    {
        return "\n************** " + fn + " **************\n" + VOUtils.ReadFileAsString(baseDir + "/" + fn);
    }

    /**
     * Falls back to 0 when the package lookup throws, so the report still carries a version line.
     */
    private int currentAPKVersion()
    {
        PackageManager pm = getPackageManager();

        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            return pi.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {}

        return 0;
    }

    /**
     * Uses the fixed NOTIFICATION_ID, so a repeat call replaces the earlier notification instead
     * of stacking; tapping it opens VOUpdater and dismisses it.
     */
    private void notifyUser()
    {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent();
        intent.setClassName(this.getPackageName(), "com.brimelio.vendetta.VOUpdater");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        long when = System.currentTimeMillis();
        Notification notification = new Notification.Builder(this)
            .setContentTitle("Vendetta Online stopped responding")
            .setContentText("and will run in compatibility mode.")
            .setTicker("Vendetta Online stopped responding")
            .setSmallIcon(R.drawable.icon)
            .setWhen(when)
            .setContentIntent(pendingIntent)
            .build();
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Moves the blocking upload off the caller's thread; callers include onPostExecute on the main
     * thread, where Android forbids network access.
     */
    public static void sendLog(final String username, final String dataStr)
    {
    	new Thread(new Runnable() {
    		public void run() {
    			sendLog_async(username, dataStr);
    		}
    	}).start();
    }

    /**
     * Blocking upload. It appends device details to dataStr, posts the result, and logs the status
     * and body; every exception is logged and swallowed, and the connection is closed in finally.
     */
    public static void sendLog_async(String username, String dataStr)
    {
        HttpURLConnection urlConnection = null;
        try
        {
            // Encoding keeps characters such as spaces or & in the name from breaking the query
            // string.
            String encodedUN = URLEncoder.encode(username, "UTF-8");
            URL url = new URL(System.getProperty("game.bugURL", baseURL) + "postbug?username=" + encodedUN + "&platform=Android");
            String crashLog = dataStr + "\n************** Device Info **************\n";
            crashLog += "\nandroid.os.Build.PRODUCT = " + android.os.Build.PRODUCT;
            crashLog += "\nandroid.os.Build.BRAND = " + android.os.Build.BRAND;
            crashLog += "\nandroid.os.Build.MANUFACTURER = " + android.os.Build.MANUFACTURER;
            crashLog += "\nandroid.os.Build.MODEL = " + android.os.Build.MODEL;
            crashLog += "\nandroid.os.Build.VERSION.RELEASE = " + android.os.Build.VERSION.RELEASE;
            crashLog += "\nandroid.os.Build.VERSION.SDK_INT = " + android.os.Build.VERSION.SDK_INT;
            crashLog += "\n";

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            byte[] body = crashLog.getBytes(StandardCharsets.UTF_8);
            // The length must be counted in UTF-8 bytes, not characters; for example "é" is one
            // character but two bytes, and a character count would cut the body short.
            urlConnection.setFixedLengthStreamingMode(body.length);
            OutputStream out = urlConnection.getOutputStream();
            out.write(body);
            out.flush();
            out.close();
            int responseCode = urlConnection.getResponseCode();
            Log.i(TAG, "post response: " + responseCode);
            // On an error status HttpURLConnection throws here, so the body is not read and the
            // catch below logs the exception.
            BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuffer total = new StringBuffer();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line + "\n");
            }
            r.close();
            Log.i(TAG, "post response: " + total.toString());
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }
        finally
        {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Runs on the calling thread up to starting the logcat task and scheduling the timer, then
     * returns; the upload happens later on other threads.
     */
    public static void sendBugReport(int apk_version)
    {
        String UserName = "";

        // If config.ini is missing or has no Vendetta section or Username key, the report is still
        // sent with an empty username.
        try (FileReader reader = new FileReader(new File(baseDir + "/config.ini")))
        {
            Ini ini = new Ini(reader);
            Profile.Section vendetta = ini.get("Vendetta");
            if (vendetta != null)
            {
                String tempUN = vendetta.get("Username");
                if (tempUN != null) UserName = tempUN;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }

        try
        {
            // Gathers the main log first, then device details, then the rest of the files, in a
            // fixed order.
            String data = AddFile("vendetta.lfv");
            data += "\n************** Device Info **************\n";
            data += "apk version = " + apk_version;
            data += "\nandroid.os.Build.PRODUCT = " + android.os.Build.PRODUCT;
            data += "\nandroid.os.Build.MANUFACTURER = " + android.os.Build.MANUFACTURER;
            data += "\nandroid.os.Build.MODEL = " + android.os.Build.MODEL;
            data += "\nandroid.os.Build.VERSION.RELEASE = " + android.os.Build.VERSION.RELEASE;
            data += "\nandroid.os.Build.VERSION.SDK_INT = " + android.os.Build.VERSION.SDK_INT;
            data += "\n";
	        data += AddFile("crash2.log");
            data += AddFile("logcat2.log");
            data += AddFile("openglESinfo.log");
            data += AddFile("audio.log");
            data += AddFile("config.ini");
            data += AddFile("wgaf.cfg");
            data += AddFile("errors.log");
            data += AddFile("openglESerr.log");

            //only report these once.
            try {
                // These two files are deleted right after being read, so the next report will not
                // send them again.
                File f = new File(baseDir + "/crash2.log");
                if (f.exists()) f.delete();
                File logcat = new File(baseDir + "/logcat2.log");
                if (logcat.exists()) logcat.delete();
            }
            catch (Exception e)
            {}

            // Guards the logcat run; if logcat has not finished within 5 seconds, the report is
            // sent without it.
            final Timer timer = new Timer();

            // Final copies are needed so the anonymous task and timer classes can capture them.
            final String DataStr = data;
            final String UserNameCopy = UserName;

            final AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
                // Kept as a field so onCancelled can kill the logcat child process.
                Process process;
                String log;
                protected Void doInBackground(Void... params) {
                    try {
                        Log.v(TAG, "Starting logcat");
                        ArrayList<String> cmd = new ArrayList<String>();
                        cmd.add("logcat");
                        // The -d flag makes logcat dump its buffer and exit instead of streaming,
                        // so the read below can finish; "*:S" silences every tag not listed.
                        cmd.add("-d");
                        cmd.add("VONativeActivity");
                        cmd.add("VendettaOnline");
                        cmd.add("VOthread");
                        cmd.add("VOUpdater");
                        cmd.add("VODispatcher");
                        cmd.add("vendetta");
                        cmd.add("vendetta-native-activity");
                        cmd.add("native-activity");
                        cmd.add("raw-native-activity");
                        cmd.add("gkgles");
                        cmd.add("DEBUG");
                        cmd.add("System.err");
                        cmd.add("CrashAnrDetector");
                        cmd.add("VOLVLDownloader");
                        cmd.add("*:S");
                        cmd.add("-v");
                        cmd.add("threadtime");

                        process = Runtime.getRuntime().exec(cmd.toArray(new String[cmd.size()]));
                        // If exec or the read throws, log stays null and the report later ends
                        // with the text "null".
                        log = VOUtils.readAllOf(process.getInputStream());
                        Log.v(TAG, "Finished logcat");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onCancelled() {
                    // process is still null if cancel arrives before exec returns or if exec
                    // threw; there is nothing to stop then.
                    if (process != null) process.destroy();
                    Log.v(TAG, "logcat cancelled");
                }

                @Override
                protected void onPostExecute(Void v) {
                    // Stops the timeout task so it cannot send a second report.
                    timer.cancel();
                    timer.purge();
                    Log.v(TAG, "logcat done");
                    sendLog(UserNameCopy, DataStr + log);
                    Log.v(TAG, "bugreport sent.");
                }
            }.execute();

            // Runs on the timer's own thread 5000 ms after scheduling.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.v(TAG, "logcat timeout timer started.");
                    // The status only becomes FINISHED after onPostExecute has run and cancelled
                    // this timer, so reaching this point means that path has not sent anything.
                    if (t.getStatus() == AsyncTask.Status.FINISHED) {
                        return;
                    }
                    Log.v(TAG, "logcat didn't finish in time.");
                    // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so
                    // only this branch sends the report; interrupting and destroying the process
                    // stops a hung logcat.
                    t.cancel(true /* mayInterruptIfRunning */);
                    sendLog(UserNameCopy, DataStr + "\nlogcat didn't finish in time.");
                }
            }, 5000);


        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (doLogging) Log.i(TAG, "Received start id " + startId + ": " + intent);
		FeedWatchdog();
        // If the system kills the service, it is not restarted, so no report is sent again until
        // the service is started again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate()
    {
        if (doLogging) Log.i(TAG, "onCreate");
        // Must come before sendBugReport, which builds every file path from baseDir.
        baseDir = VOUtils.getBaseDir(getApplicationContext()).getAbsolutePath();
        sendBugReport(currentAPKVersion());
        // Stops the service right away; the upload continues on the AsyncTask, timer and upload
        // threads, which do not depend on the service staying alive.
        stopSelf();
    }

    @Override
    public void onDestroy()
    {
        if (doLogging) Log.i(TAG, "onDestroy");
        // Clears the timer field so that a second onDestroy call does nothing.
        if (timer != null) {
			timer.cancel();
			timer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
	    return mBinder;
    }
}
