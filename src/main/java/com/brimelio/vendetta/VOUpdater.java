package com.brimelio.vendetta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brimelio.vendetta.util.NoSSLv3SocketFactory;
import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

// This is the Vendetta Online game launcher.
public class VOUpdater extends Activity
{
	private static final String TAG = "VOUpdater";
	private static final Boolean debugPrint = true;
	public static Boolean firstInstall;
	private DownloadMediaFileTask dts;
	private ArrayList<String> dts_line;
	private static String motdText = "";
	private static File apk;
	private static long apkBefore;
	private static long apkAfter;

	private static int oemid;
	private static final int NOTIFICATION_ID = 2;
	private static final int ERROR_NOTIFICATION_ID = 3;

	private static LinearLayout layout;
	public static TextProgressBar progbar;
	private long num_bytes_downloaded;
	private long num_bytes_to_download;
	private int num_files_to_download;
	static Integer progbarPercent=0;

	private static UpdateTask ut;
	public static Boolean cancel;
	private static Boolean playEnabled = false;

	private static WifiManager wm;
	private static WifiManager.WifiLock wfl;
	private static PowerManager pm;
	private static PowerManager.WakeLock wl;
	private static StatFs statfs;

	// Use direct download instead of Google Play's APK Expansion Packs or Amazon's Device Software Content Delivery.
	private static Boolean useDownloadVendettaOnlineCom = false;
	private static String urlManifest;
	private static String baseDirName;
	private static String dirData;

	private static Boolean SupportsTutorial = true;
	private static Boolean OverscanCompensation=false;
	private static Boolean showMOTDandButtons=true;

	static Boolean inVRMode=true;
	private static Boolean useOBB = true;

	private static Integer vr_impl = 0;
	public static Boolean installedFromMarket;
	public static Boolean installedFromAmazonAppstore = false;
	private String gl_vendor;
	private String gl_renderer;
	private String gl_extensions;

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
	private static AlertDialog appdirD;
	private static AlertDialog appdirErrorD;

	private static String buttonPositivePrefixText = "";
	private static String buttonNegativePrefixText = "";
	private static String buttonNeutralPrefixText = "";

	private String APKInstallText = "There is an update available for the Vendetta Online game launcher, but your device is configured to disallow the installation of non-market applications. Please open Settings, then Applications, and check \"Unknown Sources\" and then re-run this program. \n\nIf your device does not have the available option to check, you may re-run and exit this application until this prompt ceases to appear. The game will attempt to continue using the existing game launcher for as long as possible.";

	private boolean alreadyAskedTVMode=false;

	static String statlineText;
	public static TextView statline;
	public static CustomTextView statline2;
	public static TextView motd;

	// the button that launches the tutorial game
	public static Button tutorialbutton;
	public static Button playbutton;
	public static Button demobutton;
	private static Boolean isAppBundle = false;

	static final String[] assetPackNames = {
	        null
	};

	private long lastNotify = 0;

	public static Boolean updateOngoing=false;
	public static Boolean gameUpdateStarted=false;
	private static Boolean isConsole=false;
	private static Boolean hasGamepad=false;

	private static Boolean hasTouch=true;
	private static Timer backgroundTimer=null;
	private static Timer connectionprogresstimer;

	private static AssetManager assetManager;
	public static Boolean doNotExit=false;
	public static Boolean startedGame=false;
	public static Boolean updateUpdater;
	public static boolean mIsRunning = false;

	// random number generator
	private static Random rng;

	private static FirebaseAnalytics mFirebaseAnalytics;
	private GLSurfaceView mGLSurfaceView;

	AssetPackManager assetPackManager = null;

	AssetPackStateUpdateListener assetPackListener = null;
	String assetPackLocation = "";

    private Handler mHandler = new Handler();

	boolean waitForWifiConfirmationShown=false;

	private Boolean _dontSleep = false;

	public VOUpdater() {
	}

	@Override
	public void onPause() {
		// In VR mode any pause raises the shared cancel flag so the running update task can see it
		// and stop.
		if (this.inVRMode) {
			// signal the AsyncTask ut to stop
			cancel=true;
		}

		// Until the game itself has started, leaving the launcher ends the whole process rather
		// than letting it sit half-updated in the background.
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

		// Once the native game activity is running, this launcher has nothing more to show, so it
		// closes itself when it goes out of view.
		if (VONativeActivity.mIsRunning) {
			this.finish();
		}
	}

