package com.brimelio.vendetta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.play.core.assetpacks.AssetLocation;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.File;
import java.util.Collections;
import java.util.Random;

/**
 * Launcher and updater activity. The status text, progress, MOTD and play state live in static
 * fields, so they outlive a single activity instance and can be restored when it is recreated.
 */
@SuppressWarnings("deprecation")
public class VOUpdater extends Activity {
	private static final Boolean debugPrint = true;
	private static String motdText = "";
	public static Button playbutton;
	public static Button tutorialbutton;
	public static Button demobutton;
	public static TextView motd;
	private static String baseDirName;
	private static String dirData;
	private static String urlManifest;
	private static PowerManager pm;
	private static PowerManager.WakeLock wl;
	private static WifiManager wm;
	private static WifiManager.WifiLock wfl;
	private static Random rng;
	private static LinearLayout layout;
	private static AssetManager assetManager;
	private static AlertDialog sdcardD;
	private static AlertDialog appdirD;
	private static AlertDialog appdirErrorD;
	private static AlertDialog rundemoD;
	private static AlertDialog downloadD;
	private static AlertDialog freespaceD;
	private static AlertDialog availablememD;
	private static AlertDialog unsupportedgpuD;
	private static AlertDialog previouslycrashedD;
	private static AlertDialog interrupteddownloadD;
	private static AlertDialog failedHTTPdownloadD;
	private static AlertDialog failedUpdaterD;
	private static AlertDialog timedoutUpdaterD;
	private static AlertDialog useJoystickD;
	public static TextProgressBar progbar;
	public static TextView statline;
	public static CustomTextView statline2;
	static String statlineText;
	static Integer progbarPercent;
	private static Boolean playEnabled;
	public static Boolean firstInstall;
	private static Boolean isAppBundle;
	private static Boolean OverscanCompensation;
	private static Boolean useOBB;
	private static Boolean showMOTDandButtons;
	static Boolean inVRMode;
	public static Boolean updateOngoing;
	private String gl_vendor;
	private String gl_extensions;
	public static Boolean doNotExit;
	private static FirebaseAnalytics mFirebaseAnalytics;

	AssetPackManager assetPackManager = null;
	String assetPackLocation = "";

