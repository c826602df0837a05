package com.brimelio.vendetta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.TextView;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * VOUpdater (Activity)
 * This class shows the TextProgressBar used in the startup download and handles
 * the logic required to perform the download.
 */

public class VOUpdater extends Activity 
{	
	public native void CloseWGAFUPD();
	public native void ReloadWGAFUPD();
	public native void InitUpdateClient2(String userdownloaddirectory);
    public native int EstablishUpdateClientUpdater();
	public native int EstablishUpdateClientGame();
    public native int EstablishUpdateClientGameGeneric(String userdownloaddirectory);
	public native void NetworkLoop();
	public native void ShutdownUpdateClient();
    public native int GetUpdaterABI();

    public static native void initializeAssetManager(AssetManager a);


    /**
     * Watchdog for downloads. Each run compares the byte count against the value from the previous
     * run; if nothing has changed the bar switches to indeterminate. The UI is changed only
     * through mHandler, because TimerTask runs on the timer thread.
     */
    private class StalledTimerTask extends TimerTask
    {
        public long oldbytesreadsofar;
        public long currentbytesreadsofar;

        public void run()
        {
            // The stalled state is not cleared here; the next progress update with a value of 0 or
            // more clears it.
            if (oldbytesreadsofar == currentbytesreadsofar)
            {
                // If the time ran out and we haven't read any bytes since last time,
                // show the 'stalled' progress bar.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progbar.setIndeterminate(true);
                        if (inVRMode == true)
                            setVRPercent(-1);
                    }
                });
            } else
            {
                // If the bytes read so far increased since last time,
                // we're still making progress. restart.
                oldbytesreadsofar = currentbytesreadsofar;
            }
        }
    }

    public static native void setVRDescription(String description);
    public static native void setVRDescription2(String description);
    public static native void setVRPercent(float percent);
    public static native long isNativeAppInterfaceFinished();
    public static native long nativeFinishAppInterface();

    private static AlertDialog failedHTTPdownloadD;
    /**
     * Shared by every instance and background task; when true, each progress and text change is
     * also sent to the native VR display.
     */
    static Boolean inVRMode = false;

	public static TextProgressBar progbar = null;
    public static TextView statline = null;
    public static CustomTextView statline2 = null;
	static String statlineText = "";

	private static AssetManager assetManager = null;

    private Handler mHandler = new Handler();

	public static Boolean cancel = false;

    private int num_files_to_download = 0;

    private static final Boolean debugPrint = true;
    private static Boolean isAppBundle = false;
    private static Boolean useDownloadVendettaOnlineCom = false;
    private static Timer connectionprogresstimer;

    private DownloadMediaFileTask dts;
    private ArrayList<String> dts_line;
    private static String baseDirName;
    private static String urlManifest;

    /**
     * getMemTotal
     * Get the device memory size.
     */
    public long getMemTotal()
    {
    	long mem = 0x40000; // Probably a pretty safe minimum.
    	LineNumberReader reader = null;
    	
    	try {
    		reader = new LineNumberReader(new FileReader("/proc/meminfo"));
			
			while (true)
			{
				String line = reader.readLine();
				
				if (line == null)
					break;
				
				// Worked example: "MemTotal:  3891234 kB" splits into "MemTotal", "3891234", "kB".
				String[] tokens = line.split("[ :]+", 3);
				
				if (tokens[0].equals("MemTotal"))
					mem = Long.parseLong(tokens[1]);
			}
		} catch (FileNotFoundException e) {
			// keep the default size
		} catch (IOException e) {
			// keep whatever size was read so far
		}
		finally
		{
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return mem;
    }

    /**
     * sendErrorLog
     * Logs an error and reports it through the WatchdogService.
     */
    public void sendErrorLog(final String username, final String errMsg)
    {
    	Log.e("VOUpdater", errMsg);

        class SendErrorLogAsyncTask extends AsyncTask<Void, Void, Void>
        {
            @Override
            protected Void doInBackground(Void... arg0)
            {
                if (debugPrint) Log.i("VOUpdater", "sendErrorLog::doInBackground: " + errMsg);
                try
                {
                    Log.e("VOUpdater", errMsg);
                    WatchdogService.sendLog(username, errMsg);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
            }

            @Override
            protected void onCancelled() {
            }
        }

        SendErrorLogAsyncTask task = new SendErrorLogAsyncTask();
        task.execute();
    }

    /**
     * getFilesDirectory
     * Returns the files directory.
     */
    public String getFilesDirectory()
    {
        return getFilesDir().getAbsolutePath();
    }
	
    /**
     * getExternalVOStorageDirectory
     * Returns the VOStorageDirectory.
     */
    public String getExternalVOStorageDirectory()
    {
        return VOUtils.getBaseDir(this).getAbsolutePath();
    }
		
    /**
     * getNativeLibraryDirectory
     * Returns the nativeLibraryDirectory.
     */
    public String getNativeLibraryDirectory()
    {
        // If the activity info cannot be looked up, or an Error is thrown, the path falls back to
        // the conventional /data/data/<package>/lib.
        String nldir = "";
        try
        {
            ComponentName cn = getIntent().getComponent();
            PackageManager pm = this.getPackageManager();

            ActivityInfo ai = pm.getActivityInfo(cn, 0);

            Log.i("VOUpdater", "getNativeLibraryDirectory1 ai.applicationInfo.nativeLibraryDir: " + ai.applicationInfo.nativeLibraryDir);
            nldir = ai.applicationInfo.nativeLibraryDir;
        } catch (PackageManager.NameNotFoundException e)
        {
            nldir = "/data/data/" + getPackageName() + "/lib";
            
            Log.i("VOUpdater", "getNativeLibraryDirectory2 returning: " + nldir);
        }
        catch (Error e)
        {
            nldir = "/data/data/" + getPackageName() + "/lib";

            Log.i("VOUpdater", "getNativeLibraryDirectory3 returning: " + nldir);
        }

        return nldir;
    }

    /**
     * getExtensions
     * Returns the available OpenGL ES extensions.
     */
    public String getExtensions()
    {
        // Needs a current GL context on the calling thread; without one the result may be null.
        return GLES20.glGetString(GLES20.GL_EXTENSIONS);
    }

    private String GetCurrentUpdaterABI()
    {
        // If the native library is missing, the default code 0x01 is kept, and it maps to "etc1"
        // like every other unknown code.
        int c = 0x01;

        try
        {
            c = GetUpdaterABI();
        } catch(UnsatisfiedLinkError e)
        {
            // native library unavailable; fall back to the default ABI
        }

        if (c == 0x03)
        {
            return "mips";
        }
        else if (c == 0x02)
        {
            return "x86";
        } else if (c == 0x04)
        {
            return "x64";
        } else if (c == 0x05)
        {
            return "arm64";
        } else
        {
            return "etc1";
        }
    }

    /**
     * getAssetManager
     * Returns the AssetManager.
     */
    public AssetManager getAssetManager()
    {
    	return assetManager;
    }

    /**
     * getFullExpansionFileName
     * Returns the name of the expansion file.
     */
    public String getFullExpansionFileName(boolean mainf, int fvc)
    {
        // App bundle installs always use the fixed name "media.rlb", whatever the arguments are.
        if (isAppBundle == true) {
            String s = "media.rlb";

            Log.d("VOUpdater", "getFullExpansionFileName returning '" + s + "'");

            return s;
        }

        String t = VODownloaderActivity.getFullExpansionFileNameAndPath(mainf, fvc, this);

        // Callers always get a non-null string; an empty string means no expansion file was found.
        if (t == null)
            t = "";

        return t;
    }	

    /**
     * Resolves both paths canonically so "..", "." and symlinks cannot move a manifest entry
     * outside baseDirName. An entry is accepted only if some ancestor of the target equals the
     * base; the base itself, or an entry that resolves to it, has no such ancestor and is
     * rejected. Any IOException also rejects.
     */
    private static boolean isInsideBaseDir(String name)
    {
        try
        {
            File base = new File(baseDirName + "/").getCanonicalFile();
            File target = new File(baseDirName + "/" + name).getCanonicalFile();

            for (File f = target.getParentFile(); f != null; f = f.getParentFile())
            {
                if (f.equals(base))
                    return true;
            }
        } catch (IOException e)
        {
            // fall through and reject the entry
        }

        return false;
    }

    /**
     * DownloadMediaFileTask
     * This class handles the recursive downloading of the items found in the manifest file.
     */
    private class DownloadMediaFileTask extends AsyncTask<String, Integer, Boolean>
    {
        public Boolean checkOnly = false;

    	 protected Boolean doInBackground(String...passes)
    	 {
             if (debugPrint) Log.i("VOUpdater", "DownloadMediaFileTask::doInBackground");

    		 for(int i=0; i<passes.length; i++)
    		 {
    			 // Each pass is "relativePath|url"; the limit of 2 keeps any further '|' inside
    			 // the URL. A line without '|' is ignored.
    			 String [] s = passes[i].split("\\|", 2);

                 Log.i("VOUpdater", "DT dIB: " + passes[i]);

    			 if (s.length == 2)
    			 {
                     // Only http and https URLs are downloaded; any other scheme ends processing
                     // of the remaining passes, which still counts as success.
                     if (s[1].startsWith("http://") == false && s[1].startsWith("https://") == false)
                         break;

                     // Entries that resolve outside the base directory stop the whole pass instead
                     // of being skipped; the loop breaks, and since success is never set the
                     // method still returns true.
                     if (isInsideBaseDir(s[0]) == false)
                         break;

                     Boolean success = false;

                     // Once the fallback host has been chosen, earlier in this task or in a
                     // previous one, every new URL is rewritten before its first attempt. Both the
                     // http and https forms of the prefix are replaced.
                     if (useDownloadVendettaOnlineCom == true)
                     {
                         s[1] = s[1].replace("http://download.nvidia.com/tegrazone/payload/vendettaonline",
                                 "https://download.mirror-host.example");

                         s[1] = s[1].replace("https://download.nvidia.com/tegrazone/payload/vendettaonline",
                                 "https://download.mirror-host.example");
                     }

                     Log.i("VOUpdater", "DT dIB: fields[0]:" + s[0]);
                     Log.i("VOUpdater", "DT dIB: fields[1]:" + s[1]);

                     if (checkOnly == true)
                     {
                         success = checkFile(s[1]) == true;
                     } else
                     {
                         boolean cancelFailures = false;
                         int failurecount = 0;
                         long totalbytesdownloaded = 0;

                         // Downloads retry until downloadFile returns -1 (done) or -2 (device
                         // full), or five attempts in a row each bring fewer than 16384 bytes. An
                         // attempt that brings 16384 bytes or more resets the count, so a slow but
                         // moving transfer can retry indefinitely.
                         while (success == false && cancelFailures == false && failurecount < 5)
                         {
                             long bytesdownloaded = downloadFile(
                                     s[1], baseDirName + "/" + s[0], this);

                             if (bytesdownloaded == -1)
                             {
                                 success = true;
                             } else if (bytesdownloaded == -2)
                             {
                                 cancelFailures = true;
                             } else if (bytesdownloaded < 16384)
                             {
                                 totalbytesdownloaded += bytesdownloaded;
                                 Log.v("VOUpdater", "failurecount incremented to " + failurecount + ": bytesdownloaded = " + bytesdownloaded);
                                 failurecount++;
                             } else
                             {
                                 totalbytesdownloaded += bytesdownloaded;
                                 Log.v("VOUpdater", "download failed but some bytes (" + bytesdownloaded + ") were downloaded, resetting failure count and trying again.");
                                 failurecount = 0;
                             }

                             //  If we've failed 5 or more times, switch to the fallback download host and retry.
                             if (failurecount >= 5 && cancelFailures == false && useDownloadVendettaOnlineCom == false)
                             {
                                 s[1] = s[1].replace("http://download.nvidia.com/tegrazone/payload/vendettaonline",
                                         "https://download.mirror-host.example");

                                 s[1] = s[1].replace("https://download.nvidia.com/tegrazone/payload/vendettaonline",
                                         "https://download.mirror-host.example");

                                 useDownloadVendettaOnlineCom = true;
                                 failurecount = 0;
                             }
                         }

                         if (success == false)
                         {
                             if (cancelFailures == true)
                             {
                                 sendErrorLog("httperror", "Error/12 Failure in download. device is full. totalbytesdownloaded = "
                                         + totalbytesdownloaded);

                                 // The stall timer is stopped and the bar forced to 100% so the
                                 // stalled indicator does not appear over the error dialog.
                                 if (connectionprogresstimer != null) {
                                     connectionprogresstimer.cancel();
                                     connectionprogresstimer.purge();
                                     connectionprogresstimer = null;

                                     mHandler.post(new Runnable() {
                                         @Override
                                         public void run() {
                                             progbar.setProgress(100);
                                             if (inVRMode == true)
                                                 setVRPercent(1.0f);
                                         }
                                     });
                                 }

                                 // If the device is full, we can't download the assets. make an error message and get out.
                                 runOnUiThread(new Runnable() {
                                     public void run() {
                                         try {
                                             // The dialog is shown only while the activity is
                                             // still running, because showing one on a finishing
                                             // activity can throw; any exception is logged and
                                             // ignored.
                                             if (isFinishing() == false) {
                                                 statlineText = "Not enough free space to download assets!";
                                                 statline.setText(statlineText);
                                                 if (inVRMode == true)
                                                     setVRDescription(statlineText);
                                                 Log.i("VOUpdater", "Showing makeFreeSpace3Dialog");

                                                 if (inVRMode == true)
                                                     NotifyError("Not enough free space to update.");
                                                 else
                                                     makeFreeSpace3Dialog().show();
                                             }
                                         } catch (final Exception e)
                                         {
                                             Log.e("VOUpdater", "Exception: " + e);
                                         }
                                     }
                                 });
                             } else
                             {
                                 sendErrorLog("httperror", "Error/11 Failure in download. too many retries. totalbytesdownloaded = "
                                         + totalbytesdownloaded);

                                 if (connectionprogresstimer != null) {
                                     connectionprogresstimer.cancel();
                                     connectionprogresstimer.purge();
                                     connectionprogresstimer = null;

                                     mHandler.post(new Runnable() {
                                         @Override
                                         public void run() {
                                             progbar.setProgress(100);
                                             if (inVRMode == true)
                                                 setVRPercent(1.0f);
                                         }
                                     });
                                 }

                                 // Something horrible happened, we can't download the assets. make an error message and get out.
                                 runOnUiThread(new Runnable() {
                                     public void run() {
                                         try {
                                             if (isFinishing() == false) {
                                                 Log.i("VOUpdater", "Showing failedHTTPdownloadD");
                                                 if (inVRMode == true)
                                                     NotifyError("Failed download.");
                                                 else
                                                     failedHTTPdownloadD.show();
                                             }
                                         } catch (final Exception e) {
                                             Log.e("VOUpdater", "Exception: " + e);
                                         }
                                     }
                                 });
                             }
                         }
                     }

                     // A failed entry ends this task with false; onPostExecute then stops the
                     // chain and goes to its finishing branch.
                     if (success == false)
                         return success;
                 }
             }
    		 
    		 return true;
    	 }

    	 public void pubProg(Integer progress) 
    	 {
    		 publishProgress(progress);
    	 }

         @Override
    	 protected void onProgressUpdate(Integer... progress)
    	 {
    		 // Only the newest value in a batched update is used. A negative value means the total
    		 // size is unknown and shows an indeterminate bar; values 0–100 are mapped to 0.0–1.0
    		 // for VR.
    		 int i = progress.length-1;

             if (progress[i] >= 0) {
                 progbar.setIndeterminate(false);
                 progbar.setProgress(progress[i]);
                 if (inVRMode == true)
                     setVRPercent(progress[i].intValue()/100.0f);
             } else {
                 progbar.setIndeterminate(true);
                 if (inVRMode == true)
                     setVRPercent(-1);
             }
    	 }

    	 protected void onPostExecute(Boolean result) 
    	 {
             try {
                 progbar.setIndeterminate(false);
                 progbar.setProgress(100);
                 if (inVRMode == true)
                     setVRPercent(1.0f);
                 statline2.SetText("");
                 if (inVRMode == true)
                     setVRDescription2("");

                 // Each task handles one manifest line, and onPostExecute starts the next one. The
                 // chain stops when the list is empty, or when a check-only run finds a failure,
                 // so one stale file is enough to report a check as failed.
                 if (dts_line.isEmpty() == false && !(checkOnly == true && result == false)) {
                     String line = dts_line.remove(0);

                     if (checkOnly == true) {
                         statlineText = "Checking for new assets...";
                     } else if (result == true) {
                         // Worked example: with num_files_to_download = 10 and 7 lines left after
                         // the remove, the bar text reads "(3/10)".
                         statlineText = "Downloading assets ("
                                 + (num_files_to_download - dts_line.size()) + "/" + num_files_to_download + ")...";
                     }

                     // After a failed download the next line has already been removed but no task
                     // is started, so the chain stops without reaching the finishing branch.
                     if (result == true) {
                         statline.setText("Negotiating connection...");

                         if (inVRMode == true)
                             setVRDescription(statlineText);

                         Log.i("VOUpdater", "Negotiating connection...");

                         if (debugPrint) Log.i("VOUpdater", "  " + line);

                         dts = new DownloadMediaFileTask();
                         dts.checkOnly = checkOnly;
                         dts.execute(line);
                     }
                 } else {
                     if (debugPrint) Log.i("VOUpdater", "DownloadMediaFileTask is done. deleting manifest file.");

                     dts = null;
                     // file is done downloading. delete it..
                     (new File(baseDirName + "/manifest")).delete();

                     if (checkOnly == true) {
                         OnManifestChecked(result);
                     } else {
                         updateGivenSDCard(false);
                     }
                 }
             } catch(final Exception e)
             {
                 // something went horribly wrong, delete the manifest.
                 (new File(baseDirName + "/manifest")).delete();
             }
    	 }
    }

    /**
     * DownloadFileListTask
     * This class downloads the manifest file.
     */
	private class DownloadFileListTask extends AsyncTask<Void, Integer, Boolean>
	{			
		protected Boolean doInBackground(Void...passes)
		{
            if (debugPrint) Log.i("VOUpdater", "DownloadFileListTask::doInBackground");

            long curtime = System.currentTimeMillis();
            // The current time is appended to the manifest URL so that every request differs and a
            // cached copy is not served. Only -1 from downloadFile counts as success.
            return downloadFile(urlManifest + curtime, baseDirName + "/manifest") == -1;
		}
		
   	 	public void pubProg(Integer progress) 
   	 	{
   	 		 publishProgress(progress);
   	 	}
	     
	    @Override
		protected void onProgressUpdate(Integer... progress)
		{
		    int i = progress.length-1;

            if (progress[i] >= 0) {
                progbar.setIndeterminate(false);
                progbar.setProgress(progress[i]);
                if (inVRMode == true)
                    setVRPercent(progress[i].intValue()/100.0f);
            } else {
                progbar.setIndeterminate(true);
                if (inVRMode == true)
                    setVRPercent(-1);
            }
		}

        protected void onPostExecute(Boolean result)
        {
            progbar.setIndeterminate(false);
            progbar.setProgress(100);
            if (inVRMode == true)
                setVRPercent(1.0f);
            statline2.SetText("");
            if (inVRMode == true)
                setVRDescription2("");

            // The media pass starts even if the manifest download failed.
            downloadMediaGivenFileList(false);
        }
	}
  }
