package com.brimelio.vendetta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.net.URLEncoder;
import java.util.Arrays;

public class VOUpdater extends Activity
{    
    static String statlineText;
    static final private Boolean debugPrint = true;
    
    public static TextView statline;
    public static Boolean cancel;
    private static String baseDirName;
    static Boolean inVRMode;
    private static String buttonPositivePrefixText;
    private static String buttonNegativePrefixText;
    private static PowerManager.WakeLock wl;
    private static WifiManager.WifiLock wfl;
    private Boolean _dontSleep;
    
    // VOUpdater can be run on big screen devices. Must use the appropriate 
    // AlertDialogBuilder for them, and present presentable dialogs.
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static int oemid;
    private static Boolean isConsole;

    /**
     * Takes the wake and wifi locks off the UI thread. Any lock that is null is skipped.
     */
    private class dontSleepTask extends AsyncTask<Void, Integer, Boolean>
    { 
        protected Boolean doInBackground(Void... voids) 
        {
            // When allowSleep has run before this task starts, the locks are never taken.
            if (!_dontSleep)
                return true;
            if (_dontSleep && wl != null)
                wl.acquire();
            if (_dontSleep && wfl != null)
                wfl.acquire();
            return true; 
        }
        
        protected void onProgressUpdate(Integer... progress) {}
        protected void onPostExecute(Boolean result) {}
    }

    private void dontSleep()
    {
        _dontSleep = true;
        new dontSleepTask().execute();
    }

    /**
     * Clears the flag before releasing, so a dontSleepTask that has not run yet takes no locks.
     */
    private void allowSleep()
    {
        _dontSleep = false;
        if (wl != null)
            wl.release();
        if (wfl != null)
            wfl.release();
    }

    private long num_bytes_to_download;
    private static Boolean isAppBundle;
    private static StatFs statfs;
    
    private Boolean enoughSpace(long minBytesFreeNeeded)
    {
        // The StatFs is built once and cached in a static, so later calls reuse the counts read
        // when it was made rather than fresh ones.
        if (statfs == null)
        {
            String externalstoragedirname = VOUtils.getBaseDir(this).getAbsolutePath();
            String externalstoragestate = Environment.getExternalStorageState();
            Log.v("VOUpdater", "externalstoragedirname = " + externalstoragedirname);
            Log.v("VOUpdater", "externalstoragestate = " + externalstoragestate);

            try {
                statfs = new StatFs(externalstoragedirname);
            } catch (IllegalArgumentException e) {
                if (mFirebaseAnalytics != null) {
                    mFirebaseAnalytics.logEvent("updater_error_no_storage", null);
                }
                Log.e("VOUpdater", "IllegalArgumentException while trying to get external storage directory: " + externalstoragedirname);
                // If StatFs cannot be built, statfs stays null and this reports the failure, logs
                // the analytics event and answers false; the next call tries again.
                horribleError("A fatal error has occurred. Unable to find external storage. (FS1)", "IllegalArgumentException while trying to get external storage directory: " + externalstoragedirname);
                return false;
            }
        }
        Log.i("VOUpdater", "free blocks:" + statfs.getAvailableBlocks());
        Log.i("VOUpdater", "block size:" + statfs.getBlockSize());
        Log.i("VOUpdater", "500 megs size:" + 500000000 / statfs.getBlockSize());
        // Compares in whole blocks: the byte need is divided by the block size, rounding down.
        // Example: 500000000 bytes with 4096-byte blocks needs 122070 free blocks, so up to one
        // block short still passes.
        return (statfs.getAvailableBlocks() >= minBytesFreeNeeded / statfs.getBlockSize());
    }

