/*
 * Launcher screen that brings game data and native libraries up to date, then starts the game
 * activity. Outside VR, onCreate(Bundle) first renders a throwaway GL surface to capture the
 * driver strings. It then calls onCreate(), whose Part2 and Part3 steps check memory, space and
 * existing media before handing off to updateGivenSDCard. That step either fetches a manifest and
 * downloads its lines one DownloadMediaFileTask at a time, or calls updatedUpdater, whose
 * UpdateTask runs the native update client; updatedGame then picks a store prompt, a reinstall or
 * allowPlay. Progress, status text and play state live in statics shared by tasks, timers and
 * later activity instances.
 */
package com.brimelio.vendetta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.google.android.play.core.assetpacks.AssetLocation;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import org.ini4j.Ini;

// This is the Vendetta Online game launcher.
/**
 * Launcher and updater activity. The status text, progress, MOTD and play state live in static
 * fields, so they outlive a single activity instance and can be restored when it is recreated.
 *
 * Downloads update files over HTTP and drives the progress bar, status lines and VR display; UI
 * changes go through mHandler onto the thread that created it.
 *
 * VOUpdater (Activity)
 * This class shows the TextProgressBar used in the startup download and handles
 * the logic required to perform the download.
 */
@SuppressWarnings("deprecation")
public class VOUpdater extends Activity
{
	private static final String TAG = "VOUpdater";
	/**
	 * Compile-time switch for the verbose info logging; error and warning logs are written
	 * whatever its value.
	 */
	private static final Boolean debugPrint = true;
	/**
	 * True until allowPlay has stored isInstalled in this activity's preferences; onCreate() reads
	 * it to pick the first-install wording, and showAppDirDialog uses it to choose a direct
	 * download over the missing-folder prompt.
	 */
	public static Boolean firstInstall;
	/**
	 * The DownloadMediaFileTask for the manifest line in progress; each task's onPostExecute
	 * replaces it with a task for the next line, and it is set to null when the list ends or the
	 * manifest can't be read.
	 */
	private DownloadMediaFileTask dts;
	/**
	 * Manifest lines still waiting, in file order; downloadMediaGivenFileList fills it and
	 * DownloadMediaFileTask.onPostExecute takes lines from the front, one per task.
	 */
	private ArrayList<String> dts_line;
	/**
	 * Static so a recreated activity can put the last message back into the motd view on the stale
	 * path of onCreate().
	 */
	private static String motdText = "";
	private static File apk;
	private static long apkBefore;
	private static long apkAfter;

	/**
	 * Read from the oemid integer resource in onCreate(Bundle); the value 24 switches several
	 * dialogs to exit-only wording and marks the device as a console.
	 */
	private static int oemid;
	/**
	 * The status and error notifications use different ids, so both can be shown at once, while a
	 * new notification of either kind replaces the older one with the same id.
	 */
	private static final int NOTIFICATION_ID = 2;
	private static final int ERROR_NOTIFICATION_ID = 3;

	/**
	 * The layout root, which receives the background bitmap when buttons are shown and the
	 * overscan padding on TV devices.
	 */
	private static LinearLayout layout;
	/**
	 * Public and static so the tasks, timers and posted Runnables can drive it; onCreate() creates
	 * a detached bar when the layout has none, so later calls always have a target.
	 */
	public static TextProgressBar progbar;
	/**
	 * Running byte total for the manifest download, including bytes already on disk before a
	 * resume.
	 */
	private long num_bytes_downloaded;
	/**
	 * Size announced by the manifest's first line, or a fixed estimate; shown in megabytes by the
	 * new-assets dialog and checked by downloadNewMedia.
	 */
	private long num_bytes_to_download;
	/**
	 * Number of manifest entries counted before the first is taken, used for the "(k/n)" label in
	 * the status line.
	 */
	private int num_files_to_download;
	/**
	 * Shared by the fake-progress timers, which add 1 every 250 ms, and by real "prog" messages
	 * that overwrite it; the stale path of onCreate() restores the bar from it.
	 */
	static Integer progbarPercent=0;

	/**
	 * Static so onResume in a later instance can see whether the last game update task has
	 * FINISHED.
	 */
	private static UpdateTask ut;

	/** updater status */
	public static Boolean cancel = false;
	/**
	 * Static so a recreated activity restores the button state; onCreatePart3 also refuses to
	 * start a new update while it is true.
	 */
	private static Boolean playEnabled = false;

	/**
	 * The wake lock and Wi-Fi lock below are created in onCreate() and held between dontSleep and
	 * allowSleep, which brackets the update and download work.
	 */
	private static WifiManager wm;
	private static WifiManager.WifiLock wfl;
	private static PowerManager pm;
	private static PowerManager.WakeLock wl;
	/**
	 * Built on the first enoughSpace call and re-statted on later ones; makeFreeSpaceDialog and
	 * makeFreeSpace3Dialog read its counts for their messages.
	 */
	private static StatFs statfs;

	// Use direct download instead of Google Play's APK Expansion Packs or Amazon's Device Software Content Delivery.
	private static Boolean useDownloadVendettaOnlineCom = false;
	/**
	 * Set on the fresh path of onCreate(); DownloadFileListTask appends the current time in
	 * milliseconds to it for each fetch.
	 */
	private static String urlManifest;
	/**
	 * Absolute path from VOUtils.getBaseDir; every media, manifest, config.ini and drivers path in
	 * this class is built on it.
	 */
	private static String baseDirName;
	/**
	 * The app's private files directory, where driver libraries are copied before the game or the
	 * updater library is loaded.
	 */
	private static String dirData;

	/**
	 * Only picks between the two button layouts when showMOTDandButtons is true.
	 */
	private static Boolean SupportsTutorial = true;
	/**
	 * Set when the device reports the television feature; onCreate() then pads the layout by 4% on
	 * each side.
	 */
	private static Boolean OverscanCompensation=false;
	/**
	 * When false, prompts that need a user choice are skipped or replaced by the default action,
	 * and allowPlay launches the game directly.
	 */
	private static Boolean showMOTDandButtons=true;

	/**
	 * Read from the isvr resource; in VR most dialogs are replaced by log lines and the
	 * setVRDescription and setVRPercent native calls.
	 */
	static Boolean inVRMode=true;
	/**
	 * While true, appMediaFilesExist reports media as present and onCreatePart3 skips the per-file
	 * checks.
	 */
	private static Boolean useOBB = true;

	/**
	 * Read from the vr_impl resource; 1 selects one set of VR libraries and update variants, 2 and
	 * others select the other.
	 */
	private static Integer vr_impl = 0;
	public static Boolean installedFromMarket;
	public static Boolean installedFromAmazonAppstore = false;
	/**
	 * The three GL strings are filled by the probe surface's onSurfaceCreated before onCreate()
	 * runs outside VR; gl_extensions picks the download-size estimate and an update variant.
	 */
	private String gl_vendor;
	private String gl_renderer;
	private String gl_extensions;

	/** for the prompt to insert an SD card */
	private static AlertDialog sdcardD;
	private static AlertDialog interrupteddownloadD;
	private static AlertDialog interruptedreinstallD;
	private static AlertDialog unsupportedgpuD;
	private static AlertDialog rundemoD;
	private static AlertDialog freespaceD;
	private static AlertDialog availablememD;
	private static AlertDialog connectivityD;
	private static AlertDialog failedHTTPdownloadD;
	private static AlertDialog previouslycrashedD;
	private static AlertDialog failedUpdaterD;
	private static AlertDialog timedoutUpdaterD;
	private static AlertDialog useJoystickD;
	private static AlertDialog downloadD;
	/** for the prompt about a missing or incomplete app folder */
	private static AlertDialog appdirD;
	private static AlertDialog appdirErrorD;

	private static String buttonPositivePrefixText = "";
	private static String buttonNegativePrefixText = "";
	private static String buttonNeutralPrefixText = "";

	/**
	 * Shown by installAPK when non-market installs are disallowed; its OK button records the
	 * intention and quits.
	 */
	private String APKInstallText = "There is an update available for the Vendetta Online game launcher, but your device is configured to disallow the installation of non-market applications. Please open Settings, then Applications, and check \"Unknown Sources\" and then re-run this program. \n\nIf your device does not have the available option to check, you may re-run and exit this application until this prompt ceases to appear. The game will attempt to continue using the existing game launcher for as long as possible.";

	/**
	 * Per instance, so the TV-mode question is asked at most once per activity instance even if
	 * the player declines or the device lacks the feature.
	 */
	private boolean alreadyAskedTVMode=false;

	/**
	 * Also a marker: non-null at onCreate() means an earlier instance in this process left status
	 * behind to restore; onDestroy, quit and runDemoTutorialGamePart3 clear it.
	 */
	static String statlineText;
	public static TextView statline;
	public static CustomTextView statline2;
	public static TextView motd;

	// the button that launches the tutorial game
	public static Button tutorialbutton;
	public static Button playbutton;
	public static Button demobutton;
	/**
	 * Read from the isAppBundle resource; selects asset-pack startup and disables the launcher
	 * reinstall logic in onResume and checkForAPKFailure.
	 */
	private static Boolean isAppBundle = false;

	/**
	 * Holds a single null entry, so GetAssetPackName yields null for every index it accepts.
	 */
	static final String[] assetPackNames = {
	        null
	};

	/**
	 * Time in milliseconds of the last notification that Notify let through.
	 */
	private long lastNotify = 0;

	/**
	 * updateOngoing is true from updatedUpdater until updatedGame or a reported connection
	 * failure; gameUpdateStarted makes later updatedUpdater calls re-initialise the native client
	 * instead of starting a new UpdateTask.
	 */
	public static Boolean updateOngoing=false;
	public static Boolean gameUpdateStarted=false;
	/**
	 * Set for some manufacturers, for oemid 24 and for devices without touch; consoles get dark
	 * dialogs and have TV mode forced on.
	 */
	private static Boolean isConsole=false;
	private static Boolean hasGamepad=false;

	/**
	 * Cleared in onCreate(Bundle) when the configuration reports no touchscreen.
	 */
	private static Boolean hasTouch=true;
	/**
	 * Scheduled by onDestroy when doNotExit is set and cancelled by the next onCreate(Bundle).
	 */
	private static Timer backgroundTimer=null;
	/**
	 * One static timer shared by UpdateTask and downloadFile for fake progress and for stall
	 * detection; every user cancels and purges the old one before replacing it.
	 */
	private static Timer connectionprogresstimer;

	private static AssetManager assetManager;
	/**
	 * Set by the display check in onCreate() and passed to the game as signalUpdaterToExit; it
	 * also keeps onDestroy's background timer alive.
	 */
	public static Boolean doNotExit=false;
	/**
	 * Set once the game activity has been started; onCreate(Bundle) then relaunches it, and
	 * onPause no longer ends the process.
	 */
	public static Boolean startedGame=false;
	public static Boolean updateUpdater;
	/**
	 * True while an updater instance has been created and not destroyed; runDemoTutorialGamePart3
	 * ends the process instead of launching when it is false.
	 */
	public static boolean mIsRunning = false;

	// random number generator
	private static Random rng;

	// VOUpdater can be run on big screen devices. Must use the appropriate 
	// AlertDialogBuilder for them, and present presentable dialogs.
	private static FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Exists only to obtain a GL context long enough to read the driver strings.
	 */
	private GLSurfaceView mGLSurfaceView;

	/**
	 * Created lazily in onCreatePart3 for app bundle builds; the GetAssetPack* lookups use it.
	 */
	AssetPackManager assetPackManager = null;

	AssetPackStateUpdateListener assetPackListener = null;
	String assetPackLocation = "";

    /**
     * Bound to the thread that constructs the activity, which is the main thread, so Runnables
     * posted from tasks and timers update views there.
     */
    private Handler mHandler = new Handler();

	boolean waitForWifiConfirmationShown=false;

	/**
	 * Read by dontSleepTask on its worker thread, so an allowSleep that runs before the task stops
	 * the locks from being taken.
	 */
	private Boolean _dontSleep = false;

	public VOUpdater() {
	}

	@Override
	public void onPause() {
		// Leaving the foreground in VR raises cancel, which stops UpdateTask.onPostExecute from
		// moving on to updatedGame and makes onResume start the update again.
		if (inVRMode) {
			// signal the AsyncTask ut to stop
			cancel=true;
		}

		// Before the game has been launched, leaving the foreground ends the whole process; once
		// startedGame is set, pausing is expected as the game activity comes to the front.
		if (startedGame==false) {
			cancel=true;
			System.exit(0);
		}

		if (debugPrint) Log.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		if (debugPrint) Log.i(TAG, "onStop");
		super.onStop();

		// Once the native game activity reports that it is running, this updater is finished.
		if (VONativeActivity.mIsRunning) {
			this.finish();
		}
	}