	@Override
	public void onDestroy() {
		// The native update client is shut down only if this launcher ran or VR mode is on. The
		// UnsatisfiedLinkError is caught because the native library is loaded here only in VR
		// mode, so outside VR the call may have no library behind it.
		if (mIsRunning==true || this.inVRMode==true) {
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

		statlineText = null;

		if (VOUpdater.doNotExit) {
			// 3600*1000 ms is one hour. When the timer fires it only writes log lines. onCreate
			// cancels this timer if the launcher comes back first.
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

        // This maps asset pack error codes to readable text. Codes not listed here, such as -8 or
        // -9, fall through to the default message, which includes the raw number.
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

    static String GetAssetPackName(int mid)
    {
    	// Only indexes from zero up to one below the array length are checked. A negative mid is
    	// not guarded. The array holds a single null entry, so index 0 also returns null.
    	if (mid < assetPackNames.length)
    		return assetPackNames[mid];
    	else
    		return null;
    }

	@Override
	public void onResume() {
		if (debugPrint) Log.i(TAG, "onResume");

		super.onResume();

		// App bundle builds skip the re-check, and the cancel flag is left as it is. For other
		// builds, a cancelled launcher re-runs updatedUpdater() unless an update is still in
		// progress and its task has not yet finished. After that, cancel is cleared.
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
			runDemoTutorialGamePart3(false, false, false);
		} else {
			// A second creation while the updater is marked running is only logged. Startup still
			// continues below.
			if (mIsRunning==true || gameUpdateStarted) {
				Log.d(TAG,"Updater already running.");
			}
	
			mIsRunning=true;
			Resources resources = this.getResources();
			oemid = resources.getInteger(R.integer.oemid);
			cancel=false;

			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			if (mFirebaseAnalytics!=null) {
				mFirebaseAnalytics.logEvent("updater_created", null);
			}

			// Each resource flag read falls back to false or 0 if the lookup throws a
			// NullPointerException, so a build without that resource still starts.
			try {
				inVRMode = resources.getBoolean(R.bool.isvr);
			} catch (NullPointerException e) {
				inVRMode=false;
			}

			if (inVRMode) {
				showMOTDandButtons=false;
			}

			// This unconditional assignment means showMOTDandButtons is false from here on,
			// whatever the checks above and below decide. The layout chosen later is therefore
			// mainnobuttons unless the platform value is 11.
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
			// A "quit" extra in the launching intent ends the process before any timer, GL or
			// network setup is done.
			if (intent.getBooleanExtra("quit", false)) {
				Log.i(TAG,"received exit request.");
				this.finish();
				System.exit(0);
				return;
			}

			// This cancels the one-hour timer left by an earlier onDestroy, so it cannot fire into
			// this new instance.
			if (backgroundTimer!=null) {
				backgroundTimer.cancel();
				backgroundTimer=null;
			}

			// Any connected joystick marks a gamepad. Console detection below is based on
			// manufacturer, oemid or the lack of a touchscreen.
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
				OverscanCompensation=true;
			}

			assetManager=getAssets();
			
			if (inVRMode==true) {

				// VR builds need both native libraries. If either fails to load, the user sees an
				// error telling them to reinstall and startup stops.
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
			if (android.os.Build.VERSION.SDK_INT < 21) {
				try {
					SSLContext sc;
					sc = SSLContext.getInstance("TLSv1.2");
					sc.init(null, null, null);
					HttpsURLConnection.setDefaultSSLSocketFactory( new NoSSLv3SocketFactory(sc.getSocketFactory()));
				} catch (Exception e) {
				}
			}
					
			// It's showtime!
			if (inVRMode==true) {
		   		onCreate();
			} else {
				VOUID voUID = new VOUID();
				final int platform = voUID.getPlatform(this);
		
				// This throwaway GLES 2 surface exists only to read the GPU vendor, renderer and
				// extension strings. The layout is not set until those strings are available.
				mGLSurfaceView = new GLSurfaceView(this);

				mGLSurfaceView.setEGLContextClientVersion(2);
	
	            mGLSurfaceView.setRenderer(new GLSurfaceView.Renderer() {

	                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	                	gl_vendor = gl.glGetString(gl.GL_VENDOR);
	        			gl_renderer = gl.glGetString(gl.GL_RENDERER);
	        			gl_extensions = gl.glGetString(gl.GL_EXTENSIONS);
	                	
	        	        // onSurfaceCreated runs on the GL thread. Setting the content view and
	        	        // continuing startup must happen on the UI thread, so they are posted
	        	        // there. That call replaces the GL surface as the content view.
	        	        VOUpdater.this.runOnUiThread(new Runnable() {
	        		        @Override
	        		        public void run() {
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

	        		        	checkForMaliG71();
	        		        }
	        	        });
	                }

	                public void onDrawFrame(GL10 gl) {}
	        
	                public void onSurfaceChanged(GL10 gl, int width, int height) {}
	        
	            });
	        
	            // Nothing is ever drawn. Rendering only on request avoids a continuous render loop
	            // while the probe surface is up.
	            mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	        	setContentView(mGLSurfaceView);
	        }
		}
	}

	private Boolean __runDemo=false;
	private Boolean __runDemoLoop=false;
	private Boolean __useJoystick=false;
	private Boolean __inVRMode = false;

	void checkForMaliG71() {
		onCreate();
	}

	// only records the time of the last notification
	void Notify(CharSequence text) {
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
		if (inVRMode==true)
			Log.e(TAG, "NotifyError: "+text);
	}

	/**
     * Shows a status bar notification with the given message.
     */
	void _Notify(CharSequence text, boolean error) {
		Notification.Builder builder = new Notification.Builder(this);

	    String title="Vendetta Online";
	    if (error)
	    	title="Vendetta Online error";

	    builder.setAutoCancel(true);
	    builder.setTicker(text);
	    builder.setContentTitle(title);
	    builder.setContentText(text);
	    builder.setSmallIcon(R.drawable.icon);                            
	    
	    // setLocalOnly only exists from API 21, so older devices skip it.
	    if(Build.VERSION.SDK_INT>=21) {
	    	builder.setLocalOnly(true);
	    }

	    // Passing 0 turns off the default sound, vibration and lights for these frequent status
	    // updates.
	    builder.setDefaults(0);
	    
	    Notification notification = builder.build();
	    
	    NotificationManager notificationmanager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	    if (error) {
	    	notificationmanager.notify(NOTIFICATION_ID, notification);
	    } else {
	    	notificationmanager.notify(ERROR_NOTIFICATION_ID, notification);
	    }
	    
	    if (!error) {
		    notificationmanager.cancel(NOTIFICATION_ID);

		    if (debugPrint) Log.i(TAG, "Notify:"+text);
	    } else {
		    if (debugPrint) Log.i(TAG, "NotifyError:"+text);
	    }
	}
	
	/**
     * Shows a status bar notification with the given message that reopens this activity.
     */
	void _Notify1(CharSequence text, boolean error) {
		NotificationManager notificationmanager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		
	    String title="Vendetta Online";
	    if (error)
	    	title="Vendetta Online error";

	    // FLAG_IMMUTABLE lets tapping the notification reopen this activity with its original
	    // intent.
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, getIntent(), PendingIntent.FLAG_IMMUTABLE);
        long when = System.currentTimeMillis();
                
	    Notification.Builder builder = new Notification.Builder(this).setContentTitle(title)
	    		 .setContentText(text)
	    		 .setTicker(title)
	    		 .setSmallIcon(R.drawable.icon)
	    		 .setWhen(when)
	    		 .setContentIntent(contentIntent);
	    
	    Notification notification = builder.build();

	    // Assigning the flags directly replaces any flags the builder had set, leaving only
	    // auto-cancel and local-only.
	    notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_LOCAL_ONLY;
	    
	    if (error) {
	    	notificationmanager.notify(NOTIFICATION_ID, notification);
	    } else {
	    	notificationmanager.notify(ERROR_NOTIFICATION_ID, notification);
	    }
	    if (!error) {
		    notificationmanager.cancel(NOTIFICATION_ID);

		    if (debugPrint) Log.i(TAG, "Notify:"+text);
	    } else {
		    if (debugPrint) Log.i(TAG, "NotifyError:"+text);
	    }
	}
	
}