    private android.app.AlertDialog.Builder makeAlertDialogBuilder()
    {
        android.app.AlertDialog.Builder result;
        if (isConsole && Build.VERSION.SDK_INT >= 12)
            result = new android.app.AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_DARK); // HOLO
        else
            result = new android.app.AlertDialog.Builder(this);
        return result;
    }

    private AlertDialog makeFreeSpaceDialog() {
        String diskspace = VOUtils.getBaseDir(this).getAbsolutePath();
        // Called only to fill the cached statfs for the figures below; its result is ignored.
        enoughSpace((long)500000000);
        // A null statfs shows 0 blocks and a block size of 1, so the division in the message below
        // never divides by zero.
        int blocksFound = (statfs == null) ? 0 : statfs.getAvailableBlocks();
        int blockSize = (statfs == null) ? 1 : statfs.getBlockSize();
        android.app.AlertDialog.Builder adbld = makeAlertDialogBuilder();
        adbld.setMessage("Vendetta Online requires 500 Megabytes free in the storage area where the game is installed. See Android's 'Storage' display, under 'Settings' for a display of available 'internal storage'.\n"
        				+ diskspace
        				+ "\n" + "Available blocks: " + blocksFound
        				+ "\n" + "Block size: " + blockSize
        				+ "\n" + "Blocks needed: " + (500000000 / blockSize))
        .setCancelable(false)
        .setOnKeyListener(new DialogInterface.OnKeyListener() {
        		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        			if (debugPrint) Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
        			// Returning false leaves the key unhandled, so the dialog's own buttons and
        			// the back key behave as usual.
        			return false;	// Be sure to return false, so that the other buttons will still get their chance.
        		}
        	}) 
        .setPositiveButton(buttonPositivePrefixText + "Install anyways!", new DialogInterface.OnClickListener() {
        		public void onClick(final DialogInterface dialog, final int id) {
        			// Runs the next startup step even though the 500 MB check failed.
        			onCreatePart2a(); // Proceed despite the low storage.
        		} 
        	})
        .setNegativeButton(buttonNegativePrefixText +"Cancel", new DialogInterface.OnClickListener() {
        		public void onClick(final DialogInterface dialog, final int id) {
        			// Cancel ends the whole process instead of just closing the dialog.
        			cancel = true;
        			//force process termination.
        			System.exit(0);
        		}
        	});

        return adbld.create();
    }

    private AlertDialog makeFreeSpace2Dialog(long minSpaceNeeded)
    {
        VOUtils.getBaseDir(this).getAbsolutePath();

        android.app.AlertDialog.Builder adbld = makeAlertDialogBuilder();
        // Shown in whole megabytes, rounded down. Example: 157286400 bytes shows as 150.
        adbld.setMessage("Vendetta Online requires an additional " + (minSpaceNeeded / 1048576) + " Megabytes free in the storage area where the game is installed.")
        .setCancelable(false)
        .setOnKeyListener(new DialogInterface.OnKeyListener() {
        		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        			if (debugPrint) Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
        			return false;
        		}
        	}) 
        .setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
        		public void onClick(final DialogInterface dialog, final int id) {
        			// OK loops back to the download offer, so the user can free space and choose
        			// Download again.
        			makeNewAssetsAvailableDialog().show();
        		} 
        	});

        return adbld.create();
    }
    
    private AlertDialog makeFreeSpace3Dialog()
    {
        VOUtils.getBaseDir(this).getAbsolutePath();
        // Uses whatever statfs was cached before; this dialog does not refresh it.
        int blocksFound = (statfs == null) ? 0 : statfs.getAvailableBlocks();
        int blockSize = (statfs == null) ? 1 : statfs.getBlockSize();

        android.app.AlertDialog.Builder adbld = makeAlertDialogBuilder();
        adbld.setMessage("Vendetta Online ran out of storage space while downloading. Please free up some space and try again."
                + "\n" + "Available blocks: " + blocksFound
                + "\n" + "Block size: " + blockSize
                + "\n" + "Blocks needed: " + (500000000 / blockSize))
        .setCancelable(false)
        .setOnKeyListener(new DialogInterface.OnKeyListener() {
        	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        		if (debugPrint) Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
        		return false;
        	}
        }) 
        .setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog,
        			final int id) {
        		makeNewAssetsAvailableDialog().show();
        	} 
        });

        return adbld.create();
    }

    private AlertDialog makeAvailableMemoryDialog()
    {
        android.app.AlertDialog.Builder adbld = makeAlertDialogBuilder();
        adbld.setMessage("Your device doesn't appear to have enough available RAM. Vendetta Online may experience instability as a result.")
        .setCancelable(false)
        .setOnKeyListener(new DialogInterface.OnKeyListener() {
        	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        		if (debugPrint) Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
        		return false;
        	}
        }) 
        .setPositiveButton(buttonPositivePrefixText + "Continue", new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog, final int id) {
        		onCreatePart2();
                } 
        	})
        .setNegativeButton(buttonNegativePrefixText + "Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(final DialogInterface dialog, final int id) {
	        	cancel = true;
	        	//force process termination.
	        	System.exit(0);
		}
        });

        return adbld.create();
    }

    private AlertDialog makeNewAssetsAvailableDialog()
    {
        android.app.AlertDialog.Builder adbld = makeAlertDialogBuilder();
        // Size in whole megabytes, rounded down, from num_bytes_to_download.
        adbld.setMessage("Improved graphics assets are available. Approximately " + (num_bytes_to_download / 1048576) + " Megabytes will need to be downloaded, at least this much free space will be required. It is recommended that your device be plugged in and connected to the internet via WiFi or ethernet.\n\nYou may either choose to Download the new graphics now, or Skip and keep playing with the older graphics for the moment.")
        .setCancelable(false) 
        .setOnKeyListener(new DialogInterface.OnKeyListener() {
        	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        		if (debugPrint) Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
        		return false;
        	}
        }) 
        .setPositiveButton(buttonPositivePrefixText + "Download Now", new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog, final int id) {
        		downloadNewMedia(num_bytes_to_download);
        	} 
        })
        .setNegativeButton(buttonNegativePrefixText + "Skip until Later", new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog, final int id) {
        		// Skip carries on with the current assets, passing false to updateGivenSDCard.
        		updateGivenSDCard(false);
        	}
        });

        return adbld.create();
    }

    private void downloadNewMedia(final long num_bytes)
    {
        // Checks free space against the full download size before any bytes are fetched.
        if (!enoughSpace(num_bytes))
        {
            statlineText = "Not enough free space to download improved assets!";
			statline.setText("Not enough free space to download improved assets!");
			// In VR mode the message also goes to the VR description, and the error is reported
			// through NotifyError in place of a dialog.
			if (inVRMode)
			{
				setVRDescription(statlineText);
			}
			Log.i("VOUpdater", "Showing makeFreeSpace2Dialog");
			if (inVRMode)
			{
				NotifyError("Not enough free storage.");
			}
			else
			{
				makeFreeSpace2Dialog(num_bytes).show();
			}
        }
        else
        {
            downloadMedia();
        }
    }

    private AlertDialog makeUnsupportedGPUDialog()
    {
        android.app.AlertDialog.Builder adbld = makeAlertDialogBuilder();
        adbld.setMessage("Your device doesn't appear to have the required minimum graphics capability. Vendetta Online may experience instability and low frame rate as a result.")
        .setCancelable(false)
        .setOnKeyListener(new DialogInterface.OnKeyListener() {
        	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        		if (debugPrint) Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
        		return false;
        	}
        }) 
        .setPositiveButton(buttonPositivePrefixText + "Continue", new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog,
        			final int id) {
                        // The warning is stored in the activity's preferences before startup goes
                        // on.
                        recordIntentionTo("warnedUnsupportedGPU");
        		onCreatePart3();
        	} 
        })
        .setNegativeButton(buttonNegativePrefixText + "Cancel", new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog,
        			final int id) {
        		cancel = true;
        		//force process termination.
        		System.exit(0);
        	}
        });

        return adbld.create();
    }
    
    private AlertDialog makePreviouslyCrashedDialog()
    {
    	android.app.AlertDialog.Builder adbld = makeAlertDialogBuilder();
        adbld.setMessage("Vendetta Online exited unexpectedly. Do you want to run in compatibility mode?")
        .setCancelable(false)
        .setOnKeyListener(new DialogInterface.OnKeyListener() {
        	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        		if (debugPrint) Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
        		return false;
        	}
        }) 
        .setPositiveButton(buttonPositivePrefixText + "Yes", new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog,
        			final int id) {
        		// Both answers write to the shared "VendettaOnline" file, not to this activity's
        		// own preferences.
        		SharedPreferences preferences = getSharedPreferences("VendettaOnline", 0);
        		SharedPreferences.Editor editor = preferences.edit();
        		// Yes sets both flags, "crashed" and "running".
        		editor.putBoolean("crashed", true);
        		editor.putBoolean("running", true);
        		editor.apply();
        	}
        })
        .setNegativeButton(buttonNegativePrefixText + "No", new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog,
        			final int id) {
        		SharedPreferences preferences = getSharedPreferences("VendettaOnline", 0);
        		SharedPreferences.Editor editor = preferences.edit();
        		// No removes both flags, so the next start acts as if there had been no crash.
        		editor.remove("crashed");
        		editor.remove("running");
        		editor.apply();
        	}
        });

        return adbld.create();
    }
    
    private AlertDialog makeConnectivityDialog()
    {
        android.app.AlertDialog.Builder adbld = makeAlertDialogBuilder();
        adbld.setMessage("Unable to connect to game-portal.example!")
        .setCancelable(false)
        .setOnKeyListener(new DialogInterface.OnKeyListener() {
        	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        		if (debugPrint) Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
             	return false;
        	}
        }) 
        .setPositiveButton(buttonPositivePrefixText + "Try again!", new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog,
        			final int id) {
        		// Try again runs onCreate once more and repeats the whole startup sequence.
        		onCreate();
        	} 
        })
        .setNegativeButton(buttonNegativePrefixText + "Cancel", new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog, final int id) {
        		quit();
        	}
        });

        return adbld.create();
    }
    
    private AlertDialog makeNoWifiWarningDialog()
    {
        android.app.AlertDialog.Builder adbld = makeAlertDialogBuilder();
        // When oemid is 24 there is no offer of the offline simulator; the only button is OK,
        // which quits.
        adbld.setMessage( oemid == 24 ? "An Internet connection is not detected. Please connect to the Internet to play." : "An Internet connection is not detected. Please connect to the Internet to play online. Do you want to enter the Offline Training Simulator?")
        .setCancelable(false)
        .setOnKeyListener(new DialogInterface.OnKeyListener() {
        	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        		if (debugPrint) Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
        		return false;
        	}
        });
        if (oemid == 24) {
        	adbld.setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
        							public void onClick(final DialogInterface dialog, int id) {quit();}});
        } else {
	        adbld.setPositiveButton(buttonPositivePrefixText + "Yes", new DialogInterface.OnClickListener() {
        		public void onClick(final DialogInterface dialog, final int id) {
	        		runDemoTutorialGame(false,true,false);
	        	} 
	        })
	        .setNegativeButton(buttonNegativePrefixText + "No", new DialogInterface.OnClickListener() {
	        	public void onClick(final DialogInterface dialog, final int id) {
	        		quit();
	        	}
	        });
		}
        return adbld.create();
    }

    private AlertDialog makeFailedActionDialog()
    {
        android.app.AlertDialog.Builder adbld = makeAlertDialogBuilder();
        adbld.setMessage("Unable to find application to view this content.")
        .setCancelable(false)
        .setOnKeyListener(new DialogInterface.OnKeyListener() {
        	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        		if (debugPrint) Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
        		return false;
        	}
        }) 
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog,
        			final int id) {
        		dialog.dismiss();
        	} 
        });

        return adbld.create();
    }
    
    public void openSignupPage()
    {
    	VOUID voUID = new VOUID();
    	// The signup link carries the device UID, URL-encoded so it fits in the query string.
    	String url = "https://www.game-portal.example/x/newacct?uid=" + URLEncoder.encode(voUID.sepulchre(voUID.makeUID(this))); 

        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");

        // Sets an explicit text/html type so a browser-type app picks up the VIEW intent.
        intent.setDataAndType(Uri.parse(url), "text/html");


        Log.d("VOUpdater", "starting activity " + intent);
        Log.d("VOUpdater", Arrays.toString(Thread.currentThread().getStackTrace()));

        startActivity(intent);
    }
    
    private int currentAPKVersion()
    {
    	PackageManager manager = this.getPackageManager();
    	try {
    	    PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
    	    return info.versionCode;
    	} catch (PackageManager.NameNotFoundException e) {
    	    // 0 means unknown, which keeps newAPKAvailable false unless the external APK reports a
    	    // higher version.
    	    return 0;
    	}
    }
    
    private int externalAPKVersion()
    {
    	PackageManager manager = this.getPackageManager();
    	if (manager == null) return 0;
		// Reads the version from the APK file in the base directory. A missing or unreadable file
		// gives null and so 0.
		PackageInfo info = manager.getPackageArchiveInfo(baseDirName + "/VendettaOnline-debug.apk", 0);
		if (info == null) return 0;
    	return info.versionCode;
    }
    
    private Boolean newAPKAvailable()
    {
    	// True only when the external APK's version is strictly higher than the installed one.
    	Boolean result = (externalAPKVersion() > currentAPKVersion());
    	return result;
    }
    /**
     * Sets a flag in this activity's private preferences, so after a restart checkForAPKFailure
     * can tell whether the step was attempted.
     */
    private void recordIntentionTo(String message)
    {
    	SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putBoolean(message, true);
    	editor.apply();
    }
    
    private void resetIntentionTo(String message)
    {
    	SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putBoolean(message, false);
    	editor.apply();
    }
    
    private boolean intendedTo(String message)
    {
    	SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
    	return preferences.getBoolean(message, false);
    }
    
    private int failures(String message)
    {
    	SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
    	return preferences.getInt(message + "_failures", 0);
    }
    
    /**
     * Failure counts are kept under the key plus "_failures"; a missing key counts as 0.
     */
    private int incrementFailureCounter(String message)
    {
    	SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	int result = failures(message) + 1;
    	editor.putInt(message + "_failures", result);
    	editor.apply();
    	return result;
    }
    
    private int resetFailureCounter(String message)
    {
    	SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putInt(message + "_failures", 0);
    	editor.apply();
    	return 0;
    }
    
    /**
     * Runs only when an intention was recorded. It counts a failure when the intended step did not
     * take effect: for "apk_install" a newer APK is still waiting, and for "apk_change_setting"
     * unknown sources is still off. Otherwise the counter goes back to 0.
     */
    private void checkForAPKFailure(String message)
    {
    	if (!intendedTo(message)) return;
    	// App bundle builds always reset the counter, since they skip the external APK path.
    	if (!isAppBundle && ((newAPKAvailable() && message.equals("apk_install")) || (!canInstallNonMarketApps() && message.equals("apk_change_setting"))))
    	{
    		incrementFailureCounter(message);
    	}
    	else resetFailureCounter(message);
    	
    	// The intention is cleared in every case, so each attempt is counted only once.
    	resetIntentionTo(message);
    }

    private boolean canInstallNonMarketApps()
    {
    	// Reads the old secure setting, with 0 (not allowed) when it is absent.
    	return Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
    }

}
