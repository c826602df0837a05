package com.brimelio.vendetta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;

public class VOUpdater extends Activity {
	private static final String TAG = "VOUpdater";
	private static final Boolean debugPrint = true;

	public static TextView motd;
	private static String motdText= "";
	public static CustomTextView statline2;
	private Boolean __runDemo;
	private Boolean __runDemoLoop;
	private boolean alreadyAskedTVMode = false;
	private Boolean __useJoystick;
	private Boolean __inVRMode;
	private static Boolean playEnabled;

	static String statlineText;

	private static Boolean showMOTDandButtons;

	public static Button playbutton;
	public static Button demobutton;
	public static Button tutorialbutton;
	static Boolean inVRMode;
	private static Integer vr_impl;
	private static Boolean isConsole;

	private static AlertDialog useJoystickD;
	private static AlertDialog downloadD;
	private static AlertDialog appdirErrorD;
	private static String buttonPositivePrefixText;
	private static String buttonNegativePrefixText;
	private static String baseDirName;
	private static String dirData;

	public static Boolean installedFromMarket;
	public static Boolean installedFromAmazonAppstore;
	public static Boolean updateUpdater;
	public static Boolean cancel;
	public static Boolean updateOngoing;
	public static Boolean gameUpdateStarted;
	public static Boolean doNotExit;
	private static UpdateTask ut;
	public static Boolean startedGame;
	public static boolean mIsRunning;
	private static FirebaseAnalytics mFirebaseAnalytics;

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
			// show() on a finishing activity would fail; any exception from show is also ignored.
			if (!isFinishing()) {
				Log.i(TAG, "Showing downloadD");
				downloadD.show();
			}
		} catch (Exception x) {
		}
	}

	public int getNumJoysticks() {
	    int numJoysticks = 0;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
		try {
		    int[] devIDs = InputDevice.getDeviceIds();
		    for (int idx = 0; idx < devIDs.length; idx++) {
			InputDevice dev = InputDevice.getDevice(devIDs[idx]);
			Log.i(TAG, "InputDevice.getDevice(" + devIDs[idx] + ").getSources() = " + dev.getSources());
			// Both bits must be set; a device reporting only one of them is not counted.
			final int LEGACY_JOY = InputDevice.SOURCE_CLASS_JOYSTICK | InputDevice.SOURCE_JOYSTICK;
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
		// The process exits here, so the super call is never reached.
		System.exit(0);
		super.onBackPressed();
	}	
	
	public void runDemoTutorialGame(Boolean runDemo, Boolean runDemoLoop, Boolean useJoystick) {
		__inVRMode = inVRMode;
		// VR mode skips the media file check, so a VR launch proceeds even when the media files
		// are absent.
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

		// The TV mode question is asked at most once per activity instance, and only when
		// config.ini has no setting (-1). On a console the setting is forced to 1 on every launch
		// instead of asking.
		if (!alreadyAskedTVMode && !isConsole && getTVMode(baseDirName + "/config.ini") == -1) {
			alreadyAskedTVMode = true;
			// On a non-TV device the flag is still set, so later launches skip this check entirely
			// and fall through to the launch.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION)) {
				// The dialog carries the three launch arguments and is expected to restart the
				// launch after the user answers; returning here keeps the game from starting
				// twice.
				makeTVModeDialog(runDemo, runDemoLoop, useJoystick).show();
				return;
			}
		} else if (isConsole) {
			setTVMode(baseDirName + "/config.ini", 1);
		}

		SharedPreferences.Editor prefs = getSharedPreferences("VODispatcher", 0).edit();
		prefs.putBoolean("startDemo", false);
		prefs.apply();

		new runDemoTutorialGamePart2Task().execute();
	}

	/**
	 * Runs on an AsyncTask worker thread, so it must not touch views. Copies the native libraries
	 * from the media directory into dirData before part 3 launches the game activity. Each copy is
	 * attempted in turn with no check here, so a missing source does not stop the remaining
	 * copies.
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
			// vr_impl 1 selects the vrapi and platform loader pair; any other value, including
			// unset ones that reach this branch, takes the gvr library.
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
		// Without a joystick on Gingerbread or later, this activity finishes before the native
		// activity is started, and statlineText is cleared so stale status text is not shown
		// later.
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
		bundle.putBoolean("signalUpdaterToExit", doNotExit);
		i.putExtras(bundle);
		i.setClassName(getPackageName(), className);

		if (__inVRMode) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		Log.v(TAG, "launching in 2D: " + i);
		if (mFirebaseAnalytics != null) {
			mFirebaseAnalytics.logEvent("updater_running_game", null);
		}
		// When the activity is no longer running, the process exits instead of starting the game.
		// startedGame is still set afterward on the path that returns.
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
		runDemoTutorialGame(true, false, false);
	}
	
	public void onTutorialClick(View view) {
		runDemoTutorialGame(false, true, false);
	}

	public void onOptionsClick(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(getLayoutInflater().inflate(R.layout.options, null))
			.setNegativeButton("Back", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		builder.create().show();
	}
	
	public void onPlayClick(View view) {
		// The joystick prompt appears only on API level 12 or lower, and never on OUYA devices.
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
		if (webIntent.resolveActivity(getPackageManager()) != null){
			try{
				Log.d(TAG,"starting activity " + webIntent.getComponent().flattenToString());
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
		quit();
		playEnabled = false;
	}
	
	public void updatedUpdater_test() {
		allowPlay();
	}
	
	public void updatedUpdater() {
		if (debugPrint) Log.i(TAG, "updatedUpdater gameUpdateStarted=" + gameUpdateStarted);
		// Saves the previous value before it is set to true below. The first call creates a fresh
		// UpdateTask; any later call reuses the update client instead of starting a second task.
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
		allowSleep();
		playEnabled = appMediaFilesExist(baseDirName);
		// The buttons exist only when the MOTD and buttons are shown; otherwise play starts at
		// once without waiting for a click. tutorialbutton may be absent from the layout.
		if (showMOTDandButtons) {
			playbutton.setEnabled(playEnabled);
			playbutton.requestFocus();
			demobutton.setEnabled(playEnabled);
			if (tutorialbutton != null)
				tutorialbutton.setEnabled(playEnabled);
		}
		SharedPreferences.Editor prefs = getPreferences(0).edit();
		prefs.putBoolean("isInstalled", true);
		prefs.apply();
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

		failureAlerts();
		// newAPKAvailable() is evaluated again in each branch. A direct install is attempted only
		// while both failure counters are below 2, so two failures of either kind fall through to
		// allowPlay.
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
		// With a limit of 2, only the first colon separates the key, so "progmsg:a:b" yields the
		// message "a:b". A word with no colon gives a one-element array, and tok[1] would then
		// throw.
		String[] tok = word.split(":", 2);
		if (tok[0].equals("progmsg")) {
			statline2.SetText(tok[1]);
			if (inVRMode)
				setVRDescription2(tok[1]);
		} else {
			// While the update task runs, non-progress words are forwarded to it; otherwise only
			// "motd" is handled and anything else is dropped.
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
		if (!inVRMode && newAssetsAvailable)
			makeNewAssetsAvailableDialog().show();
		else 
			updateGivenSDCard(false);
	}

	private long downloadFile(String downloadUrl, String fileName) {
		return downloadFile(downloadUrl, fileName, null);
	}

	private Boolean checkFile(String fileURL) {
		Log.i(TAG, "checkFile: " + fileURL);
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(fileURL);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(30000);

			int responseCode = urlConnection.getResponseCode();

			// 206 Partial Content counts as success along with 200.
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
		// Reached only after an exception has been logged and reported.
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
			// Reads the fields stored by runDemoTutorialGame rather than its arguments, so a
			// second launch started before this runs will use the newer values.
			runDemoTutorialGamePart3(__runDemo, __runDemoLoop, __useJoystick);
		}
	}
}