	public void onCreate() {
		if (debugPrint) Log.i("VOUpdater", "onCreate version:" + currentAPKVersion());
		if (debugPrint) Log.i("VOUpdater", "onCreate gl_vendor:" + gl_vendor);
		if (debugPrint) Log.i("VOUpdater", "onCreate gl_extensions:" + gl_extensions);
		if (debugPrint) Log.i("VOUpdater", android.os.Build.MANUFACTURER);
		if (debugPrint) Log.i("VOUpdater", android.os.Build.MODEL);
		if (debugPrint) Log.i("VOUpdater", android.os.Build.BRAND);
		doNotExit = false;
		if (android.os.Build.VERSION.SDK_INT >= 24) {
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
			if (android.os.Build.MANUFACTURER.equals("samsung")) {
				// On Samsung devices any display scaling other than the default is detected when
				// either pair differs: largest width vs real width, or smallest width vs real
				// height. Any mismatch sets doNotExit.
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
		// Stand-alone views are created when the layout lacks these ids, so later calls need no
		// null checks. These views are not attached to the layout.
		if (progbar == null) {
			progbar = new TextProgressBar(this);
		}
		if (statline == null) {
			statline = new TextView(this);
		}
		if (statline2 == null) {
			statline2 = new CustomTextView(this);
		}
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
			motd.setFocusable(false);
			motdScroller.setFocusable(false);
			playbutton.requestFocus();
		}
		try {
			layout = (LinearLayout) findViewById(R.id.fulllayout);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			if (showMOTDandButtons) {
				Bitmap map = BitmapFactory.decodeResource(this.getResources(), R.drawable.bg, opt);
				BitmapDrawable b = new BitmapDrawable(this.getResources(), map);
				layout.setBackgroundDrawable(b);
			}
			if (OverscanCompensation) {
				Display display = this.getWindowManager().getDefaultDisplay();
				int width = display.getWidth();  // deprecated
				int height = display.getHeight();  // deprecated
				// The overscan inset is 4% of each dimension. Integer division truncates before
				// floor runs, so 1920x1080 gives 76 and 43 pixels.
				int paddingX = (int) Math.floor(width * 4 / 100);
				int paddingY = (int) Math.floor(height * 4 / 100);
				layout.setPadding(paddingX, paddingY, paddingX, paddingY);
			}
		} catch (NullPointerException e) {
			Log.e("VOUpdater", "NullPointerException when setting background!");
		} catch (java.lang.OutOfMemoryError e) {
			Log.e("VOUpdater", "OutOfMemoryError when setting background!");
		}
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
		// getPreferences reads this activity's own preference file, which is separate from the
		// "VendettaOnline" file read below.
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		// A missing "isInstalled" key counts as a first install.
		firstInstall = !prefs.getBoolean("isInstalled", false);
		SharedPreferences misc = this.getSharedPreferences("VendettaOnline", MODE_PRIVATE);
		// A "running" flag still set to true from the last session is read as a crash.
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
			// OBB and VR installs skip the file check and keep this at true.
			Boolean dataAvailable = true;
			if (showMOTDandButtons) {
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
				// An offline install counts as usable only with demos.rlb plus one complete media
				// set: media.rlb alone, media10 and media11 together, or all of media8, 9, 12, 13,
				// 14 and 15.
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
			if (dataAvailable) {
				// data is present, only warn about the missing connection
				if (!inVRMode) {
					Log.i("VOUpdater", "Showing makeNoWifiWarningDialog");
					AlertDialog noviD = makeNoWifiWarningDialog();
					noviD.setTitle("Internet Not Detected");
					noviD.show();
				}
				// Returning here means the wake and Wi-Fi locks are never created and the updater
				// never starts.
				return;
			} else if (inVRMode) {
				this.NotifyError("Internet Not Detected");
			} else {
				Log.i("VOUpdater", "Showing failedHTTPdownloadD");
				failedHTTPdownloadD.setTitle("Internet Not Detected");
				failedHTTPdownloadD.setMessage("An Internet connection is not detected. Please connect to the Internet.");
				failedHTTPdownloadD.show();
				// Without a connection or usable data nothing else can proceed, so setup stops
				// here.
				return;
			}
		}
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:vendetta");
		wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The Wi-Fi lock is not reference counted, so a single release frees it however many times
		// it was acquired.
		wfl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "vendetta");
		wfl.setReferenceCounted(false);

		checkForAPKFailure("apk_change_setting");
		checkForAPKFailure("apk_install");
		// A non-null statlineText means static state survives from an earlier instance. The saved
		// status, progress and button states are restored rather than reset. The updater library
		// is reloaded only when no update is ongoing.
		if (statlineText != null) {
			if (debugPrint) Log.i("VOUpdater", "onCreate (stale) updateOngoing:" + updateOngoing);
			if (!updateOngoing) {
				try {
					// drop a truncated updater library
					File checklibfile = new File(dirData + "/" + "libwgafupd.so");
					if (checklibfile.exists()) {
						// A libwgafupd.so under 1000 bytes is treated as truncated and deleted
						// before ReloadWGAFUPD runs, so it is not loaded.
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
						mFirebaseAnalytics.logEvent("updater_error_loadlib2", null);
					}
					Log.w("VOUpdater", "UnsatisfiedLinkError when attempting to load wgafupdwrapper");
					horribleError("Corrupt installation. Please reinstall.", "UnsatisfiedLinkError when attempting to load wgafupdwrapper");
					return;
				}
			}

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
			progbar.setProgress(progbarPercent);
			if (inVRMode) {
				// Progress of 0..100 is scaled to 0..1 for VR. For example, 45 becomes 0.45. The
				// value -1 below marks indeterminate progress.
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
			onCreatePart2();
		}
		if (debugPrint) Log.i("VOUpdater", "onCreate (fresh?)");
		dontSleep();
		progbar.setIndeterminate(true);
		if (inVRMode) {
			setVRPercent(-1f);
		}
		progbar.setMax(100);
		progbar.invalidate();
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

		// Setting statlineText here sends a later recreation of the activity down the restore
		// branch above.
		statlineText = "init";
		progbarPercent = 0;
		if (showMOTDandButtons) {
			if (firstInstall) {
				motdText = "Performing initial download and installation.  Thanks for your patience...";
			} else {
				motdText = "Connecting...";
			}
			motd.setText(motdText);
			playEnabled = Boolean.valueOf(false);
			playbutton.setEnabled(playEnabled);
			demobutton.setEnabled(playEnabled.booleanValue());
			if (tutorialbutton != null) {
				tutorialbutton.setEnabled(playEnabled.booleanValue());
			}
		} else {
			if (firstInstall) {
				motdText = "Loading...";
			} else {
				motdText = "Connecting...";
			}
		}
		urlManifest = "https://www.game-updates.example/x/manifest/android2/" + GetCurrentUpdaterABI() + "/";

		// With total memory at or below 250000 (in getMemTotal's units), the warning dialog is
		// shown instead of continuing here. VR mode never shows it.
		if (!inVRMode && getMemTotal() <= 250000L) {
			Log.i("VOUpdater", "Showing availablememD");
			availablememD.show();
		} else {
			onCreatePart2();
		}
	}

	private void onCreatePart2() {
		File vfsFile = new File(baseDirName + "/vendetta.lfv");
		// At least 500,000,000 bytes must be free, but only when an SD card exists and
		// vendetta.lfv is not already present.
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

	private void onCreatePart2a() {
		onCreatePart3();
	}

	/**
	 * Returns an empty string when the location is null or the lookup throws. Callers cannot tell
	 * that apart from an empty path.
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
	 * Returns 0 when the location is null or the lookup throws, which looks the same as a real
	 * offset of 0.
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
	 * Returns 0 when the location is null or the lookup throws, which looks the same as a
	 * zero-length asset.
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

	private void onCreatePart3() {
		if (isAppBundle) {
			// Because of the null check, pack setup runs at most once per activity instance. A
			// later call does nothing here.
			if (assetPackManager == null) {
				assetPackManager = AssetPackManagerFactory.getInstance(getApplicationContext());
				String assetpack0 = "assetpack0";
				Log.d("VOUpdater", new StringBuilder().append("requesting assetPackState for ").append(assetpack0).toString());
				AssetPackLocation assetpackloc = assetPackManager.getPackLocation(assetpack0);
				if (assetpackloc != null) {
					assetPackLocation = assetpackloc.assetsPath();
					Log.d("VOUpdater", "getPackLocation returned " + assetPackLocation);
					Log.d("VOUpdater", "packStorageMethod returned " + assetpackloc.packStorageMethod());
					String rlb_loc = GetAssetPackAssetLocation(assetpack0, "VendettaOnline/media.rlb");
					Log.d("VOUpdater", "GetAssetPackAssetLocation returned " + rlb_loc);
					long rlb_off = GetAssetPackAssetOffset(assetpack0, "VendettaOnline/media.rlb");
					Log.d("VOUpdater", "GetAssetPackAssetOffset returned " + rlb_off);
					long rlb_size = GetAssetPackAssetSize(assetpack0, "VendettaOnline/media.rlb");
					Log.d("VOUpdater", "GetAssetPackAssetSize returned " + rlb_size);
				} else {
					// The asset pack is not on the device yet. A fetch is requested and the game
					// starts without running the updater.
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

					// This is cleared whenever a dialog or update has already been started, so the
					// manifest check below does not begin a second flow.
					int manifestExists = 1;
					if (!appDirExists(baseDirName) || !(mediaRLB.isFile() || media10RLB.isFile() || media8RLB.isFile())) {
						if (sdCardExists()) {
							showAppDirDialog();
							manifestExists = 0;
						} else {
							manifestExists = 0;
							if (showMOTDandButtons) {
								Log.i("VOUpdater", "Showing sdcardD");
								sdcardD.show();
							} else {
								updateGivenSDCard(true);
							}
						}
					}
					if (manifestExists != 0) {
						// an existing manifest means an interrupted download
						File manifest = new File(baseDirName + "/manifest");
						if (manifest.isFile()) {
							if (showMOTDandButtons) {
								Log.i("VOUpdater", "Showing interrupteddownloadD");
								interrupteddownloadD.show();
							} else {
								downloadMediaGivenFileList(false);
							}
						} else {
							// do not run existing install if update is scheduled
							if (!playEnabled.booleanValue() && !updateOngoing) {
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

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// Any network reported as connected counts as online. No reachability test is
					// made.
					if (info[i].getState() == NetworkInfo.State.CONNECTED || info[i].isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