	@Override
	public void onDestroy() {
		// The native client is only shut down when this instance was running or VR preloaded the
		// wrapper; an UnsatisfiedLinkError means the library isn't loaded and is only logged.
		if (mIsRunning==true || inVRMode==true) {
			try {
				ShutdownUpdateClient();
			} catch (UnsatisfiedLinkError ule) {
				Log.w(TAG, "UnsatisfiedLinkError when calling ShutdownUpdateClient()");
			}
			updateOngoing=false;
		}

		mIsRunning=false;

		if (debugPrint) Log.i(TAG, "onDestroy");
		super.onDestroy();

		((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);

		// Clearing the marker makes the next onCreate() in this process take the fresh path
		// instead of restoring this instance's status.
		statlineText = null;

		// With doNotExit set, a timer fires once after 3600*1000 = 3,600,000 ms and only logs;
		// onCreate(Bundle) cancels it if an instance is created first.
		if (VOUpdater.doNotExit) {
			backgroundTimer = new Timer();
			backgroundTimer.schedule(new TimerTask() {
			    @Override
			    public void run() {
			    	VOUpdater.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.v(TAG, "VOUpdater is exiting due to background timeout.");
						}
                    });

			    	Log.v(TAG,"background timer has run.");
			    }
			}, 3600*1000);
		}
	}

    /**
     * Return the string description for the given asset pack error code.
     */
    String getAssetPackErrorCodeString(int errorCode) {
    	String errorCodeString;

        // Any code without a case gets the default text with the raw number, e.g. -8 gives
        // "Unknown error code -8".
        switch (errorCode) {
            case 0: {
            	errorCodeString = "No error.";
                break;
            }
            case -1: {
            	errorCodeString = "The requesting app is unavailable.";
                break;
            }
            case -2: {
            	errorCodeString = "The requested asset pack isn't available.";
                break;
            }
            case -3: {
            	errorCodeString = "The request is invalid.";
                break;
            }
            case -4: {
            	errorCodeString = "The requested download isn't found.";
                break;
            }
            case -5: {
            	errorCodeString = "The Asset Delivery API isn't available.";
                break;
            }
            case -6: {
            	errorCodeString = "Network error. Unable to obtain the asset pack details.";
                break;
            }
            case -7: {
            	errorCodeString = "Access denied";
                break;
            }
            case -10: {
            	errorCodeString = "Asset pack download failed due to insufficient storage.";
                break;
            }
            case -11: {
            	errorCodeString = "The Play Store app is either not installed or not the official version.";
                break;
            }
            case -12: {
            	errorCodeString = "No asset packs are waiting for Wi-Fi.";
                break;
            }
            case -14: {
            	errorCodeString = "No asset packs require confirmation.";
                break;
            }
            case -13: {
            	errorCodeString = "The app isn't owned by any user on this device.";
                break;
            }
            case -15: {
            	errorCodeString = "The installed app version is not recognized by Play.";
                break;
            }
            case -100: {
            	errorCodeString = "Unknown error downloading an asset pack.";
                break;
            }
            default: {
            	errorCodeString = "Unknown error code " + errorCode;
                break;
            }
        }
        return errorCodeString;
    }

    /**
     * Returns the assetPackNames entry at mid, or null at or past the table's length; with the
     * current single-entry table every accepted index yields null too.
     */
    static String GetAssetPackName(int mid)
    {
    	if (mid < assetPackNames.length)
    		return assetPackNames[mid];
    	else
    		return null;
    }

	@Override
	public void onResume() {
		if (debugPrint) Log.i(TAG, "onResume");

		super.onResume();

		// Only non-bundle builds react. A raised cancel, as left by onPause in VR, restarts the
		// game update via updatedUpdater unless an update is flagged ongoing and its UpdateTask
		// has not yet FINISHED.
		if (!isAppBundle) {
			if (cancel) {
				if (updateOngoing) {
					if (ut != null && ut.getStatus()==AsyncTask.Status.FINISHED) {
						updatedUpdater();
					}
				} else {
					updatedUpdater();
				}
			}

			// Cleared after the check in every case, so a task that is still running can go on to
			// updatedGame when it completes.
			cancel = false;
		}

	}

	@Override
	public void onRestart() {
		if (debugPrint) Log.i(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	public void onStart() {
		if (debugPrint) Log.i(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (debugPrint) Log.i(TAG, "onCreate: " +savedInstanceState);
		Log.i(TAG, "VONativeActivity.mIsRunning: "+VONativeActivity.mIsRunning);

		super.onCreate(savedInstanceState);

		// if game was started already, resume it and don't finish() the activity.
		if (startedGame || VONativeActivity.mIsRunning) {
			Log.d(TAG,"Game was started, resume it.");
			// Relaunches the game through part 3 with default flags, skipping the library copy;
			// part 3 finishes this activity before starting the game activity.
			runDemoTutorialGamePart3(false, false, false);
		} else {
			// Only logged; startup continues and re-initialises the shared state.
			if (mIsRunning==true || gameUpdateStarted) {
				Log.d(TAG,"Updater already running.");
			}
	
			mIsRunning=true;
			Resources resources = this.getResources();
			oemid = resources.getInteger(R.integer.oemid);
			// Reset because the static may still be set by a previous instance's onPause, quit or
			// cancel button.
			cancel=false;

			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			if (mFirebaseAnalytics!=null) {
				mFirebaseAnalytics.logEvent("updater_created", null);
			}

			try {
				// Each optional resource flag falls back to a default if the lookup throws
				// NullPointerException.
				inVRMode = resources.getBoolean(R.bool.isvr);
			} catch (NullPointerException e) {
				inVRMode=false;
			}

			if (inVRMode) {
				showMOTDandButtons=false;
			}

			// Cleared whatever isvr held, so the layout choice below uses the no-buttons layout
			// unless the platform check picks another, and allowPlay launches the game without
			// waiting for a tap.
			showMOTDandButtons=false;

			try {
				vr_impl = getResources().getInteger(R.integer.vr_impl);
			} catch (NullPointerException e) {
				vr_impl=0;
			}

			try { 
				installedFromMarket = resources.getBoolean(R.bool.market_origin);
			} catch (NullPointerException e) {
				installedFromMarket = false;
			}

			// Store installs always use OBB mode, which skips the per-file media checks.
			if (installedFromMarket)
				useOBB=true;

			try { 
				installedFromAmazonAppstore = resources.getBoolean(R.bool.amazon_origin);
			} catch (NullPointerException e) {
				installedFromAmazonAppstore = false;
			}


			try {
				isAppBundle = resources.getBoolean(R.bool.isAppBundle);
			} catch (NullPointerException e) {
				isAppBundle=false;
			}

			// check if this is a console
			if (getResources().getConfiguration().touchscreen == Configuration.TOUCHSCREEN_NOTOUCH) {
				hasTouch = false;
			}

			Intent intent = getIntent();
			// The "quit" extra ends the process at once, before any library load, dialog or
			// network check.
			if (intent.getBooleanExtra("quit", false)) {
				Log.i(TAG,"received exit request.");
				this.finish();
				System.exit(0);
				return;
			}

			// A new instance makes the exit timer left by onDestroy unnecessary.
			if (backgroundTimer!=null) {
				backgroundTimer.cancel();
				backgroundTimer=null;
			}

			// Counted once at startup; onPlayClick counts again when the button is pressed.
			hasGamepad=getNumJoysticks()>0;

			// check if this is an android gaming console
			if (Build.MANUFACTURER.equals("OUYA")) {
				isConsole=true;
				showMOTDandButtons=false;
			}  else if (Build.MANUFACTURER.equals("Geniatech") || VOUpdater.oemid == 24) {
				isConsole=true;
				showMOTDandButtons=false;
			} else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) || hasTouch==false) {
				isConsole=true;
				showMOTDandButtons=false;
			}
			

			// check if this is an android TV box
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION)) {
				// onCreate() turns this into 4% padding on every side of the layout.
				OverscanCompensation=true;
			}

			assetManager=getAssets();
			
			// VR loads the native libraries here, before onCreate(), since the VR path skips the
			// GL probe; a failure reports and stops startup.
			if (inVRMode==true) {

				try {
					System.loadLibrary("vrapi");
					System.loadLibrary("wgafupdwrapper");
				} catch (UnsatisfiedLinkError ule) {
					if (mFirebaseAnalytics!=null) {
						mFirebaseAnalytics.logEvent("updater_error_loadlib",null);
					}
					Log.w(TAG, "UnsatisfiedLinkError when attempting to load wgafupdwrapper");
					horribleError("Corrupt installation. Please reinstall.","UnsatisfiedLinkError when attempting to load wgafupdwrapper");
					return;
				}
			}
			
			// set TLS v1.2 if possible
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				// Before Lollipop, HTTPS connections get a default socket factory that wraps a
				// TLSv1.2 context; any exception leaves the platform default in place without a
				// message.
				try {
					SSLContext sc;
					sc = SSLContext.getInstance("TLSv1.2");
					sc.init(null, null, null);
					HttpsURLConnection.setDefaultSSLSocketFactory( new VOSSLSocketFactory(sc.getSocketFactory()));
				} catch (Exception e) {
				}
			}
					
			// It's showtime!
			if (inVRMode==true) {
		   		// VR has no GL probe, so onCreate() runs with gl_vendor, gl_renderer and
		   		// gl_extensions unset.
		   		onCreate();
			} else {
				VOUID voUID = new VOUID();
				// Platform value from VOUID, used only to choose the layout once the GL probe has
				// run.
				final int platform = voUID.getPlatform(this);
		
				mGLSurfaceView = new GLSurfaceView(this);

				// A GLES 2 surface is shown only to get a context; its renderer reads the driver
				// strings once and then swaps in the real layout.
				mGLSurfaceView.setEGLContextClientVersion(2);
	
	            mGLSurfaceView.setRenderer(new GLSurfaceView.Renderer() {

	                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	                	// onSurfaceCreated runs on the GL thread, so the strings are stored in
	                	// fields and the layout change is posted to the UI thread.
	                	gl_vendor = gl.glGetString(GL10.GL_VENDOR);
	        			gl_renderer = gl.glGetString(GL10.GL_RENDERER);
	        			gl_extensions = gl.glGetString(GL10.GL_EXTENSIONS);
	                	
	        	        VOUpdater.this.runOnUiThread(new Runnable() {
	        		        @Override
	        		        public void run() {
	        		        	// The layout is chosen in order: platform 11 first, then the
	        		        	// no-buttons layout, then the tutorial or no-tutorial button
	        		        	// layout.
	        		        	if (platform==11) {
	        		        		VOUpdater.this.setContentView(R.layout.mainnoad);
	        		        	} else if (showMOTDandButtons==false) {
	        		        		VOUpdater.this.setContentView(R.layout.mainnobuttons);
	        		        	} else {
	        		        		if (SupportsTutorial) {
	        		        			VOUpdater.this.setContentView(R.layout.main);
	        		        		} else {
	        		        			VOUpdater.this.setContentView(R.layout.mainnotutorialheyzap);
	        		        		}
	        		        	}

	        		        	// Entering onCreate() here makes the real startup begin only after
	        		        	// the layout exists and the GL strings are set.
	        		        	checkForMaliG71();
	        		        }
	        	        });
	                }

	                public void onDrawFrame(GL10 gl) {}
	        
	                public void onSurfaceChanged(GL10 gl, int width, int height) {}
	        
	            });
	        
	            // Frames are drawn only on request and onDrawFrame does nothing, so the probe
	            // costs one surface creation.
	            mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	        	// The surface must be attached to the window before its GL context and
	        	// onSurfaceCreated callback exist.
	        	setContentView(mGLSurfaceView);
	        }
		}
	}

	/**
	 * Launch arguments stored by runDemoTutorialGame so runDemoTutorialGamePart2Task.onPostExecute
	 * can hand them to part 3 after the background copy.
	 */
	private Boolean __runDemo=false;
	private Boolean __runDemoLoop=false;
	private Boolean __useJoystick=false;
	private Boolean __inVRMode = false;

	/**
	 * Forwards to onCreate() once the GL probe has stored the driver strings.
	 */
	void checkForMaliG71() {
		onCreate();
	}

	// only records the time of the last notification
	void Notify(CharSequence text) {
		// Outside VR or while finishing nothing happens; in VR it only moves lastNotify, and only
		// after more than 500 ms, e.g. calls at t, t+300 and t+700 leave it at t, then t, then
		// t+700.
		if (inVRMode==true && !this.isFinishing()) {
			long time = System.currentTimeMillis();
			if ((time-lastNotify) > 500) {
				lastNotify=time;
			}
		}
	}
	
	void ForceNotify(CharSequence text) {
		if (inVRMode==true) {
			this.isFinishing();
		}
	}

	void NotifyError(CharSequence text) {
		// Only VR logs the text, so in VR horribleError and the download failures leave just this
		// log line.
		if (inVRMode==true)
			Log.e(TAG, "NotifyError: "+text);
	}

	/**
     * Shows a status bar notification with the given message.
     */
	void _Notify(CharSequence text, boolean error) {
		// Builds an auto-cancelling notification with no default sound, light or vibration; a
		// normal message also removes any error notification.
		Notification.Builder builder = new Notification.Builder(this);

	    String title="Vendetta Online";
	    if (error)
	    	title="Vendetta Online error";

	    builder.setAutoCancel(true);
	    builder.setTicker(text);
	    builder.setContentTitle(title);
	    builder.setContentText(text);
	    builder.setSmallIcon(R.drawable.icon);                            
	    
	    // setLocalOnly is only called from Lollipop on, keeping the notification on this device.
	    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
	    	builder.setLocalOnly(true);
	    }

	    builder.setDefaults(0);
	    
	    Notification notification = builder.build();
	    
	    NotificationManager notificationmanager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	    if (error) {
	    	notificationmanager.notify(ERROR_NOTIFICATION_ID, notification);
	    } else {
	    	notificationmanager.notify(NOTIFICATION_ID, notification);
	    }
	    
	    // A success message supersedes an earlier error, so the error notification is cancelled.
	    if (!error) {
		    notificationmanager.cancel(ERROR_NOTIFICATION_ID);

		    if (debugPrint) Log.i(TAG, "Notify:"+text);
	    } else {
		    if (debugPrint) Log.i(TAG, "NotifyError:"+text);
	    }
	}
	
	/**
     * Shows a status bar notification with the given message that reopens this activity.
     */
	void _Notify1(CharSequence text, boolean error) {
		// Same as _Notify except that tapping it reopens this activity with the Intent that
		// started it; the flags are set on the built Notification rather than on the builder.
		NotificationManager notificationmanager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		
	    String title="Vendetta Online";
	    if (error)
	    	title="Vendetta Online error";

	    // Request code 0 with the launching Intent, immutable, so repeated notifications share one
	    // pending intent.
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, getIntent(), PendingIntent.FLAG_IMMUTABLE);
        long when = System.currentTimeMillis();
                
	    Notification.Builder builder = new Notification.Builder(this).setContentTitle(title)
	    		 .setContentText(text)
	    		 .setTicker(title)
	    		 .setSmallIcon(R.drawable.icon)
	    		 .setWhen(when)
	    		 .setContentIntent(contentIntent);
	    
	    Notification notification = builder.build();

	    notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_LOCAL_ONLY;
	    
	    if (error) {
	    	notificationmanager.notify(ERROR_NOTIFICATION_ID, notification);
	    } else {
	    	notificationmanager.notify(NOTIFICATION_ID, notification);
	    }
	    if (!error) {
		    notificationmanager.cancel(ERROR_NOTIFICATION_ID);

		    if (debugPrint) Log.i(TAG, "Notify:"+text);
	    } else {
		    if (debugPrint) Log.i(TAG, "NotifyError:"+text);
	    }
	}

	/**
	 * Main startup once the layout is in place; it also runs again from the connectivity dialog's
	 * retry. It restores a previous instance's status when statlineText is set, otherwise it
	 * initialises the native client and starts the memory and space checks.
	 */
	public void onCreate() {
		if (debugPrint) Log.i("VOUpdater", "onCreate version:" + currentAPKVersion());
		if (debugPrint) Log.i("VOUpdater", "onCreate gl_vendor:" + gl_vendor);
		if (debugPrint) Log.i("VOUpdater", "onCreate gl_extensions:" + gl_extensions);
		if (debugPrint) Log.i("VOUpdater", android.os.Build.MANUFACTURER);
		if (debugPrint) Log.i("VOUpdater", android.os.Build.MODEL);
		if (debugPrint) Log.i("VOUpdater", android.os.Build.BRAND);
		// Reset on every start; only the display check below sets it again.
		doNotExit = false;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Display display = this.getWindowManager().getDefaultDisplay();
			Point smallest = new Point(0, 0);
			Point biggest = new Point(0, 0);
			Point real = new Point(0, 0);
			display.getCurrentSizeRange(smallest, biggest);
			display.getRealSize(real);
			Log.i("VOUpdater", "info: largestSize.x = " + biggest.x);
			Log.i("VOUpdater", "info: smallestSize.x = " + smallest.x);
			Log.i("VOUpdater", "info: realSize = " + real.x + " x " + real.y);
			Log.i("VOUpdater", "info: SDK version = " + android.os.Build.VERSION.SDK_INT);
			// On one manufacturer, a size range that disagrees with the real size (largest width
			// not equal to real width, or smallest width not equal to real height) counts as
			// non-default scaling and sets doNotExit.
			if (android.os.Build.MANUFACTURER.equals("samsung")) {
				if (biggest.x != real.x || smallest.x != real.y) { //try to catch not default resolution
					doNotExit = true;
					Log.e("VOUpdater", "Vendetta is attempting to run when scaling is not 100%");
				}
			}
		}
		rng = new Random();
		rng.setSeed(System.nanoTime());
		progbar = (TextProgressBar) findViewById(R.id.progbar);
		statline = (TextView) findViewById(R.id.statline);
		statline2 = (CustomTextView) findViewById(R.id.statline2);
		// Layouts without these views get detached instances, so later setText and setProgress
		// calls have a target.
		if (progbar == null) {
			progbar = new TextProgressBar(this);
		}
		if (statline == null) {
			statline = new TextView(this);
		}
		if (statline2 == null) {
			statline2 = new CustomTextView(this);
		}
		// Starts with an empty second status line; VR mirrors it through the native description.
		statline2.SetText("");
		if (inVRMode) {
			setVRDescription2("");
		}
		if (showMOTDandButtons) {
			motd = (TextView) findViewById(R.id.motd);
			ScrollView motdScroller = (ScrollView) findViewById(R.id.motd_scroll);
			playbutton = (Button) findViewById(R.id.PlayButton);
			demobutton = (Button) findViewById(R.id.OptionsButton);
			tutorialbutton = (Button) findViewById(R.id.TutorialButton);
			// Taking focus away from the MOTD and its scroller lets a gamepad or remote land on
			// Play.
			motd.setFocusable(false);
			motdScroller.setFocusable(false);
			playbutton.requestFocus();
		}
		try {
			layout = (LinearLayout) findViewById(R.id.fulllayout);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// The background bitmap is only decoded when buttons are shown; ARGB_8888 keeps full
			// colour.
			if (showMOTDandButtons) {
				Bitmap map = BitmapFactory.decodeResource(this.getResources(), R.drawable.bg, opt);
				BitmapDrawable b = new BitmapDrawable(this.getResources(), map);
				layout.setBackgroundDrawable(b);
			}
			// Padding is 4% of each dimension with integer division, e.g. 1920 x 1080 gives
			// 1920*4/100 = 76 and 1080*4/100 = 43 pixels.
			if (OverscanCompensation) {
				Display display = this.getWindowManager().getDefaultDisplay();
				int width = display.getWidth();  // deprecated
				int height = display.getHeight();  // deprecated
				int paddingX = (int) Math.floor(width * 4 / 100);
				int paddingY = (int) Math.floor(height * 4 / 100);
				layout.setPadding(paddingX, paddingY, paddingX, paddingY);
			}
		} catch (NullPointerException e) {
			Log.e("VOUpdater", "NullPointerException when setting background!");
		} catch (java.lang.OutOfMemoryError e) {
			Log.e("VOUpdater", "OutOfMemoryError when setting background!");
		}
		// All dialogs are built up front against the current statics; makeFreeSpaceDialog also
		// fills statfs as a side effect.
		sdcardD = makeSDCardDialog();
		appdirD = makeAppDirDialog();
		appdirErrorD = makeAppDirErrorDialog();
		rundemoD = makeRunDemoDialog();
		downloadD = makeDownloadDialog();
		freespaceD = makeFreeSpaceDialog();
		availablememD = makeAvailableMemoryDialog();
		unsupportedgpuD = makeUnsupportedGPUDialog();
		previouslycrashedD = makePreviouslyCrashedDialog();
		interrupteddownloadD = makeInterruptedDownloadDialog();
		failedHTTPdownloadD = makeFailedHTTPdownloadDialog();
		failedUpdaterD = makeFailedUpdaterDialog();
		timedoutUpdaterD = makeTimedoutUpdaterDialog();
		useJoystickD = makeJoystickSupportDialog();
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		// allowPlay stores isInstalled, so this is true only before the first successful update.
		firstInstall = !prefs.getBoolean("isInstalled", false);
		SharedPreferences misc = this.getSharedPreferences("VendettaOnline", MODE_PRIVATE);
		// The "running" flag in the shared preferences marks a run that didn't end cleanly; the
		// crash prompt needs buttons to be shown.
		Boolean hasCrashed = misc.getBoolean("running", false);
		if (debugPrint) Log.i("VOUpdater", "hasCrashed = " + hasCrashed);
		if (showMOTDandButtons && hasCrashed) {
			Log.i("VOUpdater", "Showing previouslycrashedD");
			previouslycrashedD.show();
		}
		File baseDirFile = VOUtils.getBaseDir(this);
		baseDirName = baseDirFile.getAbsolutePath();
		// if we aren't online, let the user launch previous installation
		if (!isOnline()) {
			Boolean dataAvailable = true;
			if (showMOTDandButtons) {
				// Play needs the network; the demo and tutorial buttons stay usable when the media
				// files are present.
				playbutton.setEnabled(false);
				Boolean allowPlayWithWarning = appMediaFilesExist(baseDirName);
				demobutton.setEnabled(allowPlayWithWarning);
				if (tutorialbutton != null) {
					tutorialbutton.setEnabled(allowPlayWithWarning);
				}
			}
			if (!useOBB && !inVRMode) {
				File mediaRLB = new File(baseDirName + "/media.rlb");
				File media8RLB = new File(baseDirName + "/media8.rlb");
				File media9RLB = new File(baseDirName + "/media9.rlb");
				File media10RLB = new File(baseDirName + "/media10.rlb");
				File media11RLB = new File(baseDirName + "/media11.rlb");
				File media12RLB = new File(baseDirName + "/media12.rlb");
				File media13RLB = new File(baseDirName + "/media13.rlb");
				File media14RLB = new File(baseDirName + "/media14.rlb");
				File media15RLB = new File(baseDirName + "/media15.rlb");
				File demosRLB = new File(baseDirName + "/demos.rlb");
				// Data counts as usable when the directory and demos.rlb exist and one of:
				// media.rlb; media10 and media11; or media8, media9 and media12 to media15.
				if (!appDirExists(baseDirName) || !demosRLB.isFile()
						|| !((mediaRLB.isFile() || (media10RLB.isFile() && media11RLB.isFile()) ||
						(media8RLB.isFile() && media9RLB.isFile() && media12RLB.isFile() && media13RLB.isFile()
								&& media14RLB.isFile() && media15RLB.isFile())))) {
					dataAvailable = false;
				}
				File manifest = new File(baseDirName + "/manifest");
				if (manifest.isFile()) {
					// a manifest means the previous download did not finish
					dataAvailable = false;
				}
			}
			// With usable data, the offline prompt is shown outside VR and startup stops here; in
			// VR it simply returns.
			if (dataAvailable) {
				// data is present, only warn about the missing connection
				if (!inVRMode) {
					Log.i("VOUpdater", "Showing makeNoWifiWarningDialog");
					AlertDialog noviD = makeNoWifiWarningDialog();
					noviD.setTitle("Internet Not Detected");
					noviD.show();
				}
				return;
			} else if (inVRMode) {
				this.NotifyError("Internet Not Detected");
			} else {
				// Outside VR without data the download-failure dialog is reused with new title and
				// text, and startup stops.
				Log.i("VOUpdater", "Showing failedHTTPdownloadD");
				failedHTTPdownloadD.setTitle("Internet Not Detected");
				failedHTTPdownloadD.setMessage("An Internet connection is not detected. Please connect to the Internet.");
				failedHTTPdownloadD.show();
				return;
			}
		}
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:vendetta");
		wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wfl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "vendetta");
		// Not reference counted, so one allowSleep release drops the Wi-Fi lock however many times
		// dontSleep acquired it.
		wfl.setReferenceCounted(false);

		// A launcher reinstall or settings change promised on the previous run is judged now, by
		// whether its condition still holds.
		checkForAPKFailure("apk_change_setting");
		checkForAPKFailure("apk_install");
		// Stale path: the view state is rebuilt from the statics instead of starting the update
		// over.
		if (statlineText != null) {
			if (debugPrint) Log.i("VOUpdater", "onCreate (stale) updateOngoing:" + updateOngoing);
			// The native client is only reloaded when no update is flagged ongoing.
			if (!updateOngoing) {
				try {
					// drop a truncated updater library
					File checklibfile = new File(dirData + "/" + "libwgafupd.so");
					if (checklibfile.exists()) {
						// A library under 1000 bytes is taken as truncated and deleted before
						// ReloadWGAFUPD.
						if (checklibfile.length() < 1000) {
							checklibfile.delete();
						}
					}
					// Outside VR the wrapper isn't loaded yet, since onCreate(Bundle) loads it
					// only in VR.
					if (!inVRMode) {
						System.loadLibrary("wgafupdwrapper");
						assetManager = getAssets();
					}
					ReloadWGAFUPD();
				} catch (UnsatisfiedLinkError e) {
					if (mFirebaseAnalytics != null) {
						mFirebaseAnalytics.logEvent("updater_error_loadlib2", null);
					}
					Log.w("VOUpdater", "UnsatisfiedLinkError when attempting to load wgafupdwrapper");
					horribleError("Corrupt installation. Please reinstall.", "UnsatisfiedLinkError when attempting to load wgafupdwrapper");
					return;
				}
			}

			// Keeps the device awake, because the restored state may belong to an update still in
			// progress.
			dontSleep();
			statline.setText(statlineText);
			if (inVRMode) {
				setVRDescription(statlineText);
			}
			statline2.SetText("");
			if (inVRMode) {
				setVRDescription2("");
			}
			progbar.setIndeterminate(false);
			// VR gets the same value as a fraction, e.g. 37 becomes 0.37.
			progbar.setProgress(progbarPercent);
			if (inVRMode) {
				float percent = ((float) progbarPercent / 100f);
				setVRPercent(percent);
			}
			if (showMOTDandButtons) {
				motd.setText(motdText);
				playbutton.setEnabled(playEnabled);
				demobutton.setEnabled(playEnabled);
				if (tutorialbutton != null) {
					tutorialbutton.setEnabled(playEnabled);
				}
				playbutton.requestFocus();
			}
			// Continues with the space check, as the fresh path does after the memory check.
			onCreatePart2();
			return;
		}
		if (debugPrint) Log.i("VOUpdater", "onCreate (fresh?)");
		dontSleep();
		// The bar stays indeterminate until a task reports real progress; VR uses -1 for the same
		// state.
		progbar.setIndeterminate(true);
		if (inVRMode) {
			setVRPercent(-1f);
		}
		progbar.setMax(100);
		progbar.invalidate();
		// Set before the library check, which builds its path from it.
		dirData = this.getFilesDir().getAbsolutePath();

		try {
			// drop a truncated updater library
			File checklibfile = new File(dirData + "/" + "libwgafupd.so");
			if (checklibfile.exists()) {
				if (checklibfile.length() < 1000) {
					checklibfile.delete();
				}
			}
			if (!inVRMode) {
				System.loadLibrary("wgafupdwrapper");
				assetManager = getAssets();
			}
			ReloadWGAFUPD();
		} catch (UnsatisfiedLinkError e) {
			if (mFirebaseAnalytics != null) {
				mFirebaseAnalytics.logEvent("updater_error_loadlib3", null);
			}
			Log.w("VOUpdater", "UnsatisfiedLinkError when attempting to load wgafupdwrapper");
			horribleError("Corrupt installation. Please reinstall.", "UnsatisfiedLinkError when attempting to load wgafupdwrapper");
			return;
		}

		// Any non-null text marks this process as started, so a later onCreate() takes the stale
		// path.
		statlineText = "init";
		progbarPercent = 0;
		if (showMOTDandButtons) {
			// Without buttons there is no motd view; the text is kept only for a later restore.
			if (firstInstall) {
				motdText = "Performing initial download and installation.  Thanks for your patience...";
			} else {
				motdText = "Connecting...";
			}
			motd.setText(motdText);
			playEnabled = false;
			playbutton.setEnabled(playEnabled);
			demobutton.setEnabled(playEnabled);
			if (tutorialbutton != null) {
				tutorialbutton.setEnabled(playEnabled);
			}
		} else {
			if (firstInstall) {
				motdText = "Loading...";
			} else {
				motdText = "Connecting...";
			}
		}
		// The base address comes from the game.updateURL system property when set, else the
		// built-in default, followed by manifest/android2/ and the ABI name, e.g. ABI code 5 ends
		// in manifest/android2/arm64/.
		urlManifest = System.getProperty("game.updateURL", "https://www.game-updates.example/x/") + "manifest/android2/" + GetCurrentUpdaterABI() + "/";

		// MemTotal is in kB, so the low-RAM dialog appears at 250000 kB or less; its Continue
		// resumes at onCreatePart2.
		if (!inVRMode && getMemTotal() <= 250000L) {
			Log.i("VOUpdater", "Showing availablememD");
			availablememD.show();
		} else {
			onCreatePart2();
		}
	}

	/**
	 * Space gate: only when storage is writable and vendetta.lfv is absent does it require
	 * 500,000,000 free bytes, e.g. 122070 blocks of 4096 bytes; otherwise, or after "Install
	 * anyways", startup moves on to onCreatePart2a.
	 */
	private void onCreatePart2() {
		File vfsFile = new File(baseDirName + "/vendetta.lfv");
		if ((sdCardExists() && !enoughSpace(500000000L)) && !vfsFile.isFile()) {
			statlineText = "not enough free space!";
			statline.setText("not enough free space!");
			if (inVRMode) {
				setVRDescription(statlineText);
			}
			Log.i("VOUpdater", "Showing freespaceD");
			if (!inVRMode) {
				freespaceD.show();
			} else {
				this.NotifyError("Not enough free storage.");
			}
		} else {
			onCreatePart2a();
		}
	}

	/**
	 * Kept as the step the free-space dialog resumes at, after the space test has been passed or
	 * overridden.
	 */
	private void onCreatePart2a() {
		onCreatePart3();
	}

	/**
	 * Each lookup asks the asset pack manager afresh; a null location or any exception, including
	 * a manager not yet created by onCreatePart3, gives the empty path.
	 */
	public String GetAssetPackAssetLocation(String assetPack, String assetName) {
		String ret = "";
		try {
			AssetLocation loc = assetPackManager.getAssetLocation(assetPack, assetName);
			if (loc != null) {
				ret = loc.path();
				Log.i("VOUpdater", "GetAssetPackAssetLocation path: " + ret);
			} else {
				Log.w("VOUpdater", "getAssetLocation returned null for pack: " + assetPack + ", asset: " + assetName);
			}
		} catch (java.lang.Exception e) {
			Log.e("VOUpdater", "GetAssetPackAssetLocation exception: " + e);
		}
		return ret;
	}

	/**
	 * Same lookup as GetAssetPackAssetLocation, returning the asset's offset, or 0 when it can't
	 * be found.
	 */
	public long GetAssetPackAssetOffset(String assetPack, String assetName) {
		long ret = 0;
		try {
			AssetLocation loc = assetPackManager.getAssetLocation(assetPack, assetName);
			if (loc != null) {
				ret = loc.offset();
				Log.i("VOUpdater", "GetAssetPackAssetOffset offset: " + ret);
			} else {
				Log.w("VOUpdater", "getAssetLocation returned null for pack: " + assetPack + ", asset: " + assetName);
			}
		} catch (java.lang.Exception e) {
			Log.e("VOUpdater", "GetAssetPackAssetOffset exception: " + e);
		}
		return ret;
	}

	/**
	 * Same lookup again for the asset's size in bytes, or 0 when it can't be found.
	 */
	public long GetAssetPackAssetSize(String assetPack, String assetName) {
		long ret = 0;
		try {
			AssetLocation loc = assetPackManager.getAssetLocation(assetPack, assetName);
			if (loc != null) {
				ret = loc.size();
				Log.i("VOUpdater", "GetAssetPackAssetSize size: " + ret);
			} else {
				Log.w("VOUpdater", "getAssetLocation returned null for pack: " + assetPack + ", asset: " + assetName);
			}
		} catch (java.lang.Exception e) {
			Log.e("VOUpdater", "GetAssetPackAssetSize exception: " + e);
		}
		return ret;
	}

	/**
	 * Chooses how startup continues: asset packs for bundles, an immediate update for VR and OBB,
	 * otherwise checks on the media directory and an unfinished manifest.
	 */
	private void onCreatePart3() {
		if (isAppBundle) {
			// Only the first pass in an instance sets up the manager; later passes with it already
			// set do nothing here.
			if (assetPackManager == null) {
				assetPackManager = AssetPackManagerFactory.getInstance(getApplicationContext());
				String assetpack0 = "assetpack0";
				Log.d("VOUpdater", "requesting assetPackState for " + assetpack0);
				AssetPackLocation assetpackloc = assetPackManager.getPackLocation(assetpack0);
				// A null location means the pack isn't on the device: a fetch is requested and the
				// game is launched at once without waiting for it.
				if (assetpackloc != null) {
					assetPackLocation = assetpackloc.assetsPath();
					Log.d("VOUpdater", "getPackLocation returned " + assetPackLocation);
					Log.d("VOUpdater", "packStorageMethod returned " + assetpackloc.packStorageMethod());
					// These lookups only log where media.rlb sits inside the pack.
					String rlb_loc = GetAssetPackAssetLocation(assetpack0, "VendettaOnline/media.rlb");
					Log.d("VOUpdater", "GetAssetPackAssetLocation returned " + rlb_loc);
					long rlb_off = GetAssetPackAssetOffset(assetpack0, "VendettaOnline/media.rlb");
					Log.d("VOUpdater", "GetAssetPackAssetOffset returned " + rlb_off);
					long rlb_size = GetAssetPackAssetSize(assetpack0, "VendettaOnline/media.rlb");
					Log.d("VOUpdater", "GetAssetPackAssetSize returned " + rlb_size);
				} else {
					assetPackManager.fetch(Collections.singletonList("assetpack0"));
					runDemoTutorialGame(false, false, false);
					return;
				}
				updateGivenSDCard(true);
			}
		} else {
			// not appbundle
			if (inVRMode) {
				updateGivenSDCard(true);
			} else {
				if (!useOBB) {
					File mediaRLB = new File(baseDirName + "/media.rlb");
					File media8RLB = new File(baseDirName + "/media8.rlb");
					File media10RLB = new File(baseDirName + "/media10.rlb");

					boolean checkManifest = true;
					// With no directory or none of media.rlb, media10.rlb and media8.rlb, writable
					// storage leads to showAppDirDialog; otherwise the SD card prompt, or straight
					// to the update when there are no buttons.
					if (!appDirExists(baseDirName) || !(mediaRLB.isFile() || media10RLB.isFile() || media8RLB.isFile())) {
						if (sdCardExists()) {
							showAppDirDialog();
							checkManifest = false;
						} else {
							checkManifest = false;
							if (showMOTDandButtons) {
								Log.i("VOUpdater", "Showing sdcardD");
								sdcardD.show();
							} else {
								updateGivenSDCard(true);
							}
						}
					}
					if (checkManifest) {
						// an existing manifest means an interrupted download
						File manifest = new File(baseDirName + "/manifest");
						// A leftover manifest means a download stopped part way; without buttons
						// it resumes with no prompt.
						if (manifest.isFile()) {
							if (showMOTDandButtons) {
								Log.i("VOUpdater", "Showing interrupteddownloadD");
								interrupteddownloadD.show();
							} else {
								downloadMediaGivenFileList(false);
							}
						} else {
							// do not run existing install if update is scheduled
							if (!playEnabled && !updateOngoing) {
								// With play already enabled or an update running, nothing further
								// starts here.
								updateGivenSDCard(true);
							}
						}
					}
				} else {
					updateGivenSDCard(true);
				}
			}
		}
	}

	/**
	 * True as soon as any network from getAllNetworkInfo is connected; a missing service or list
	 * counts as offline.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED || info[i].isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

    /**
     * Takes the wake and Wi-Fi locks off the UI thread; the _dontSleep checks let an allowSleep
     * that runs first cancel the acquisition.
     */
    private class dontSleepTask extends AsyncTask<Void, Integer, Boolean>
    { 
        protected Boolean doInBackground(Void... voids) 
        {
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
        // The flag is set before the task starts, so the task sees it as true unless allowSleep
        // clears it first.
        _dontSleep = true;
        new dontSleepTask().execute();
    }

    private void allowSleep()
    {
        // Clears the flag before releasing, so a pending dontSleepTask no longer acquires.
        _dontSleep = false;
        if (wl != null)
            wl.release();
        if (wfl != null)
            wfl.release();
    }
    
    private Boolean enoughSpace(long minBytesFreeNeeded)
    {
        // The StatFs is built once and cached in a static; later calls read fresh counts into it.
        if (statfs == null)
        {
            String externalstoragedirname = VOUtils.getBaseDir(this).getAbsolutePath();
            String externalstoragestate = Environment.getExternalStorageState();
            Log.v("VOUpdater", "externalstoragedirname = " + externalstoragedirname);
            Log.v("VOUpdater", "externalstoragestate = " + externalstoragestate);

            try {
                // A path StatFs can't use throws IllegalArgumentException; the fatal dialog is
                // shown and false returned, with statfs left null so the next call tries again.
                statfs = new StatFs(externalstoragedirname);
            } catch (IllegalArgumentException e) {
                if (mFirebaseAnalytics != null) {
                    mFirebaseAnalytics.logEvent("updater_error_no_storage", null);
                }
                Log.e("VOUpdater", "IllegalArgumentException while trying to get external storage directory: " + externalstoragedirname);
                horribleError("A fatal error has occurred. Unable to find external storage. (FS1)", "IllegalArgumentException while trying to get external storage directory: " + externalstoragedirname);
                return false;
            }
        } else {
            statfs.restat(VOUtils.getBaseDir(this).getAbsolutePath());
        }
        Log.i("VOUpdater", "free blocks:" + statfs.getAvailableBlocks());
        Log.i("VOUpdater", "block size:" + statfs.getBlockSize());
        Log.i("VOUpdater", "500 megs size:" + 500000000 / statfs.getBlockSize());
        // Compares whole blocks using integer division, e.g. 500,000,000 / 4096 = 122070, so the
        // result is true with 122070 or more available blocks.
        return (statfs.getAvailableBlocks() >= minBytesFreeNeeded / statfs.getBlockSize());
    }

    private android.app.AlertDialog.Builder makeAlertDialogBuilder()
    {
        android.app.AlertDialog.Builder result;
        // Consoles from API 12 on get the dark Holo theme; other devices use the default theme.
        if (isConsole && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            result = new android.app.AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_DARK); // HOLO
        else
            result = new android.app.AlertDialog.Builder(this);
        return result;
    }

    private AlertDialog makeFreeSpaceDialog() {
        String diskspace = VOUtils.getBaseDir(this).getAbsolutePath();
        // Refreshes statfs so the message shows current counts; the fallbacks of 0 blocks and
        // block size 1 keep the division below from failing when statfs couldn't be built.
        enoughSpace(500000000L);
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
        			return false;	// Be sure to return false, so that the other buttons will still get their chance.
        		}
        	}) 
        .setPositiveButton(buttonPositivePrefixText + "Install anyways!", new DialogInterface.OnClickListener() {
        		public void onClick(final DialogInterface dialog, final int id) {
        			onCreatePart2a(); // Proceed despite the low storage.
        		} 
        	})
        .setNegativeButton(buttonNegativePrefixText +"Cancel", new DialogInterface.OnClickListener() {
        		public void onClick(final DialogInterface dialog, final int id) {
        			// Raising cancel first stops any running task from moving on while the process
        			// exits.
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
        // The need is shown in whole megabytes, e.g. 300,000,000 bytes / 1048576 = 286; OK returns
        // to the new-assets choice.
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
        			makeNewAssetsAvailableDialog().show();
        		} 
        	});

        return adbld.create();
    }
    
    private AlertDialog makeFreeSpace3Dialog()
    {
        VOUtils.getBaseDir(this).getAbsolutePath();
        // Counts come from the last enoughSpace refresh, not a new measurement, and the blocks
        // needed use the fixed 500,000,000 bytes.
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
        		// Continuing past the low-RAM warning resumes at the space check, just as when
        		// memory suffices.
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
        // The size comes from the manifest's first line or the estimate, e.g. 271,840,962 bytes
        // shows as 271840962 / 1048576 = 259 megabytes.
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
        		// Skipping runs updateGivenSDCard(false), which may remove old media and then
        		// starts the game update.
        		updateGivenSDCard(false);
        	}
        });

        return adbld.create();
    }

    /**
     * Checks free space against the manifest's byte count before anything is fetched;
     * downloadMedia then fetches the manifest again and runs the full download, not the check-only
     * pass.
     */
    private void downloadNewMedia(final long num_bytes)
    {
        if (!enoughSpace(num_bytes))
        {
            statlineText = "Not enough free space to download improved assets!";
			statline.setText("Not enough free space to download improved assets!");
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
                        // The warning choice is stored in preferences before startup resumes at
                        // onCreatePart3.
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
        		// Yes sets both flags in the shared preferences; No removes both, so the prompt
        		// stays away until "running" is set again.
        		SharedPreferences preferences = getSharedPreferences("VendettaOnline", MODE_PRIVATE);
        		SharedPreferences.Editor editor = preferences.edit();
        		editor.putBoolean("crashed", true);
        		editor.putBoolean("running", true);
        		editor.apply();
        	}
        })
        .setNegativeButton(buttonNegativePrefixText + "No", new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog,
        			final int id) {
        		SharedPreferences preferences = getSharedPreferences("VendettaOnline", MODE_PRIVATE);
        		SharedPreferences.Editor editor = preferences.edit();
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
        		// Retrying runs the whole onCreate() sequence again, including the dialog
        		// rebuilds.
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
        adbld.setMessage( oemid == 24 ? "An Internet connection is not detected. Please connect to the Internet to play." : "An Internet connection is not detected. Please connect to the Internet to play online. Do you want to enter the Offline Training Simulator?")
        .setCancelable(false)
        .setOnKeyListener(new DialogInterface.OnKeyListener() {
        	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        		if (debugPrint) Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
        		return false;
        	}
        });
        // For oemid 24 the offline mode isn't offered and OK quits; otherwise Yes starts the
        // tutorial loop.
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
    	// The signup address carries the device id from VOUID, URL-encoded as a query value.
    	String url = "https://www.game-portal.example/x/newacct?uid=" + URLEncoder.encode(voUID.sepulchre(voUID.makeUID(this))); 

        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");

        intent.setDataAndType(Uri.parse(url), "text/html");


        Log.d("VOUpdater", "starting activity " + intent);
        Log.d("VOUpdater", Arrays.toString(Thread.currentThread().getStackTrace()));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app to open the page, a small dialog replaces the browser.
            makeFailedActionDialog().show();
        }
    }
    
    /**
     * versionCode of the installed package, or 0 if the lookup fails.
     */
    private int currentAPKVersion()
    {
    	PackageManager manager = this.getPackageManager();
    	try {
    	    PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
    	    return info.versionCode;
    	} catch (PackageManager.NameNotFoundException e) {
    	    return 0;
    	}
    }
    
    private int externalAPKVersion()
    {
    	PackageManager manager = this.getPackageManager();
    	if (manager == null) return 0;
		// versionCode of the APK downloaded into the media directory, or 0 when the file is
		// missing or can't be parsed.
		PackageInfo info = manager.getPackageArchiveInfo(baseDirName + "/VendettaOnline-debug.apk", 0);
		if (info == null) return 0;
    	return info.versionCode;
    }
    
    private Boolean newAPKAvailable()
    {
    	// Strictly newer only, e.g. 1200 against 1199 is true and equal versions are false.
    	return externalAPKVersion() > currentAPKVersion();
    }
    private void recordIntentionTo(String message)
    {
    	// Intention flags live in this activity's private preferences under the given key.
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
    	// Counters are stored under the key with "_failures" appended, e.g. apk_install_failures.
    	return preferences.getInt(message + "_failures", 0);
    }
    
    private int incrementFailureCounter(String message)
    {
    	SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	// Read, add one and write back, so the caller gets the new count, e.g. 1 becomes 2.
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
    
    private void checkForAPKFailure(String message)
    {
    	// Only acts on an intention recorded by installAPK on an earlier run. If the condition
    	// still holds (a newer APK still waiting, or the setting still off) the counter rises,
    	// otherwise it resets; the intention is then cleared, e.g. two failed reinstalls give 1
    	// then 2.
    	if (!intendedTo(message)) return;
    	if (!isAppBundle && ((newAPKAvailable() && message.equals("apk_install")) || (!canInstallNonMarketApps() && message.equals("apk_change_setting"))))
    	{
    		incrementFailureCounter(message);
    	}
    	else resetFailureCounter(message);
    	
    	resetIntentionTo(message);
    }

    private boolean canInstallNonMarketApps()
    {
    	// Reads the global non-market setting; 1 means allowed, and a missing value counts as 0.
    	return Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
    }

    // warn once changing the setting or installing the new APK has failed twice
    private void failureAlerts() {
        if (inVRMode) {
            return;
        }

        if (!canInstallNonMarketApps()) {
            // Exactly 2 shows the alert, and OK raises it to 3 so it doesn't show again;
            // updatedGame stops offering installAPK once a count reaches 2.
            if (failures("apk_change_setting") == 2) {
                AlertDialog.Builder builder = makeAlertDialogBuilder();
                builder.setMessage("Installation from 'Unknown Sources' still appears to be disallowed.  The game will attempt to continue.  If you encounter difficulties, please seek help at our web site (https://www.game-support.example).")
                        .setCancelable(false)
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (debugPrint) {
                                    Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
                                }
                                return false;
                            }
                        })                       .setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        incrementFailureCounter("apk_change_setting");
                    }
                });

                AlertDialog alert11 = builder.create();
                Log.i("VOUpdater", "Showing 'unknown sources' alert");
                alert11.show();
            }
        }

        // The install alert only matters while a newer APK is still waiting.
        if (!newAPKAvailable()) {
            return;
        }

        if (failures("apk_install") == 2) {
            AlertDialog.Builder builder = makeAlertDialogBuilder();
            builder.setMessage("Installation of the game launcher update failed twice in a row.  The game will attempt to continue.  If you encounter difficulties, please seek help at our web site (https://www.game-support.example).")
                    .setCancelable(false)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (debugPrint) {
                                Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
                            }
                            return false;
                        }
                    })                       .setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    incrementFailureCounter("apk_install");
                }
            });

            AlertDialog alert11 = builder.create();
            Log.i("VOUpdater", "Showing apk_install failure alert");
            alert11.show();
        }
    }

    private void installAPK() {
        if (inVRMode) {
            return;
        }

        // With non-market installs disallowed, the user is asked to change the setting; OK records
        // the intention and quits.
        if (!canInstallNonMarketApps()) { // try to enable installation manually
            AlertDialog.Builder builder = makeAlertDialogBuilder();
            builder.setMessage(APKInstallText)
                    .setCancelable(false)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (debugPrint) {
                                Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
                            }
                            return false;
                        }
                    })                       .setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    recordIntentionTo("apk_change_setting");
                    quit();
                }
            });

            AlertDialog alert11 = builder.create();
            Log.i("VOUpdater", "Showing 'unknown sources' alert 2");
            alert11.show();

            return;
        } // we're allowed to install it automatically, so...

        final Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        // Points the package installer at the APK downloaded into the media directory.
        intent.setDataAndType(Uri.parse("file://" + baseDirName + "/VendettaOnline-debug.apk"), "application/vnd.android.package-archive");

        AlertDialog.Builder builder = makeAlertDialogBuilder();
        builder.setMessage("There is an update to the Android core of the game or updater.  It requires that you authorize 'reinstallation' but none of your data or settings will be lost.  Click 'OK' to begin.")
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (debugPrint) {
                            Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
                        }
                        return false;
                    }
                })                       .setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The intention is recorded before the installer starts, so the next launch can
                // count a failure; the updater then quits.
                recordIntentionTo("apk_install");
                Log.d("VOUpdater", "starting activity " + intent);
                Log.d("VOUpdater", Arrays.toString(Thread.currentThread().getStackTrace()));
                startActivity(intent);
                quit();
            }
        });

        AlertDialog alert11 = builder.create();
        Log.i("VOUpdater", "Showing apk update alert");
        alert11.show();
    }


    private void horribleError(String errormsg, String details) {
        // In VR the message only reaches the log.
        if (inVRMode) {
            NotifyError(errormsg);
            return;
        }

        AlertDialog.Builder builder = makeAlertDialogBuilder();
        builder.setMessage(errormsg)
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (debugPrint) {
                            Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
                        }
                        return false;
                    }
                })                       .setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                quit();
            }
        });

        AlertDialog alert11 = builder.create();
        Log.i("VOUpdater", "Showing horribleError");
        // A null details argument skips the remote report, for callers that have already sent one.
        if (details != null) {
            sendErrorLog("updatererror", "Error/10 Showing horribleError: "+errormsg+"\n"+details);
        }
        alert11.show();
    }

    // Tell the user to update the game from Google Play
    private void sendToMarket() {
        if (inVRMode) {
            return;
        }

        AlertDialog.Builder builder = makeAlertDialogBuilder();
        builder.setMessage("There is an update to the Android core of the game or updater.  It requires that you install the latest version from the Google Play Store.  You must go to Google Play and update Vendetta Online.")
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (debugPrint) {
                            Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
                        }
                        return false;
                    }
                })                       .setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // OK continues with the installed launcher through allowPlay.
                allowPlay();
            }
        });

        AlertDialog alert11 = builder.create();

        try {
            // Showing on a finishing activity would fail, so it is guarded and any exception is
            // ignored.
            if (!isFinishing()) {
                Log.i("VOUpdater", "Showing gotogoogleplay");
                alert11.show();
            }
        } catch (Exception ex) {}
    }
    // Tell the user to update the game from the Amazon Appstore
    private void sendToAmazonAppstore() {
        if (inVRMode) {
            return;
        }

        AlertDialog.Builder builder = makeAlertDialogBuilder();
        builder.setMessage("There is an update to the Android core of the game or updater.  It requires that you install the latest version from the Amazon Appstore.  You must go to the Amazon Appstore and update Vendetta Online.")
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (debugPrint) {
                            Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
                        }
                        return false;
                    }
                })                       .setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // As with the Play prompt, OK continues through allowPlay with the current
                // launcher.
                allowPlay();
            }
        });

        AlertDialog alert11 = builder.create();

        try {
            if (!isFinishing()) {
                Log.i("VOUpdater", "Showing gotoamazonappstore");
                alert11.show();
            }
        } catch (Exception ex) {}
    }


    private void quit() {
        // Raises cancel, shuts the native client, finishes the activity and ends the process.
        cancel = true;

        try {
            ShutdownUpdateClient();
        } catch (UnsatisfiedLinkError e) {
            Log.w("VOUpdater", "UnsatisfiedLinkError when calling ShutdownUpdateClient()");
        }

        finish(); // close the updater
        System.exit(0); // kill the whole application in order to stop any threads
        statlineText = null;
    }

    // shows the dialog again from its builder
    private void bounce(AlertDialog.Builder builder) {
        // Builds a new dialog from the same builder, so a retry button can show the prompt again
        // while its condition is unmet.
        AlertDialog alert11 = builder.create();
        Log.i("VOUpdater", "Showing bounce alert");
        alert11.show();
    }

    private AlertDialog makeSDCardDialog() {
        AlertDialog.Builder builder = makeAlertDialogBuilder();
        builder.setMessage("Please insert an SD Card.")
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (debugPrint) {
                            Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
                        }
                        return false;
                    }
                })                       .setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // OK checks again: storage and folder present continue the update, storage without
                // the folder goes to the folder prompt, no storage shows this prompt again.
                if (sdCardExists()) {
                    if (appDirExists(baseDirName)) {
                        dialog.dismiss();
                        updateGivenSDCard(true);
                    } else {
                        showAppDirDialog();
                    }
                } else {
                    bounce(builder);
                }
            }
        })
                .setNegativeButton(buttonNegativePrefixText + "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        quit();
                    }
                });

        return builder.create();
    }

    private AlertDialog makeAppDirDialog() {
        AlertDialog.Builder builder = makeAlertDialogBuilder();

        builder.setMessage("An SD Card is detected, but it does not contain a folder named 'VendettaOnline' or that folder is missing an important file.")
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (debugPrint) {
                            Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
                        }
                        return false;
                    }
                })                       .setPositiveButton(buttonPositivePrefixText + "Try again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Try again continues when the folder now exists; otherwise it repeats this prompt
                // or falls back to the SD card prompt.
                if (appDirExists(baseDirName)) {
                    dialog.dismiss();
                    updateGivenSDCard(true);
                } else {
                    if (sdCardExists()) {
                        bounce(builder);
                    } else {
                        if (debugPrint) Log.i("VOUpdater", "Showing sdcardD");
                        sdcardD.show();
                    }
                }
            }
        })
                .setNegativeButton(buttonNegativePrefixText + "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        quit();
                    }
                })
                .setNeutralButton(buttonNeutralPrefixText + "Reinstall", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reinstall goes through the download warning, which leads to
                        // downloadMedia.
                        if (sdCardExists()) {
                            warnAboutDownload();
                        } else {
                            if (debugPrint) Log.i("VOUpdater", "Showing sdcardD");
                            sdcardD.show();
                        }
                    }
                });

        return builder.create();
    }

    private AlertDialog makeAppDirErrorDialog() {
        AlertDialog.Builder builder = makeAlertDialogBuilder();

        builder.setMessage("Important files were not found. Do you want to try to update again?")
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (debugPrint) {
                            Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
                        }
                        return false;
                    }
                })                       .setPositiveButton(buttonPositivePrefixText + "Yes, update again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Both retry buttons keep the device awake first, since they lead to a download or
                // an update.
                dontSleep();
                if (appDirExists(baseDirName)) {
                    dialog.dismiss();
                    updateGivenSDCard(true);
                } else {
                    if (sdCardExists()) {
                        bounce(builder);
                    } else {
                        if (debugPrint) Log.i("VOUpdater", "Showing sdcardD");
                        sdcardD.show();
                    }
                }
            }
        })
                .setNegativeButton(buttonNegativePrefixText + "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // With buttons the dialog just closes and the launcher stays open; without
                        // them there is nothing to return to, so it quits.
                        if (!showMOTDandButtons) {
                            quit();
                        }
                    }
                })
                .setNeutralButton(buttonNeutralPrefixText + "Reinstall", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dontSleep();
                        if (sdCardExists()) {
                            warnAboutDownload();
                        } else {
                            if (debugPrint) Log.i("VOUpdater", "Showing sdcardD");
                            sdcardD.show();
                        }
                    }
                });

        return builder.create();
    }

    private boolean sdCardExists() {

        final File baseDir = VOUtils.getBaseDir(this);

        String state = Environment.getExternalStorageState();

        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        // Only a mounted, writable state with a writable base directory passes; a read-only mount
        // gives false because both flags must be true.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other
            // states, but all we need to know is we can neither read
            // nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        return mExternalStorageAvailable && mExternalStorageWriteable && baseDir.canWrite();
    }

    public static boolean appDirExists(String dirname) {
        final File appDir = new File(dirname);
        // Only checks that the path is a directory; the files inside aren't inspected.
        if (appDir.isDirectory()) {
            if (debugPrint) Log.i("VOUpdater", "appDirExists returning TRUE");
            return true;
        }
        if (debugPrint) Log.i("VOUpdater", "appDirExists returning FALSE");
        return false;
    }

    public static boolean DoAppMediaFilesExist(String dirname) {
        final File media10File = new File(dirname+"/media10.rlb");
        final File media11File = new File(dirname+"/media11.rlb");
        final File media12File = new File(dirname+"/media12.rlb");
        final File media13File = new File(dirname+"/media13.rlb");
        final File media14File = new File(dirname+"/media14.rlb");
        final File media15File = new File(dirname+"/media15.rlb");
        final File mediaFile = new File(dirname+"/media.rlb");
        final File demosFile = new File(dirname+"/demos.rlb");

        // Here media.rlb alone, or all of media10 to media15, plus demos.rlb counts as complete.
        return
                appDirExists(dirname)
                &&
                        (mediaFile.isFile() ||
                                (media10File.isFile() &&
                                        media11File.isFile() &&
                                        media12File.isFile() &&
                                        media13File.isFile() &&
                                        media14File.isFile() &&
                                        media15File.isFile())

                        )
                &&
                demosFile.isFile();
    }

    public static boolean appMediaFilesExist(String dirname) {
        Boolean res;

        // OBB mode reports the media as present without looking at files.
        if (!useOBB) {
            res = DoAppMediaFilesExist(dirname);
        } else {
            // OBB mode: media are assumed to be present
            res = true;
        }

        if (debugPrint) Log.i("VOUpdater", "appMediaFilesExist returning "+res);
        return res;
    }

    private void showAppDirDialog() {
        // On a first install the media are downloaded, with a warning when buttons are shown;
        // later installs get the missing-folder prompt instead.
        if (firstInstall) {
            Log.i("VOUpdater", "showAppDirDialog: first install, wanting to download files via web");
            if (showMOTDandButtons) {
                warnAboutDownload();
            } else {
                downloadMedia();
            }
        } else {
            if (showMOTDandButtons) {
                if (appdirD == null) appdirD = makeAppDirDialog();
                if (!isFinishing()) {
                    Log.i("VOUpdater", "Showing appdirD");
                    appdirD.show();
                }
            } else {
                updateGivenSDCard(true);
            }
        }
    }


    /**
     * True asks whether new assets exist before updating; false skips that check, may remove old
     * media and goes straight to the game update.
     */
    final void updateGivenSDCard(boolean updateandgetnewmedia) {

        if (debugPrint) Log.i("VOUpdater", "updateGivenSDCard");
        // Written before any media check, each time this runs.
        VOUtils.makeOemIniFile(this);
        // Prevent Androids Media Scanner from looking through our folder.
        try {
            new File(VOUtils.getBaseDir(this).getAbsolutePath() + "/.nomedia").createNewFile();
        } catch (IOException ex) {
            Log.w("VOUpdater", "IOException! " + ex + " trying to create .nomedia file.");
        }

        //tell games that they're not running a demo.
        SharedPreferences dispatchPrefs = getSharedPreferences("VODispatcher", MODE_PRIVATE);
        SharedPreferences.Editor editor = dispatchPrefs.edit();
        // Cleared so the game starts in normal mode, not as a demo.
        editor.putBoolean("startDemo", false);
        editor.apply();
        File testFile = new File(baseDirName+"/media.rlb");
        if (!updateandgetnewmedia) { // delete extraneous media
            final File media10File = new File(baseDirName + "/media10.rlb");
            final File media11File = new File(baseDirName + "/media11.rlb");
            final File media12File = new File(baseDirName + "/media12.rlb");
            final File media13File = new File(baseDirName + "/media13.rlb");
            final File media14File = new File(baseDirName + "/media14.rlb");
            final File media15File = new File(baseDirName + "/media15.rlb");

            // Old files go only when media.rlb and all of media10 to media15 exist, e.g. with
            // media15.rlb missing nothing is deleted.
            if (testFile.isFile() &&
                    media10File.isFile() &&
                    media11File.isFile() &&
                    media12File.isFile() &&
                    media13File.isFile() &&
                    media14File.isFile() &&
                    media15File.isFile()) {
                File oldFile3 = new File(baseDirName + "/media3.rlb");
                if (debugPrint) Log.i("VOUpdater", "Deleting old assets.");
                testFile.delete();
                oldFile3.delete();
            }
            if (debugPrint) Log.i("VOUpdater", "not checking for new assets.");
            // Either way, the game update starts next.
            updatedUpdater();
        } else {
            if (debugPrint)
                Log.i("VOUpdater", "Checking for new assets...");

            // The asset check only runs for installs that still have media.rlb; others go straight
            // to the game update.
            if (testFile.isFile()) {
                if (debugPrint) Log.i("VOUpdater", "media.rlb exists. download manifest");
                // This subclass replaces the default onPostExecute, so a fetched manifest feeds
                // only a check-only pass; a failed fetch re-enters with false and skips the asset
                // check.
                new DownloadFileListTask() {
                    protected void onPostExecute(Boolean result) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progbar.setIndeterminate(false);
                                progbar.setProgress(100);
                                if (inVRMode) {
                                    setVRPercent(1f);
                                }
                            }
                        });
                        statline2.SetText("");
                        if (inVRMode) {
                            setVRDescription2("");
                        }

                        if (result) {
                            Log.d("VOUpdater","Downloaded manifest file!");
                            downloadMediaGivenFileList(true); // let's get those assets...
                        } else {
                            Log.d("VOUpdater","Failed to download manifest file!");
                            updateGivenSDCard(false); // don't download assets
                        }
                    }
                }.execute();
            } else {
                if (debugPrint) Log.i("VOUpdater", "no media.rlb");
                updatedUpdater();
            }
        }

    }

	private void downloadMedia()
	{
		// mkdir creates only the last level of the path; a missing parent makes appDirExists below
		// fail and shows the error.
		File mediadirs = new File(baseDirName);
		try
		{
			mediadirs.mkdir();
		}catch(Exception e)
		{
			Log.w("VOUpdater","downloadMedia - caught exception making dir! " + e);
		}
		boolean hasFiles = appDirExists(baseDirName);

		if(hasFiles)
		{
			(new File(baseDirName + "/drivers")).mkdir();
			statlineText = "Downloading manifest...";
			statline.setText("Downloading manifest...");
			if(inVRMode)
				setVRDescription(statlineText);
			// The default DownloadFileListTask ends in downloadMediaGivenFileList(false), which is
			// the full download.
			new DownloadFileListTask().execute();		
		} else {
			Log.i("VOUpdater","Showing unable to download media alert");
			if(inVRMode)
				NotifyError("Unable to write to storage.");
			else {
				final Activity act = this;
				makeAlertDialogBuilder()
					.setMessage("Unable to download media.\nPlease make sure you have the sdcard plugged in\nwith at least 400 MB of available space\nand that it is not write-protected.")
					.setPositiveButton(buttonPositivePrefixText+"OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// OK only finishes the activity; the process isn't ended.
					act.finish();
				}
				}).setCancelable(false).setOnKeyListener(new AlertDialog.OnKeyListener() {
		        @Override
		        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        	if(debugPrint)
		        		Log.i("VOUpdater","onKey: " + keyCode + ", " + event);
		            return false;
		        }
		        }).show();
			}	
		}
	}

	private void downloadMediaGivenFileList(boolean checkOnly)
	{
		LineNumberReader dataStream = null;
		dts = null;
		dts_line = new ArrayList<String>();
		num_files_to_download = 0;
		try {
			// Reads the whole manifest into dts_line before any download starts.
			dataStream = new LineNumberReader(new FileReader(baseDirName + "/manifest"));
			String dts_lineln = "";

			while((dts_lineln = dataStream.readLine()) != null){
				dts_line.add(dts_lineln);
			}
			// The first line normally holds the total byte count.
			if(!dts_line.isEmpty()) {
				// the first line normally holds the total byte count
				dts_lineln = dts_line.remove(0);
				try {
					num_bytes_to_download = Long.parseLong(dts_lineln);
				}catch (Exception e) {
					// no byte count: keep the line as a file name and use an estimate
					dts_line.add(dts_lineln);
					num_bytes_to_download = 271840962;
					// The estimate rises when the driver reports PVRTC texture compression.
					if(gl_extensions.contains("GL_IMG_texture_compression_pvrtc"))
						num_bytes_to_download = 355633858;
				}
				num_bytes_downloaded = 0;

				// The count includes the entry about to be taken, so with three entries the label
				// below reads "(1/3)".
				num_files_to_download = dts_line.size();
				dts_lineln = dts_line.remove(0);
				if(checkOnly) {
					dts = new DownloadMediaFileTask();
					dts.checkOnly = true;
					statlineText = "Checking for new assets...";
				}else {
					dts = new DownloadMediaFileTask();
					statlineText = "Downloading assets (" + (num_files_to_download - dts_line.size()) + "/" + num_files_to_download + ")...";
				}
				// The status line shows "Negotiating connection..." while statlineText holds the
				// label; downloadFile puts the label back once the connection is up.
				statline.setText("Negotiating connection...");
				if(inVRMode)
					setVRDescription(statlineText);
				Log.i("VOUpdater", "Negotiating connection...");
				if (mFirebaseAnalytics != null) {
					mFirebaseAnalytics.logEvent("updater_download_list", null);
				}
				// Each task handles one line; its onPostExecute starts the next.
				dts.execute(dts_lineln);
			}else {
				dts = null;
				new File(baseDirName + "/manifest").delete();
				// An empty manifest is deleted; a check then goes on to the game update, while a
				// full download restarts with updateGivenSDCard(true).
				updateGivenSDCard(!checkOnly);
			}
		}catch (Exception e0) {
			// A missing or unreadable manifest takes the same route as an empty one.
			dts = null;
			new File(baseDirName + "/manifest").delete();
			updateGivenSDCard(!checkOnly);
		} finally {
			if (dataStream != null) {
				try {
					dataStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private AlertDialog makeFailedHTTPdownloadDialog() {
		AlertDialog.Builder updateFailed = makeAlertDialogBuilder();

		AlertDialog downloadFailureAlert = updateFailed.setTitle("Vendetta Online Download Failure")
		.setMessage("Vendetta Online initial game download timeout.\n\n" +
				"\tYour download has timed out while attempting to retrieve the game data files. " +
				"This can happen for a number of reasons, including a temporary network outage somewhere in the world, " +
				"or the connection being blocked by your current firewall or internet provider.\n\n" +		
				"\tWe recommend testing the internet connection on this device using a web browser, " +
				"then re-run Vendetta Online to try the connection again.\n\n" +
				"\tIf all else fails, contact your network administrator, or try a different internet connection or wifi access point.")
		.setCancelable(false)
		.setOnKeyListener(new AlertDialog.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    	if(debugPrint)
		    		Log.i("VOUpdater","onKey: " + keyCode + ", " + event);
		        return false;
		    }
		})
		.setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// OK marks the bar as full and the download as failed; without buttons the
				// launcher quits, with buttons it stays with Play disabled.
				progbar.setIndeterminate(false);
				progbar.setProgress(100);
				if(inVRMode)
					setVRPercent(1.0f);
				motdText = "Download failed.";
				statlineText = "Download failed.";
				statline.setText(statlineText);
				if(inVRMode)
					setVRDescription(statlineText);
				if(showMOTDandButtons)
					motd.setText(motdText);
				else
					quit();
			}
		}).create();
		return downloadFailureAlert;
	}

	private AlertDialog makeFailedUpdaterDialog() {
		AlertDialog.Builder updateFailed = makeAlertDialogBuilder();
		String updateAlertMessage = "Unable to connect to the Vendetta Online Update Server\n\n"+
						"\tGame Updates are needed to play, to be sure your version is correct and " +
						"current with the latest changes and improvements.\n\n" +
						"\tThis connection failure could happen for several reasons, such as " +
						"a temporary outage somewhere on the internet. We recommend pressing \"No\" to exit the app " +
						"and then re-running it again.\n\n" +
						"\tIf this message continues to appear, a restrictive firewall may be blocking your connection " +
						"(to TCP port 21024). You may try contacting your network administrator to permit the connection, " +
						"or attempt to use a different internet connection.\n\n" +
						"\tMost \"home\" firewalls will allow the game to connect, without requiring any changes or customization. " +
						"However, some university and corporate \"office\" networks will block all unfamiliar traffic, including games.\n" +
						"\nDo you want to enter the Offline Training Simulator?";
		// For oemid 24 the text leaves out the offline question, and the dialog gets a single OK.
		if(oemid == 24)
			updateAlertMessage = "Unable to connect to the Vendetta Online Update Server\n\n"+
						"\tGame Updates are needed to play, to be sure your version is correct and " +
						"current with the latest changes and improvements.\n\n" +
						"\tThis connection failure could happen for several reasons, such as " +
						"a temporary outage somewhere on the internet. We recommend pressing \"OK\" to exit the app " +
						"and then re-running it again.\n\n" +
						"\tIf this message continues to appear, a restrictive firewall may be blocking your connection " +
						"(to TCP port 21024). You may try contacting your network administrator to permit the connection, " +
						"or attempt to use a different internet connection.\n\n" +
						"\tMost \"home\" firewalls will allow the game to connect, without requiring any changes or customization. " +
						"However, some university and corporate \"office\" networks will block all unfamiliar traffic, including games.";

		updateFailed.setTitle("Vendetta Online Update Failure")
		.setMessage(updateAlertMessage)
		.setCancelable(false)
		.setOnKeyListener(new AlertDialog.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    	if(debugPrint)
		    		Log.i("VOUpdater","onKey: " + keyCode + ", " + event);
		        return false;
		    }
		});
		if(oemid == 24)
			updateFailed.setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					progbar.setIndeterminate(false);
					progbar.setProgress(100);
					if(inVRMode)
						setVRPercent(1.0f);
					motdText = "Download failed.";
					statlineText = "Download failed.";
					statline.setText(statlineText);
					if(inVRMode)
						setVRDescription(statlineText);
					if(showMOTDandButtons)
						motd.setText(motdText);
					else
						quit();
				}
			});
		else
			updateFailed.setPositiveButton(buttonPositivePrefixText + "Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Yes starts the tutorial loop as the offline mode.
					runDemoTutorialGame(false, true, false);
				}
			}).setNegativeButton(buttonNegativePrefixText + "No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					progbar.setIndeterminate(false);
					progbar.setProgress(100);
					if(inVRMode)
						setVRPercent(1.0f);
					motdText = "Download failed.";
					statlineText = "Download failed.";
					statline.setText(statlineText);
					if(inVRMode)
						setVRDescription(statlineText);
					if(showMOTDandButtons)
						motd.setText(motdText);
					else
						quit();
				}
			});

		return updateFailed.create();
	}

	private AlertDialog makeTimedoutUpdaterDialog() {
		AlertDialog.Builder updateFailed = makeAlertDialogBuilder();

		AlertDialog updateFailureAlert = updateFailed.setTitle("Vendetta Online Update Timed Out")
		.setMessage("Vendetta Online Update Server connection lost.\n\n"+
				"\tYour connection to the game Update Server has failed, possibly due to a temporary " +
				"loss of connectivity (wifi dropout, internet problem, etc). Please press \"OK\" to exit, then " +
				"re-run to try connecting again.\n\n" +
				"\tIf you continue to have problems, try using a different internet connection, " +
				"or contact your network administrator for assistance.")
		.setCancelable(false)
		.setOnKeyListener(new AlertDialog.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    	if(debugPrint)
		    		Log.i("VOUpdater","onKey: " + keyCode + ", " + event);
		        return false;
		    }
		})
		.setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				statlineText = "Download timed out.";
				statline.setText(statlineText);
				if(inVRMode)
					setVRDescription(statlineText);
				// Without buttons OK quits; with buttons only the status line changes.
				if(!showMOTDandButtons)
					quit();
				}
		}).create();
		return updateFailureAlert;
	}

	private AlertDialog makeInterruptedDownloadDialog() {
		AlertDialog.Builder builder = makeAlertDialogBuilder();
		AlertDialog downloadAlert = builder.setMessage("Initial downloading of game files was interrupted.  " +
						"If you choose 'Continue', as much as 350 Megabytes will be downloaded.  " +
						"It is recommended that your device be plugged in and connected to the internet via WiFi (802.11) or ethernet.")
				.setCancelable(false)
				.setOnKeyListener(new AlertDialog.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    	if(debugPrint)
		    		Log.i("VOUpdater","onKey: " + keyCode + ", " + event);
		        return false;
		    }
		})
		.setPositiveButton(buttonPositivePrefixText + "Continue", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Continue reuses the existing manifest; downloadFile resumes each partial .rlb
				// with a Range request.
				downloadMediaGivenFileList(false);
			}
		}).setNegativeButton(buttonNegativePrefixText + "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
					VOUpdater.this.quit();
				}
		}).create();
		return downloadAlert;
	}

	private AlertDialog makeTVModeDialog(final Boolean runDemo, final Boolean runDemoLoop, final Boolean useJoystick) {
		AlertDialog.Builder builder = makeAlertDialogBuilder();

		AlertDialog alert = builder.setMessage("\tVendetta Online has detected that this device may be connected to a TV. " +
						"If you intend to play Vendetta Online through a television, using a separate " +
						"game controller, please select the optimized \"TV Mode\" below.\n\tThis will disable touch-screen functionality, and requires a game controller or other input device.")
				.setCancelable(false)
				.setOnKeyListener(new AlertDialog.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    	if(debugPrint)
		    		Log.i("VOUpdater","onKey: " + keyCode + ", " + event);
		        return false;
		    }
		})
		.setPositiveButton(buttonPositivePrefixText + "YES, use TV Mode", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Both choices write tvMode, 1 or 0, into config.ini and re-enter
				// runDemoTutorialGame, which no longer asks because alreadyAskedTVMode is set.
				setTVMode(baseDirName + "/config.ini", 1);
				runDemoTutorialGame(runDemo, runDemoLoop, useJoystick);
			}
		}).setNegativeButton(buttonNegativePrefixText + "NO, use Android defaults", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setTVMode(baseDirName + "/config.ini", 0);
					runDemoTutorialGame(runDemo, runDemoLoop, useJoystick);
				}
		}).create();
		return alert;
	}

	/**
	 * Reads any existing config.ini, sets tvMode under [Vendetta] and writes it back; a missing
	 * file becomes a new file with just that key.
	 */
	public static void setTVMode(String filename, Integer mode) {
		File inifile = new File(filename);
		try {
		Ini ini = null;
		if(inifile.isFile()) {
			try (FileReader reader = new FileReader(inifile)) {
				ini = new Ini(reader);
			}
		} else {
			ini = new Ini();
		}
		
		ini.put("Vendetta", "tvMode", mode);
		
		ini.store(inifile);
		} catch (FileNotFoundException e) {
			Log.w("VOUpdater","File not found! "+e);
		} catch (IOException e) {
			Log.w("VOUpdater","IOException! "+e);
		}
	}

	/**
	 * Returns -1 when config.ini is missing or has no tvMode key, which runDemoTutorialGame treats
	 * as not yet asked.
	 */
	public static int getTVMode(String filename) {
		int mode = -1;
		try {
		File inifile = new File(filename);
		try (FileReader reader = new FileReader(inifile)) {
			Ini ini = new Ini(reader);
			String modeStr = ini.get("Vendetta", "tvMode");
			if(modeStr != null)
				mode = Integer.parseInt(modeStr);
		}
		} catch (FileNotFoundException e) {
			Log.w("VOUpdater","File not found! "+e);
		} catch (IOException e) {
			Log.w("VOUpdater","IOException! "+e);
		}
		return mode;
	}

	/**
	 * Same read, change and store pattern as setTVMode, for the formfactor key.
	 */
	public static void setFormFactorMode(String filename, Integer formfactor) {
		File inifile = new File(filename);
		try {
		Ini ini = null;
		if(inifile.isFile()) {
			try (FileReader reader = new FileReader(inifile)) {
				ini = new Ini(reader);
			}
		} else {
			ini = new Ini();
		}
		
		ini.put("Vendetta", "formfactor", formfactor);
		
		ini.store(inifile);
		} catch (FileNotFoundException e) {
			Log.w("VOUpdater","File not found! "+e);
		} catch (IOException e) {
			Log.w("VOUpdater","IOException! "+e);
		}
	}

	private AlertDialog makeDownloadDialog() {
		AlertDialog.Builder builder = makeAlertDialogBuilder();

		AlertDialog downloadAlert = builder.setMessage("Approximately " +
				300 + 
						" Megabytes must be downloaded for installation.  " +
						"It is recommended that your device be plugged in and connected to the internet via WiFi (802.11) or ethernet.")
				.setCancelable(false)
				.setOnKeyListener(new AlertDialog.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    	if(debugPrint)
		    		Log.i("VOUpdater","onKey: " + keyCode + ", " + event);
		        return false;
		    }
		})
		.setPositiveButton(buttonPositivePrefixText + "Download and Install", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Continues into downloadMedia, which fetches the manifest and downloads every
				// line.
				downloadMedia();
			}
		}).setNegativeButton(buttonNegativePrefixText+"Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
					VOUpdater.this.quit();
				}
		}).create();
		return downloadAlert;
	}

	private AlertDialog makeRunDemoDialog() {
		AlertDialog.Builder builder = makeAlertDialogBuilder();

		AlertDialog runDialog = builder.setMessage("Vendetta Online is now installed!  Would you like to run the Tutorial?")
				.setCancelable(false)
		.setOnKeyListener(new AlertDialog.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    	if(debugPrint)
		    		Log.i("VOUpdater","onKey: " + keyCode + ", " + event);
		        return false;
		    }
		})
		.setPositiveButton(buttonPositivePrefixText + "Run Tutorial", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
					runDemoTutorialGame(false, true, false);
			}
		}).setNegativeButton(buttonNegativePrefixText+"No thanks.", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
					// Declining leaves the launcher open with focus on Play.
					playbutton.requestFocus();
				}
		}).create();
		return runDialog;
	}

	private AlertDialog makeJoystickSupportDialog() {
		AlertDialog.Builder builder = makeAlertDialogBuilder();
		builder.setMessage("We have detected that a joystick may be plugged in to your device. In order to use this joystick, a special version of the game must be run, which may be slightly slower than usual. Would you like to use the joystick?")
			.setCancelable(false)
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (debugPrint)
					Log.i(TAG, "onKey: " + keyCode + ", " + event);
				return false;
			}
		})
		.setPositiveButton(buttonPositivePrefixText + "Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Yes sets useJoystick, which makes part 3 launch the alternate game activity.
				runDemoTutorialGame(false, false, true);
			}
		})
		.setNegativeButton(buttonNegativePrefixText + "No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				runDemoTutorialGame(false, false, false);
			}
		});
		return builder.create();
	}
	
	private void warnAboutDownload() {
		try {
			// Skipped while finishing; any exception from show is ignored.
			if (!isFinishing()) {
				Log.i(TAG, "Showing downloadD");
				downloadD.show();
			}
		} catch (Exception x) {
		}
	}

	public int getNumJoysticks() {
	    int numJoysticks = 0;
	    // The InputDevice queries need API 12 or later; earlier versions report 0.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
		try {
		    int[] devIDs = InputDevice.getDeviceIds();
		    for (int idx = 0; idx < devIDs.length; idx++) {
			InputDevice dev = InputDevice.getDevice(devIDs[idx]);
			Log.i(TAG, "InputDevice.getDevice(" + devIDs[idx] + ").getSources() = " + dev.getSources());
			final int LEGACY_JOY = InputDevice.SOURCE_CLASS_JOYSTICK | InputDevice.SOURCE_JOYSTICK;
			// Counts devices whose source mask includes every bit of both joystick constants.
			if ((dev.getSources() & LEGACY_JOY) == LEGACY_JOY)
			    numJoysticks++;
		    }
		} catch (NoClassDefFoundError err) {
		    // InputDevice API unavailable; keep the count found so far
		}
	    }
	    return numJoysticks;
	}

	public void onSignupClick(View view) {
		openSignupPage();
	}

	@Override
	public void onBackPressed() {
		// Back ends the whole process rather than only this screen.
		System.exit(0);
		super.onBackPressed();
	}	
	
	public void runDemoTutorialGame(Boolean runDemo, Boolean runDemoLoop, Boolean useJoystick) {
		__inVRMode = inVRMode;
		// Outside VR, missing media stops the launch and offers a fresh update or reinstall.
		if (!__inVRMode && !appMediaFilesExist(baseDirName)) {
			if (appdirErrorD == null)
				appdirErrorD = makeAppDirErrorDialog();
			if (!isFinishing()) {
				Log.i(TAG, "Showing appdirErrorD");
				appdirErrorD.show();
			}
			return;
		}

		__runDemo = runDemo;
		__runDemoLoop = runDemoLoop;
		__useJoystick = useJoystick;

		// Non-console devices with no stored tvMode are asked once per instance, but only if the
		// TV feature is present; the flag is set before that test. Consoles get tvMode 1 written
		// on every launch.
		if (!alreadyAskedTVMode && !isConsole && getTVMode(baseDirName + "/config.ini") == -1) {
			alreadyAskedTVMode = true;
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION)) {
				makeTVModeDialog(runDemo, runDemoLoop, useJoystick).show();
				return;
			}
		} else if (isConsole) {
			setTVMode(baseDirName + "/config.ini", 1);
		}

		// Written here as well as in updateGivenSDCard, so demo and tutorial launches also start
		// with startDemo false.
		SharedPreferences.Editor prefs = getSharedPreferences("VODispatcher", MODE_PRIVATE).edit();
		prefs.putBoolean("startDemo", false);
		prefs.apply();

		// The library copy runs on a worker thread; the task's onPostExecute then launches on the
		// UI thread.
		new runDemoTutorialGamePart2Task().execute();
	}

	/**
	 * Runs on the worker thread of runDemoTutorialGamePart2Task and copies the driver libraries
	 * from the media directory into the private files directory.
	 */
	private void runDemoTutorialGamePart2() {
		// Copy native libraries.
		VOUtils.copyFile(baseDirName + "/drivers/libvendettanative.so", dirData + "/libvendettanative.so");
		VOUtils.copyFile(baseDirName + "/drivers/libvoaudionative.so",  dirData + "/libvoaudionative.so");
		VOUtils.copyFile(baseDirName + "/drivers/libopengles.so",       dirData + "/libopengles.so");
		VOUtils.copyFile(baseDirName + "/drivers/libopengles3.so",       dirData + "/libopengles3.so");
		VOUtils.copyFile(baseDirName + "/drivers/libgkvc.so",	        dirData + "/libgkvc.so");
		
		// VR.
		if (__inVRMode) {
			// vr_impl 1 needs two VR libraries; every other value needs a single different one.
			if (vr_impl == 1) {
				VOUtils.copyFile(baseDirName + "/drivers/libvrapi.so",  dirData + "/libvrapi.so");
				VOUtils.copyFile(baseDirName + "/drivers/libovrplatformloader.so",  dirData + "/libovrplatformloader.so");
			} else {
				VOUtils.copyFile(baseDirName + "/drivers/libgvr.so",  dirData + "/libgvr.so");
			}
		}
	}

	private void runDemoTutorialGamePart3(Boolean runDemo, Boolean runDemoLoop, Boolean useJoystick) {
		String className;
		// Without a joystick on API 9 or later, the updater finishes itself and launches
		// VONativeActivity, after telling the native VR interface to finish in VR; with a joystick
		// the updater stays and VendettaOnline is launched.
		if (!useJoystick && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			finish();
			statlineText = null;
			if (__inVRMode)
				nativeFinishAppInterface();
			className = "com.brimelio.vendetta.VONativeActivity";
		} else {
			className = "com.brimelio.vendetta.VendettaOnline";
		}

		Log.i(TAG, "Running " + className + " (runDemo=" + runDemo + ", runDemoLoop=" + runDemoLoop + ", useJoystick=" + useJoystick + ")");

		Intent i = new Intent();
		Bundle bundle = new Bundle();
		bundle.putBoolean("runDemo", runDemo);
		bundle.putBoolean("runDemoLoop", runDemoLoop);
		// doNotExit from the display check travels to the game under this key.
		bundle.putBoolean("signalUpdaterToExit", doNotExit);
		i.putExtras(bundle);
		i.setClassName(getPackageName(), className);

		if (__inVRMode) {
			// VR launches in a new task.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		Log.v(TAG, "launching in 2D: " + i);
		if (mFirebaseAnalytics != null) {
			mFirebaseAnalytics.logEvent("updater_running_game", null);
		}
		// With no running updater instance the process ends instead of launching; startedGame is
		// set afterwards either way.
		if (mIsRunning) {
			Log.d(TAG,"starting activity " + i.getComponent().flattenToString());
			Log.d(TAG,Arrays.toString(Thread.currentThread().getStackTrace()));
			startActivity(i);
		} else {
			System.exit(0);
		}
		startedGame = true;
	}

	public void onDemoClick(View view) {
		// The demo button sets runDemo; the tutorial button below sets runDemoLoop.
		runDemoTutorialGame(true, false, false);
	}
	
	public void onTutorialClick(View view) {
		runDemoTutorialGame(false, true, false);
	}

	public void onOptionsClick(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Shows the options layout in a plain dialog whose Back button only closes it.
		builder.setView(getLayoutInflater().inflate(R.layout.options, null))
			.setNegativeButton("Back", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		builder.create().show();
	}
	
	public void onPlayClick(View view) {
		// The joystick prompt only appears up to API 12 and not for one manufacturer; other
		// devices launch directly.
		if (getNumJoysticks() > 0 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1 && !Build.MANUFACTURER.equals("OUYA")) {
			Log.i(TAG, "Showing useJoystickD");
			useJoystickD.show();
		} else {
			runDemoTutorialGame(false, false, false);
		}
	}
	
	public void onHelpClick(View view) {
		Uri webpage = Uri.parse("https://www.spacegame.example/h/manual/android/introduction.html");
		Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
		// Checks that a browser can handle the page before launching, and shows the failure dialog
		// otherwise.
		if (webIntent.resolveActivity(getPackageManager()) != null){
			try{
				Log.d(TAG,"starting activity " + webIntent);
				Log.d(TAG,Arrays.toString(Thread.currentThread().getStackTrace()));
				startActivity(webIntent);
			} catch (Exception failedAction) {
				makeFailedActionDialog().show();
			}
		} else {
			makeFailedActionDialog().show();
		}
	}
	
	public void onCancelClick(View view) {
		// quit ends the process, so the flag change after it has no effect in practice.
		quit();
		playEnabled = false;
	}
	
	public void updatedUpdater_test() {
		allowPlay();
	}
	
	public void updatedUpdater() {
		if (debugPrint) Log.i(TAG, "updatedUpdater gameUpdateStarted=" + gameUpdateStarted);
		// Captured before the flags are set, so only the first call in a process starts an
		// UpdateTask; later calls re-initialise the native client on the calling thread.
		final Boolean subsequentUpdateUpdaterCall = gameUpdateStarted;
		updateOngoing = true;
		gameUpdateStarted = true;
		updateUpdater = false;
		cancel = false;
		if (mFirebaseAnalytics != null) {
			mFirebaseAnalytics.logEvent("updater_start_game_update", null);
		}

		if (subsequentUpdateUpdaterCall) {
			InitUpdateClient2(baseDirName);
			return;
		}

		ut = new UpdateTask();
		ut.execute();
	}

	public void allowPlay() {
		// Releases the locks first, since no further download follows.
		allowSleep();
		// Play is enabled only when the media files check passes.
		playEnabled = appMediaFilesExist(baseDirName);
		if (showMOTDandButtons) {
			playbutton.setEnabled(playEnabled);
			playbutton.requestFocus();
			demobutton.setEnabled(playEnabled);
			if (tutorialbutton != null)
				tutorialbutton.setEnabled(playEnabled);
		}
		SharedPreferences.Editor prefs = getPreferences(MODE_PRIVATE).edit();
		prefs.putBoolean("isInstalled", true);
		prefs.apply();
		// Without buttons, the game starts as soon as play is allowed.
		if (!showMOTDandButtons) {
			runDemoTutorialGame(false, false, false);
		}
	}
	
	public void updatedGame() {
		if (mFirebaseAnalytics != null) {
			mFirebaseAnalytics.logEvent("updater_game_updated", null);
		}
		if (debugPrint) Log.i(TAG, "updatedGame");
		updateOngoing = false;

		// The alerts come before the choice, so a launcher that failed twice warns before play
		// continues.
		failureAlerts();
		// Store installs are told to update in their store; other installs get installAPK while
		// both failure counts are under 2; anything else allows play with the current launcher.
		if (newAPKAvailable() && installedFromMarket)
			sendToMarket();
		else if (newAPKAvailable() && installedFromAmazonAppstore)
			sendToAmazonAppstore();
		else if (newAPKAvailable() && failures("apk_change_setting") < 2 && failures("apk_install") < 2)
			installAPK();
		else
			allowPlay();
	}

	public void pubProg(String word) {
		// Splits "key:value" at the first colon only, e.g. "motd:a:b" gives the value "a:b".
		// progmsg updates the second line directly; other keys go to the running UpdateTask, and
		// once it has stopped only motd is applied.
		String[] tok = word.split(":", 2);
		if (tok[0].equals("progmsg")) {
			statline2.SetText(tok[1]);
			if (inVRMode)
				setVRDescription2(tok[1]);
		} else {
			if (ut.getStatus() == AsyncTask.Status.RUNNING)
				ut.pubProg(word);
			else 
				if (showMOTDandButtons && tok[0].equals("motd")) {
					motdText = tok[1];
					if (motdText == null) motdText = "";
					motd.setText(motdText);
				}
		}
	}
	
	private void OnManifestChecked(Boolean newAssetsAvailable) {
		Log.d(TAG, "Manifest checked: " + newAssetsAvailable);
		// A check that passed for every line offers the download outside VR; VR or a failed check
		// goes straight on without new assets.
		if (!inVRMode && newAssetsAvailable)
			makeNewAssetsAvailableDialog().show();
		else 
			updateGivenSDCard(false);
	}

	/**
	 * Without a task there is no per-chunk progress; the manifest fetch uses this form.
	 */
	private long downloadFile(String downloadUrl, String fileName) {
		return downloadFile(downloadUrl, fileName, null);
	}

	private Boolean checkFile(String fileURL) {
		Log.i(TAG, "checkFile: " + fileURL);
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(fileURL);
			urlConnection = (HttpURLConnection) url.openConnection();
			// The file isn't read: a 30-second connect and read timeout, and a status of 200 or
			// 206, decide the answer.
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(30000);

			int responseCode = urlConnection.getResponseCode();

			if (!(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL)) {
				String message = "Error/5 " + responseCode + " while retrieving file from " + fileURL;
				Log.e(TAG, message);
				sendErrorLog("httperror", message);
				return false;
			}
			return true;
		} catch (final UnknownHostException uhe) {
			String message = "Error/6 while checking file from " + fileURL + " Unknown Host";
			Log.e(TAG, message);
			uhe.printStackTrace();
			sendErrorLog("httperror", message);
		} catch (final Exception ex) {
			String message = "Error/7 checking file from " + fileURL + " exception: " + ex.toString();
			Log.e(TAG, message);
			ex.printStackTrace();
			sendErrorLog("httperror", message);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return false;
	}

	private class runDemoTutorialGamePart2Task extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			runDemoTutorialGamePart2();
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			runDemoTutorialGamePart3(__runDemo, __runDemoLoop, __useJoystick);
		}
	}


    /**
     * Stall detector for downloads; the worker thread writes currentbytesreadsofar and the timer
     * thread compares it every 2 seconds.
     */
    private class StalledTimerTask extends TimerTask
    {
        public long oldbytesreadsofar;
        public long currentbytesreadsofar;

        public void run()
        {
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
	
	// returns -1 when nothing went wrong; after an error, the bytes downloaded by this call (not including existing data)
	private long downloadFile(String fromurl, String tofile, DownloadMediaFileTask dt) {
		// Results: -1 for a complete file, which includes a 416 and a plain 200 answer to a
		// resumed request; 0 for any other status besides 200 or 206; after an exception, the
		// bytes written by this call, which DownloadMediaFileTask uses to judge retries.
		Boolean error = false;
		long downloadedbytes = 0;
		try{
		// The length of the target file, 0 when it doesn't exist.
		long existingSize = new File(tofile).length();
		
		mHandler.post(new Runnable() {
			
			public void run() {
				statline.setText("Negotiating connection...");
				if(inVRMode) {
					setVRDescription(statlineText);
				}
			}
		});
		
		URL url = new URL(fromurl);
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		// Asks for an unencoded body, so Content-Length and byte counts match what lands in the
		// file.
		connection.setRequestProperty("Accept-Encoding", "identity");
		// Resumes when more than 10,000,000 bytes exist or any .rlb file is partly there, e.g. a
		// 5,000,000-byte media10.rlb sends "Range: bytes=5000000-".
		if((existingSize > 10000000) || ((existingSize > 0) && tofile.contains(".rlb"))) {
			//we already have some data, resume from there
			connection.setRequestProperty("Range", "bytes="+existingSize+"-");
		} else {
			// Other partial files, e.g. a 5,000,000-byte manifest, count as size 0 and are
			// rewritten from the start, since append stays false below.
			existingSize = 0;
		}
		if(debugPrint) {
			Log.i("VOUpdater", "GET " + fromurl + " \nRange: bytes="+existingSize+"-");
		}
		
		progbarPercent = 0;
		mHandler.post(new Runnable() {
			
			public void run() {
				progbar.setIndeterminate(false);
				if(inVRMode) {
					setVRPercent(0);
				}
			}
		});
		
		// The timer is shared with UpdateTask, so any previous one is stopped before being
		// replaced.
		if(connectionprogresstimer != null) {
			connectionprogresstimer.cancel();
			connectionprogresstimer.purge();
		}
		
		connectionprogresstimer = new Timer();
		final TimerTask connectionprogresstimerTask = new TimerTask() {
	    	
	        @Override
	        public void run() {
	            mHandler.post(new Runnable() {

	                public void run() {
	                	progbar.setProgress(progbarPercent);
    					if(inVRMode) {
    						setVRPercent((float)(progbarPercent)/100.0f);
    					}
	                }
	            });
	            progbarPercent = progbarPercent + 1;
	        }
	    };
		
		// Fake progress while connecting: one percent every 250 ms, so 100 ticks, or 25 seconds,
		// reach 100.
		connectionprogresstimer.scheduleAtFixedRate(connectionprogresstimerTask, 0, 250);
		
		long bytesreadsofar = 0;
		long expectedsize = -1;
		
		try {
			// The 15-second limits apply to the connect and to each read.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int status = connection.getResponseCode();
			
			if((status != HttpURLConnection.HTTP_OK) && (status != HttpURLConnection.HTTP_PARTIAL)) {
				if(connectionprogresstimer != null) {
					connectionprogresstimer.cancel();
					connectionprogresstimer.purge();
					connectionprogresstimer = null;
					mHandler.post(new Runnable() {
						
						public void run() {
							progbar.setProgress(100);
							if(inVRMode) {
								setVRPercent(1);
							}
						}
					});
				}
				// A range starting at or past the end of the file means the file is already
				// complete.
				if(status == 416) {
					//requested range is not satisfiable
					return -1;
				}
				String errorstr = "Error/1 " + status + " while retrieving file from " + fromurl;
				Log.e("VOUpdater", errorstr);
				sendErrorLog("httperror", errorstr);
				return 0;
			}
			
			Map<String, List<String>> headers = connection.getHeaderFields();
			if (debugPrint) {
				Log.i("VOUpdater", "headers = " + headers);
			}
			
			// -1 if the size is unknown
			expectedsize = connection.getHeaderFieldInt("Content-Length", -1);
			
			if (debugPrint) {
				Log.i("VOUpdater", "GET Content-Length = " + expectedsize);
			}
			
			// A plain 200 to a request that carried a Range means the server ignored it; the
			// partial file is kept and the call reports success.
			if((status == HttpURLConnection.HTTP_OK) && (existingSize > 0)) {
				if(connectionprogresstimer != null) {
					connectionprogresstimer.cancel();
					connectionprogresstimer.purge();
					connectionprogresstimer = null;
					mHandler.post(new Runnable() {
						
						public void run() {
							progbar.setProgress(100);
							if(inVRMode) {
								setVRPercent(1);
							}
						}
					});
				}
				if(debugPrint) {
					Log.v("VOUpdater", "status 200 but existing size is > 0. assuming file is downloaded already.");
				}
				connection.disconnect();
				return -1;
			}
			
			// Example: Content-Length 1,000,000 with 5,000,000 bytes on disk gives an expected
			// size of 6,000,000.
			if(expectedsize > 0) {
				// the content length only covers the part after the existing data
				expectedsize += existingSize;
			}
			
			// From here the fake-progress timer is replaced by the stall detector, first checking
			// after 2 seconds.
			connectionprogresstimer.cancel();
			connectionprogresstimer.purge();
			connectionprogresstimer = null;
			
			final StalledTimerTask stalledTimerTask = new StalledTimerTask();
			connectionprogresstimer = new Timer();
			connectionprogresstimer.scheduleAtFixedRate(stalledTimerTask, 2000, 2000);
			
			InputStream in = new BufferedInputStream(connection.getInputStream());
		    
		    // Counting from the existing size makes the percentage cover the whole file, not only
		    // this request.
		    bytesreadsofar = existingSize;
			stalledTimerTask.oldbytesreadsofar = bytesreadsofar;
			stalledTimerTask.currentbytesreadsofar = bytesreadsofar;
		    
		    Boolean append = false;
		    // Appending only when resuming; otherwise the file is truncated and rewritten.
		    if (existingSize > 0) {
		    	//resuming
		    	append = true;
		    }
		    
		    FileOutputStream out = null;
		    try {
			    out = new FileOutputStream(tofile, append);
			    
		        byte[] buf = new byte[8192];
		        int len;
		        // The running total includes bytes already on disk before the resume.
		        num_bytes_downloaded += existingSize;
		        // The status label replaces "Negotiating connection..." now that data is flowing.
		        mHandler.post(new Runnable() {
					
					public void run() {
						statline.setText(statlineText);
						if(inVRMode) {
							setVRDescription(statlineText);
						}
					}
				});
		        downloadedbytes = 0;
		        while ((len = in.read(buf, 0, buf.length)) != -1) {
		        	if (len > 0) {
		        		downloadedbytes += len;
			            bytesreadsofar += len;
			            
			            stalledTimerTask.currentbytesreadsofar = bytesreadsofar;
			            
			            num_bytes_downloaded += len;
			            if (dt != null) {
			            	if (expectedsize > 0) {
			            		// Example: 5,500,000 of 6,000,000 bytes publishes (5,500,000 /
			            		// 6,000,000) * 100, truncated to 91.
			            		dt.pubProg((int) ((((float) bytesreadsofar) / ((float) expectedsize)) * 100));
			            		String stat2text = bytesreadsofar + " / " + expectedsize;
			            		statline2.SetText(stat2text);
			            		if(inVRMode) {
			            			setVRDescription2(stat2text);
			            		}
			            	} else {
			            		// An unknown size publishes -1, which onProgressUpdate turns into
			            		// an indeterminate bar.
			            		dt.pubProg(-1);
			            		String stat2text = bytesreadsofar + "";
			            		statline2.SetText(stat2text);
			            		if(inVRMode) {
			            			setVRDescription2(stat2text);
			            		}
			            	}
			            }
		        	}
		            out.write(buf, 0, len);
		        }
		        
		        if(debugPrint) {
					Log.i("VOUpdater", "   bytesreadsofar = " + bytesreadsofar);
				}
		    } catch (Exception e) {
		    	// downloadedbytes keeps the count reached before the failure, which the caller
		    	// uses to decide whether to reset its failure count.
		    	error = true;
		    	connection.disconnect();
		    	String errorstr = "Error/2 while retrieving file from " + fromurl + " exception: " + e.toString();
		    	errorstr += "\nbytesreadsofar:" + bytesreadsofar + ", existingSize:" + existingSize + ", expectedsize:" + expectedsize;
		    	Log.e("VOUpdater", errorstr);
		    	e.printStackTrace();
		    	sendErrorLog("httperror", errorstr);
		    } finally {
		    	try {
		    		connection.disconnect();
		    	} catch (Exception e) {}
		    	try {
		    		in.close();
		    	} catch (Exception e) {}
		    	if (out != null) {
		    		try {
		    			out.close();
		    		} catch (Exception e) {}
		    	}
		    }
		
		} catch (UnknownHostException e) {
			error = true;
			connection.disconnect();
			String errorstr = "Error/3 while retrieving file from " + fromurl + " Unknown Host";
			errorstr += "\nbytesreadsofar:" + bytesreadsofar + ", existingSize:" + existingSize + ", expectedsize:" + expectedsize;
			Log.e("VOUpdater", errorstr);
			e.printStackTrace();
			sendErrorLog("httperror", errorstr);
		} catch (Exception e) {
			error = true;
			connection.disconnect();
			String errorstr = "Error/4 retrieving file from " + fromurl + " exception: " + e.toString();
			errorstr += "\nbytesreadsofar:" + bytesreadsofar + ", existingSize:" + existingSize + ", expectedsize:" + expectedsize;
			Log.e("VOUpdater", errorstr);
			e.printStackTrace();
			sendErrorLog("httperror", errorstr);
		} finally {
			Log.w("VOUpdater", "Would clean up http client if I knew how.");
			connection.disconnect();
		}
			
		} catch (Exception e) {
			// Failures before the response, such as a malformed URL, land here with 0 bytes
			// downloaded.
			error = true;
			String errorstr = "Error/13 retrieving file from " + fromurl + " exception: " + e.toString();
			Log.e("VOUpdater", errorstr);
			e.printStackTrace();
			sendErrorLog("httperror", errorstr);
		}
		
		// Every exit that reaches this point stops whichever timer is still running.
		if(connectionprogresstimer != null) {
			connectionprogresstimer.cancel();
			connectionprogresstimer.purge();
			connectionprogresstimer = null;
		}
		
		return error ? downloadedbytes : -1;
	}	

	/**
	 * Native entry points; calling one before its library is loaded throws UnsatisfiedLinkError,
	 * which onDestroy, quit and UpdateTask catch.
	 */
	public native void CloseWGAFUPD();
	public native void ReloadWGAFUPD();
	public native void InitUpdateClient2(String userdownloaddirectory);
    public native int EstablishUpdateClientUpdater();
	public native int EstablishUpdateClientGame();
    public native int EstablishUpdateClientGameGeneric(String userdownloaddirectory);
	/**
	 * UpdateTask calls this on its worker thread and goes on only after it returns.
	 */
	public native void NetworkLoop();
	public native void ShutdownUpdateClient();
    public native int GetUpdaterABI();

    public static native void initializeAssetManager(AssetManager a);

    /**
     * Static setters for the VR status display; each VR branch calls them next to the matching 2D
     * view update.
     */
    public static native void setVRDescription(String description);
    public static native void setVRDescription2(String description);
    public static native void setVRPercent(float percent);
    public static native long isNativeAppInterfaceFinished();
    public static native long nativeFinishAppInterface();

    /**
     * getMemTotal
     * Get the device memory size.
     */
    public long getMemTotal()
    {
    	// 0x40000 is 262144 kB, above the 250000 kB threshold in onCreate(), so an unreadable
    	// meminfo doesn't trigger the low-RAM dialog.
    	long mem = 0x40000; // Probably a pretty safe minimum.
    	LineNumberReader reader = null;
    	
    	try {
    		reader = new LineNumberReader(new FileReader("/proc/meminfo"));
			
			while (true)
			{
				String line = reader.readLine();
				
				if (line == null)
					break;
				
				// A line like "MemTotal:  3882116 kB" splits into MemTotal, 3882116 and kB; the
				// value is in kB.
				String[] tokens = line.split("[ :]+", 3);
				
				// The last MemTotal line in the file decides the result.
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
    	// The message is logged here and again in the task; the report goes through
    	// WatchdogService.sendLog on a background thread so the caller doesn't wait, and any
    	// exception is only printed.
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
        // The app's private files directory as an absolute path, the same directory dirData is set
        // to.
        return getFilesDir().getAbsolutePath();
    }
	
    /**
     * getExternalVOStorageDirectory
     * Returns the VOStorageDirectory.
     */
    public String getExternalVOStorageDirectory()
    {
        // Same base directory as baseDirName, looked up fresh on each call.
        return VOUtils.getBaseDir(this).getAbsolutePath();
    }
		
    /**
     * getNativeLibraryDirectory
     * Returns the nativeLibraryDirectory.
     */
    public String getNativeLibraryDirectory()
    {
        String nldir = "";
        try
        {
            // Reads nativeLibraryDir from the component that launched this activity.
            ComponentName cn = getIntent().getComponent();
            PackageManager pm = this.getPackageManager();

            ActivityInfo ai = pm.getActivityInfo(cn, 0);

            Log.i("VOUpdater", "getNativeLibraryDirectory1 ai.applicationInfo.nativeLibraryDir: " + ai.applicationInfo.nativeLibraryDir);
            nldir = ai.applicationInfo.nativeLibraryDir;
        } catch (PackageManager.NameNotFoundException e)
        {
            // A failed lookup, or any Error, falls back to the lib folder under /data/data and the
            // package name.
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
        // Queries the GL context current on the calling thread, unlike gl_extensions, which the
        // probe captured once.
        return GLES20.glGetString(GLES20.GL_EXTENSIONS);
    }

    private String GetCurrentUpdaterABI()
    {
        int c = 0x01;

        try
        {
            // Without the native library the code stays 0x01, which maps to "etc1".
            c = GetUpdaterABI();
        } catch(UnsatisfiedLinkError e)
        {
            // native library unavailable; fall back to the default ABI
        }

        // Codes 3, 2, 4 and 5 map to their own names; every other code, including 1, gives "etc1".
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
        // App bundles use the fixed name media.rlb.
        if (isAppBundle == true) {
            String s = "media.rlb";

            Log.d("VOUpdater", "getFullExpansionFileName returning '" + s + "'");

            return s;
        }

        String t = VODownloaderActivity.getFullExpansionFileNameAndPath(mainf, fvc, this);

        // A null from the helper becomes an empty string.
        if (t == null)
            t = "";

        return t;
    }	

    private static boolean isInsideBaseDir(String name)
    {
        try
        {
            // Both paths are canonicalised, so ".." and symbolic links are resolved before the
            // walk up the parents.
            File base = new File(baseDirName + "/").getCanonicalFile();
            File target = new File(baseDirName + "/" + name).getCanonicalFile();

            // Only a strict ancestor counts: "drivers/libgkvc.so" reaches base via its parents and
            // passes, while "../x" and an empty name never reach base and are rejected.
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
        /**
         * Set before execute; the task then only checks each URL's response instead of
         * downloading.
         */
        public Boolean checkOnly = false;

    	 /**
    	  * Handles the manifest lines it is given, one per task as used here, and returns false
    	  * only when a line fails.
    	  */
    	 protected Boolean doInBackground(String...passes)
    	 {
             if (debugPrint) Log.i("VOUpdater", "DownloadMediaFileTask::doInBackground");

    		 for(int i=0; i<passes.length; i++)
    		 {
    			 String [] s = passes[i].split("\\|", 2);

                 Log.i("VOUpdater", "DT dIB: " + passes[i]);

    			 if (s.length == 2)
    			 {
                     // A URL that isn't http or https, or a path that leaves the base directory,
                     // ends the loop without downloading, and the task still returns true.
                     if (s[1].startsWith("http://") == false && s[1].startsWith("https://") == false)
                         break;

                     if (isInsideBaseDir(s[0]) == false)
                         break;

                     Boolean success = false;

                     // After a switch to the fallback host earlier in this process, each later
                     // line is rewritten before its first attempt.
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

                         // Each attempt under 16384 bytes counts as a failure, while a larger
                         // partial result resets the count and retries. Five failures switch to
                         // the fallback host once; five more, e.g. ten attempts of 0 bytes in a
                         // row, end the loop.
                         while (success == false && cancelFailures == false && failurecount < 5)
                         {
                             long bytesdownloaded = downloadFile(
                                     s[1], baseDirName + "/" + s[0], this);

                             // -1 means the file is complete; a -2 would stop retrying at once and
                             // be reported as a full device.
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

                                 // The static flag keeps the fallback host for later lines, and it
                                 // makes the next run of five failures end the loop instead of
                                 // switching again.
                                 useDownloadVendettaOnlineCom = true;
                                 failurecount = 0;
                             }
                         }

                         // After the loop, a failure is reported and the progress bar is finished
                         // before the error is shown on the UI thread.
                         if (success == false)
                         {
                             if (cancelFailures == true)
                             {
                                 sendErrorLog("httperror", "Error/12 Failure in download. device is full. totalbytesdownloaded = "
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

                                 // If the device is full, we can't download the assets. make an error message and get out.
                                 runOnUiThread(new Runnable() {
                                     public void run() {
                                         try {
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

                     // A failed line stops the task with false, which onPostExecute uses to stop
                     // the chain.
                     if (success == false)
                         return success;
                 }
             }
    		 
    		 return true;
    	 }

    	 /**
    	  * Lets downloadFile publish progress from the worker thread; onProgressUpdate then
    	  * applies it on the UI thread.
    	  */
    	 public void pubProg(Integer progress) 
    	 {
    		 publishProgress(progress);
    	 }

         @Override
    	 protected void onProgressUpdate(Integer... progress)
    	 {
    		 // Only the last published value is applied.
    		 int i = progress.length-1;

             if (progress[i] >= 0) {
                 progbar.setIndeterminate(false);
                 progbar.setProgress(progress[i]);
                 if (inVRMode == true)
                     setVRPercent(progress[i]/100.0f);
             } else {
                 progbar.setIndeterminate(true);
                 if (inVRMode == true)
                     setVRPercent(-1);
             }
    	 }

    	 /**
    	  * Chains the manifest: while lines remain and no check has failed, the next line gets a
    	  * new task; otherwise the manifest is deleted and the flow moves on.
    	  */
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

                 // A failed check ends the chain at once, even with lines left.
                 if (dts_line.isEmpty() == false && !(checkOnly == true && result == false)) {
                     String line = dts_line.remove(0);

                     if (checkOnly == true) {
                         statlineText = "Checking for new assets...";
                     } else if (result == true) {
                         statlineText = "Downloading assets ("
                                 + (num_files_to_download - dts_line.size()) + "/" + num_files_to_download + ")...";
                     }

                     // After a failed download the next line is removed but not started; the chain
                     // stops with the manifest file kept, so the next launch sees an interrupted
                     // download.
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

                     // A check pass reports its result; a finished download continues with
                     // updateGivenSDCard(false).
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
		/**
		 * Fetches the manifest into the media directory with the current time appended, e.g.
		 * urlManifest followed by 12345, and returns true only when downloadFile reports -1.
		 */
		protected Boolean doInBackground(Void...passes)
		{
            if (debugPrint) Log.i("VOUpdater", "DownloadFileListTask::doInBackground");

            long curtime = System.currentTimeMillis();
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
                    setVRPercent(progress[i]/100.0f);
            } else {
                progbar.setIndeterminate(true);
                if (inVRMode == true)
                    setVRPercent(-1);
            }
		}

        /**
         * By default the manifest goes straight to a full download, even after a failed fetch; if
         * no manifest exists, that call falls into its exception path and re-enters
         * updateGivenSDCard(true).
         */
        protected void onPostExecute(Boolean result)
        {
            progbar.setIndeterminate(false);
            progbar.setProgress(100);
            if (inVRMode == true)
                setVRPercent(1.0f);
            statline2.SetText("");
            if (inVRMode == true)
                setVRDescription2("");

            downloadMediaGivenFileList(false);
        }
	}

    private class UpdateTask extends AsyncTask<Void, String, Void> {

        /**
         * Reused for each message split in onProgressUpdate.
         */
        private String[] words = new String[2];

        @Override
        protected Void doInBackground(Void... args) {
            if (debugPrint) {
                Log.i("VOUpdater", "UpdateTask::doInBackground");
            }

            try {
                // The native client is initialised before any progress or establish call; if the
                // library is missing, Error/9 is reported and a reinstall message shown.
                VOUpdater.this.InitUpdateClient2(baseDirName);
            } catch (UnsatisfiedLinkError e) {
                Log.w("VOUpdater", "UnsatisfiedLinkError when attempting to call InitUpdateClient2");
                e.printStackTrace();
                String errMsg = "Error/9 UnsatisfiedLinkError when attempting to call InitUpdateClient2: " + e;
                VOUpdater.this.sendErrorLog("updatererror", errMsg);
                VOUpdater.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!VOUpdater.this.isFinishing()) {
                                // Details are null because Error/9 has already been sent.
                                VOUpdater.this.horribleError("Corrupt installation. Please reinstall.", null);
                            }
                        } catch (Exception e) {
                            Log.e("VOUpdater", "Exception: " + e);
                        }
                    }
                });
                return null;
            }

            // Fake progress rises one percent every 250 ms until the first "prog" message stops
            // the timer.
            progbarPercent = 0;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    progbar.setIndeterminate(false);
                }
            });

            if (connectionprogresstimer != null) {
                connectionprogresstimer.cancel();
                connectionprogresstimer.purge();
            }

            // Advance the progress bar slowly until the server reports real progress
            connectionprogresstimer = new Timer();
            connectionprogresstimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progbar.setProgress(progbarPercent);
                            if (inVRMode) {
                                VOUpdater.setVRPercent(progbarPercent / 100.0f);
                            }
                        }});
                    progbarPercent++;
                }
            }
                    ,0,250);

            // When updateUpdater is set, the updater library itself is updated instead of the
            // game.
            if (updateUpdater) {
                if (debugPrint) {
                    Log.i("VOUpdater", "UpdateTask::doInBackground updateUpdater == true");
                }
                VOUpdater.this.EstablishUpdateClientUpdater();
            } else {
                Boolean useASTC = false;
                Boolean useETC1 = false;
                File mediaRLB = new File(baseDirName + "/media.rlb");
                File media10RLB = new File(baseDirName + "/media10.rlb");
                File media8RLB = new File(baseDirName + "/media8.rlb");
                // Outside VR, media.rlb present or media8.rlb absent chooses ETC1; in VR only
                // media10.rlb without media.rlb does. For example, a non-VR install with
                // media8.rlb and neither media.rlb nor media10.rlb gets ASTC.
                if ((!mediaRLB.isFile() && media10RLB.isFile()) || (!inVRMode && (mediaRLB.isFile() || !media8RLB.isFile()))) {
                    useETC1 = true;
                } else {
                    useASTC = true;
                }
                if (debugPrint) {
                    Log.i("VOUpdater", "UpdateTask::doInBackground updateUpdater == false, useETC1:" + useETC1 + ", useASTC:" + useASTC);
                }
                try {
                    if (useETC1) {
                        // VR variants differ by vr_impl; a value other than 1 or 2 makes no
                        // establish call here.
                        if (inVRMode) {
                            if (vr_impl == 1) {
                                VOUpdater.this.EstablishUpdateClientGameGeneric("-gearvrv8+etc1_LZ4HC+parts_LZ4HC");
                            }
                            else if (vr_impl == 2) {
                                VOUpdater.this.EstablishUpdateClientGameGeneric("-googlevr+etc1_LZ4HC+parts_LZ4HC");
                            }
                        } else {
                            VOUpdater.this.EstablishUpdateClientGameGeneric("+etc1+parts");
                        }
                    } else if (useASTC) {
                        if (inVRMode) {
                            if (vr_impl == 1) {
                                VOUpdater.this.EstablishUpdateClientGameGeneric("-gearvrv8+astc+parts_LZ4HC");
                            }
                            else if (vr_impl == 2) {
                                VOUpdater.this.EstablishUpdateClientGameGeneric("-googlevr+astc+parts_LZ4HC");
                            }
                        } else {
                            VOUpdater.this.EstablishUpdateClientGameGeneric("+astc+parts");
                        }
                    } else if (gl_extensions.contains("GL_IMG_texture_compression_pvrtc")) {
                        VOUpdater.this.EstablishUpdateClientGameGeneric("pvr");
                    } else {
                        VOUpdater.this.EstablishUpdateClientGame();
                    }
                } catch (UnsatisfiedLinkError e) {
                    VOUpdater.this.EstablishUpdateClientGame();
                }
            }

            if (debugPrint) {
                Log.i("VOUpdater", "UpdateTask::doInBackground establish done");
            }

            // The update runs here; the timer below is stopped only after it returns.
            VOUpdater.this.NetworkLoop();

            if (debugPrint) {
                Log.i("VOUpdater", "doInBackground networkpoll done");
            }

            // The static timer is copied to a local first, since onProgressUpdate may clear the
            // field on the UI thread at the same time.
            Timer timer = connectionprogresstimer;
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            connectionprogresstimer = null;

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progStr) {
            Boolean wasTimeOut = false;
            for (int i = 0; i < progStr.length; i++)
            {
                // Each message is "key:value", split at the first colon.
                words = progStr[i].split(":", 2);
                if (words[0].equals("progmsg")) {
                    statline2.SetText(words[1]);
                    if (inVRMode) {
                        VOUpdater.setVRDescription2(words[1]);
                    }
                } else if (words[0].equals("prog")) {
                    // Real progress replaces the fake timer, which is stopped the first time a
                    // "prog" value arrives.
                    Timer timer = connectionprogresstimer;
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                        connectionprogresstimer = null;
                    }
                    progbarPercent = Integer.parseInt(words[1]);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progbar.setIndeterminate(false);
                            progbar.setProgress(progbarPercent);
                            if (inVRMode) {
                                VOUpdater.setVRPercent(progbarPercent / 100.0f);
                            }
                        }
                    });
                } else if (showMOTDandButtons && words[0].equals("motd")) {
                  motdText = words[1];

                  if (motdText == null) {
                    motdText = "";
                  }
                  motd.setText(motdText);
              } else if (words[0].equals("status"))
              {
                  statlineText = words[1];

                  // Either failure text ends the update: both flags are cleared so the next
                  // updatedUpdater starts a new task, Error/8 is reported, and the matching dialog
                  // is shown, or in VR an offline note.
                  if (statlineText.equals("Connection failed") || statlineText.equals("Connection timed out"))
                  {
                      updateOngoing = false;
                      gameUpdateStarted = false;
                      String errMsg = "Error/8 updater connection failed: " + statlineText;
                      VOUpdater.this.sendErrorLog("updatererror",errMsg);
                      wasTimeOut = statlineText.equals("Connection timed out");
                      try {
                          if (wasTimeOut)
                          {
                              if (!isFinishing()) {
                                  Log.i("VOUpdater", "Showing timedoutUpdaterD");
                                  if (inVRMode) {
                                    VOUpdater.this.NotifyError("Connection timed out");
                                    statlineText = "Connection timed out, starting in offline mode.";
                                  } else {
                                    timedoutUpdaterD.show();
                                  }
                              }
                          } else if (!isFinishing()) {
                              Log.i("VOUpdater", "Showing failedUpdaterD");
                              if (inVRMode) {
                                VOUpdater.this.NotifyError("Connection failed");
                                statlineText = "Connection failed, starting in offline mode.";
                              } else {
                                failedUpdaterD.show();
                              }
                          }
                      } catch (Exception e) {}

                      // The native client is shut down after the dialog is shown, while this
                      // callback is still running.
                      ShutdownUpdateClient();
                  }

                  if (statlineText == null) {
                    statlineText = "";
                  }
                  statline.setText(statlineText);
                  if (inVRMode) {
                    // The VR description is posted, so it reads statlineText when the Runnable
                    // runs.
                    mHandler.post(new Runnable() {
                      @Override
                      public void run() {
                        VOUpdater.setVRDescription(statlineText);
                      }
                    });
                  }
              }
            }
        }

        /**
         * Runs on the UI thread after NetworkLoop returns; an ongoing update, or a destroyed
         * updater, counts as finished here.
         */
        protected void onPostExecute(Void result)
        {
            if (debugPrint) {
                Log.i("VOUpdater", "UpdateTask:onPostExecute result = " + result);
            }

            if (updateOngoing || !mIsRunning) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progbar.setIndeterminate(false);
                        progbar.setProgress(100);
                        if (inVRMode) {
                            VOUpdater.setVRPercent(1.0f);
                        }
                    }
                });

                statline2.SetText("");
                if (inVRMode) {
                    VOUpdater.setVRDescription2("");
                }

                // Updater update: the library is closed, replaced from the drivers folder and
                // reloaded, then updatedUpdater runs again.
                if (updateUpdater) {
                    VOUpdater.this.CloseWGAFUPD();

                    VOUtils.copyFile(baseDirName + "/drivers/libwgafupd.so", dirData + "/libwgafupd.so");

                    VOUpdater.this.ReloadWGAFUPD();

                    VOUpdater.this.updatedUpdater();
                } else {
                    // Game update: the updater library is refreshed the same way, then the game
                    // and VR libraries are copied into the private files directory.
                    VOUpdater.this.CloseWGAFUPD();

                    VOUtils.copyFile(baseDirName + "/drivers/libwgafupd.so", dirData + "/libwgafupd.so");

                    VOUpdater.this.ReloadWGAFUPD();

                    VOUtils.copyFile(baseDirName + "/drivers/libvendettanative.so", dirData + "/libvendettanative.so");

                    VOUtils.copyFile(baseDirName + "/drivers/libvoaudionative.so", dirData + "/libvoaudionative.so");

                    VOUtils.copyFile(baseDirName + "/drivers/libopengles.so", dirData + "/libopengles.so");
                    VOUtils.copyFile(baseDirName + "/drivers/libopengles3.so", dirData + "/libopengles3.so");

                    VOUtils.copyFile(baseDirName + "/drivers/libgkvc.so", dirData + "/libgkvc.so");

                    if (inVRMode) {
                        if (vr_impl == 1) {
                            VOUtils.copyFile(baseDirName + "/drivers/libvrapi.so", dirData + "/libvrapi.so");
                            VOUtils.copyFile(baseDirName + "/drivers/libovrplatformloader.so", dirData + "/libovrplatformloader.so");
                        } else {
                            VOUtils.copyFile(baseDirName + "/drivers/libgvr.so", dirData + "/libgvr.so");
                        }
                    }

                    // A raised cancel, from onPause in VR, stops here; onResume then starts the
                    // update again.
                    if (!cancel) {
                        VOUpdater.this.updatedGame();
                    }
                }
            } else {
                // After a connection failure, only the demo and tutorial buttons follow the media
                // check; in VR the game update result is still passed on unless cancelled.
                if (showMOTDandButtons) {
                    boolean mediaFilesExist = appMediaFilesExist(baseDirName);
                    demobutton.setEnabled(mediaFilesExist);
                    if (tutorialbutton != null) {
                        tutorialbutton.setEnabled(mediaFilesExist);
                    }
                } else if (inVRMode) {
                    if (!cancel) {
                        updatedGame();
                    }
                }
            }
        }

        /**
         * Lets NetworkLoop callers on the worker thread hand "key:value" messages to
         * onProgressUpdate on the UI thread.
         */
        public void pubProg(String progstr)
        {
            publishProgress(progstr);
        }
    }
	
}
