/*
 * Hosts the native game engine as a NativeActivity and connects it to Android services: lifecycle,
 * text-to-speech, speech recognition, game services, in-app purchase, sign-in, analytics,
 * clipboard, permissions and packaged assets. Events flow to native code through the private
 * native declarations, and every call to them in this class sits inside a try block that catches
 * Throwable. Asynchronous outcomes such as sign-in and permission requests are not returned
 * directly; they are written as strings into the VendettaOnline preferences, where getPrefString
 * reads them back. The instance field mIsMeRunning marks the one instance that completed start-up:
 * an instance recreated from saved state finishes itself and its lifecycle handlers return early,
 * while the live instance ends the whole process in onDestroy. onStart depends on gs_google, which
 * onCreate creates.
 */
package com.brimelio.vendetta;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the NativeActivity lifecycle, the class receives speech recognition events, input device
 * hot-plug notices, runtime permission results and memory trim levels through the interfaces it
 * implements, and forwards most of them to native code.
 */
public class VONativeActivity extends NativeActivity implements VOActivityInterface, GameHelperListener, RecognitionListener, InputManager.InputDeviceListener, ActivityCompat.OnRequestPermissionsResultCallback, ComponentCallbacks2{
    private static final String TAG = "VONativeActivity";
    /**
     * Both flags are compile-time false; doDigitalPen simply mirrors doLogging, so
     * initializePenAPI clears motionEventHandler whenever it runs.
     */
    private static final Boolean doLogging = false;
    private static final Boolean doDigitalPen = doLogging;
    /**
     * Fixed surface dimensions of 2560 by 1440, used by the custom SurfaceView setup and by
     * surfaceChanged, which passes these values on instead of the size the holder reports.
     */
    private static final int mWidth = 2560;
    private static final int mHeight = 1440;
    /**
     * Starts true, but onCreate overwrites it from R.bool.isvr and falls back to false. GVR setup
     * runs only when it is true and vr_impl is 2; One Tap sign-in starts only when it is false.
     */
    private static Boolean inVRMode = true;
    /**
     * Read from R.bool.isAppBundle in onCreate; when true, getFullExpansionFileName returns null
     * and IsOBBBypassed reports true.
     */
    private static boolean isAppBundle = false;
    private volatile Runnable settingsButtonRunnable;
    private static Integer vr_impl = 0;
    /**
     * Static, so they outlive one instance. mIsRunning is set by every onCreate and cleared when a
     * restored instance bows out or the live instance is destroyed; mWasStarted is set only by an
     * instance that runs the full start-up.
     */
    public static boolean mIsRunning = false;
    public static boolean mWasStarted = false;
    /**
     * Obtained in onCreate and queried by the three GetAssetPack methods, each of which wraps the
     * lookup in a try block and returns an empty or zero result on failure.
     */
    AssetPackManager assetPackManager;

    /**
     * Only clears motionEventHandler; with doDigitalPen false it always leaves the pen handler
     * null.
     */
    private void initializePenAPI(){
        if(!doDigitalPen){
            motionEventHandler = null;
        }
    }

    /**
     * Shows a non-cancelable dialog whose OK button only dismisses it, so the activity keeps
     * running, unlike fatalError, whose OK finishes the activity. onCreate uses it when the
     * OpenSLES library fails to load.
     */
    private void horribleError(String title, String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setTitle(title).setCancelable(false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Both state callbacks let the superclass save or restore as usual and then only log the
        // bundle; onCreate treats a non-null saved bundle as the signal to hand off rather than
        // restore.
        Log.v(TAG, "onSaveInstanceState:");
        super.onSaveInstanceState(savedInstanceState);
        VOUtils.printBundle(savedInstanceState, 0);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.v(TAG, "onRestoreInstanceState:");
        super.onRestoreInstanceState(savedInstanceState);
        VOUtils.printBundle(savedInstanceState, 0);
    }
    /**
     * Per-instance counterpart of mIsRunning, true only for the instance that passed the full
     * onCreate path. onStop, onStart and onPause return early without it, and onDestroy uses it to
     * choose between full teardown with process exit and a plain superclass call.
     */
    private boolean mIsMeRunning = false;
    private boolean mHasSpeechRecognizer;
    private PowerManager pm;
    PowerManager.WakeLock wl;
    private GoogleSignInOptions gso;
    public GoogleIAPv4 googleIAP = null;
    /**
     * Explicit intent naming WatchdogService inside this application's package; nativeCrashed
     * starts the service with it.
     */
    private Intent watchdogIntent = new Intent("WatchdogService").setClassName(BuildConfig.APPLICATION_ID, WatchdogService.class.getName());
    /**
     * Created in onPause to finish the activity after a long stay in the background; onResume and
     * onDestroy cancel it and set it back to null.
     */
    private Timer backgroundTimer = null;
    public GameServicesAmazon gs_amazon = null;
    /**
     * Set in onResume after gs_amazon.init runs; the ags methods test gs_amazon.enabled instead of
     * this flag.
     */
    public boolean gs_amazon_initialized = false;
    public GameServicesGoogle gs_google = null;
    /**
     * Guards gs_google.init so onStart calls it at most once while the flag stays true; an
     * exception during onStart resets it to false, so the next onStart tries again.
     */
    public boolean gs_google_initialized = false;

    private InputManager mInputManager;

    /**
     * Pen event normalizer; initializePenAPI clears it when digital pen support is off.
     */
    private PenMotionEvent motionEventHandler;
    private OffScreenPresentation offscreenPresentation;
    /**
     * Two paths. A recreated instance, one with saved state, finishes itself and may relaunch the
     * dispatcher activity. A fresh instance reads build flags, calls the superclass to start
     * native code, and then sets up purchases, analytics, input, sign-in, speech, game services
     * and audio, in that order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Log is initialized with a file under VOUtils.getBaseDir ahead of every other Log call in
        // this method.
        Log.Initialize(VOUtils.getBaseDir(this).getAbsolutePath() + "/logcat.log");
        // Each new instance starts with capture off, so onResume releases capture until something
        // requests it.
        pointerCaptured = false;
        mIsRunning = true;
        Log.v(TAG, "onCreate (self=" + this + ", mWasStarted=" + mWasStarted
              + ")");
        // A saved bundle means Android is recreating this activity. Instead of restoring, the
        // instance clears mIsRunning, marks itself finishing and still calls super.onCreate, which
        // an Activity must do before returning. If VODispatcher.wasStarted is false, the
        // dispatcher activity is launched by class name.
        if (savedInstanceState != null) {
            try {
                VOUtils.printBundle(savedInstanceState, 0);
                mIsRunning = false;
                finish();
                super.onCreate(savedInstanceState);
                if (VODispatcher.wasStarted == false) {
                    Intent i = new Intent();
                    i.setClassName(getPackageName(), "com.brimelio.vendetta.VODispatcher");
                    Log.d(TAG, "starting activity " + i.getComponent().flattenToString());
                    Log.d(TAG, Arrays.toString(Thread.currentThread().getStackTrace()));
                    startActivity(i);
                }
                return;
            } catch (Exception e) {
            }
        }
        // From here this instance owns the lifecycle: mIsMeRunning enables the lifecycle handlers
        // and the teardown in onDestroy.
        mIsMeRunning = true;
        mWasStarted = true;
        VOWeb.configureHttpsUrlConnection(this);
        try {
            // Only logs the application flags; a missing component is ignored.
            Log.v(TAG, "ApplicationInfo.flags = " + this.getPackageManager().getActivityInfo(this.getIntent().getComponent(), 0).applicationInfo.flags);
        } catch (PackageManager.NameNotFoundException e) {
        }

        assetPackManager = AssetPackManagerFactory.getInstance(getApplicationContext());

        // Resource-backed build flags are read before super.onCreate. A NullPointerException from
        // a lookup counts as false, or 0 for vr_impl.
        try {
            isAppBundle = getResources().getBoolean(R.bool.isAppBundle);
        } catch (NullPointerException e) {
            isAppBundle = false;
        }

        // NativeActivity.onCreate loads the native library and starts its thread, so the values
        // set above are already in place when native code begins running.
        super.onCreate(savedInstanceState);

        // The purchase helper then takes part in each later lifecycle step and gets the first
        // chance at every activity result.
        googleIAP = new GoogleIAPv4();
        googleIAP.onCreate(this);

        // Facebook and Firebase loggers are kept in static fields. The static FB and GFA logging
        // methods check them for null, so events sent before this point are dropped silently.
        FacebookSdk.sdkInitialize(this);
        FacebookSdk.fullyInitialize();
        FBlogger = AppEventsLogger.newLogger(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        assetManager = getAssets();

        // With a null handler, the input device callbacks arrive on this thread's looper, here the
        // main thread, and are forwarded to native code.
        mInputManager =  (InputManager)getSystemService(Context.INPUT_SERVICE);
        mInputManager.registerInputDeviceListener(this, null);

        // Cached default display; getDeviceOrientation reads its current rotation on each call.
        mMainDisplay = getWindowManager().getDefaultDisplay();

        try {
            inVRMode = getResources().getBoolean(R.bool.isvr);
        } catch (NullPointerException e) {
            inVRMode = false;
        }

        try {
            vr_impl = getResources().getInteger(R.integer.vr_impl);
        } catch (NullPointerException e) {
            vr_impl = 0;
        }

        // GVR setup runs only for VR builds whose vr_impl resource is 2; every other combination
        // skips it.
        if (inVRMode) {
            if(vr_impl == 2) {
                _initializeGVR();
            }
        }

        // Outside VR, initializeGoogleOneTap clears earlier sign-in results and starts a silent
        // probe.
        if (!inVRMode) {
            initializeGoogleOneTap();
        }

        // The recognizer exists only when the platform reports one. Any failure while creating it
        // turns mHasSpeechRecognizer off, which makes the start, stop and cancel listener methods
        // do nothing.
        try {
            mHasSpeechRecognizer = SpeechRecognizer.isRecognitionAvailable(this);
            Log.d(TAG, "mHasSpeechRecognizer = " + mHasSpeechRecognizer);
            if (mHasSpeechRecognizer) {
                mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                mSpeechRecognizer.setRecognitionListener(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "STT initialization failed: " + e);
            mHasSpeechRecognizer = false;
        }

        // Amazon game services are created only for builds flagged as Amazon-origin; onResume
        // initializes them under the same check.
        if (isInstalledFromAmazonAppStore()) {
            // amazon
            gs_amazon = new GameServicesAmazon();
            Log.v(TAG, "VO_GameServices gs_amazon:" + gs_amazon);
        }

        Log.v(TAG, "display size = " + getScreenSize());
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Log.v(TAG, "display density = " + displayMetrics.density);
        Log.v(TAG, "display dpi = " + displayMetrics.densityDpi);
        Log.v(TAG, "display xdpi = " + displayMetrics.xdpi);
        Log.v(TAG, "display ydpi = " + displayMetrics.ydpi);
        Log.v(TAG, "display heightPixels = " + displayMetrics.heightPixels);
        Log.v(TAG, "display widthPixels = " + displayMetrics.widthPixels);

        // register GMS components
        try {
            gs_google = new GameServicesGoogle();
        } catch (Exception e) {
            Log.e(TAG, "GameServicesGoogle creation exception: " + e);
            gs_google = null;
            gs_google_initialized = false;
        }

        // A failure to load the audio library is not fatal: the error is logged and shown in a
        // dismissable dialog, and start-up ends normally.
        try {
          System.loadLibrary("OpenSLES");
        } catch (UnsatisfiedLinkError e) {
          Log.w(TAG, "failed to load OpenSLES: " + e);
          horribleError("Native Library Error", "Unable to locate system audio libraries.\nAudio has been disabled.\n\nYou may have a corrupt or improperly installed operating system, please contact your device manufacturer with the following information:\n\n" + e);
        }
    }

    /**
     * Only the live instance tears down. It stops speech recognition, drops the service reference,
     * closes purchases and cancels the background timer, then calls System.exit(0) after
     * super.onDestroy, so the whole process ends with it. A restored instance that is finishing
     * only calls the superclass.
     */
    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy " + this + ", mIsMeRunning=" + mIsMeRunning + ", mIsRunning=" + mIsRunning);
        if(mIsMeRunning) {
            mIsRunning = false;

            // Stops the global layout listener from sending content rectangles to native code
            // after this point.
            mDestroyed = true;

            if (mHasSpeechRecognizer && mSpeechRecognizer != null) {
                mSpeechRecognizer.destroy();
                mSpeechRecognizer = null;
            }

            stopAlnoFenService();

            if(googleIAP != null) {
                googleIAP.onDestroy();
            }

            onDestroyGVR();

            if (backgroundTimer != null) {
                backgroundTimer.cancel();
                backgroundTimer = null;
            }
            super.onDestroy();
            System.exit(0);
        } else {
            super.onDestroy();
        }

    }

    /**
     * Stopping pauses speech, remembering whether it was mid-utterance, and notifies game services
     * and purchases; a restored instance does nothing beyond the superclass.
     */
    @Override
    protected void onStop() {
        Log.v(TAG, "onStop mIsMeRunning=" + mIsMeRunning + ", " + this);
        super.onStop();
        if(!mIsMeRunning) {
            return;
        }
        pauseTTS();
        // notify gms
        try {
            gs_google.onStop();
        } catch (Exception e) {
        }
        if(googleIAP != null) {
            googleIAP.onStop();
        }
    }

    /**
     * Resumes any paused speech, then initializes Google game services once, when they are not
     * bypassed, are installed and should be used; gs_google.onStart runs even when that condition
     * is false.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart " + this + ", mIsMeRunning=" + mIsMeRunning + ", mIsRunning=" + mIsRunning);
        if(!mIsMeRunning) {
            return;
        }
        resumeTTS();
        try {
            // bypassPlayServices is consumed: it is read and removed in the same step, so a bypass
            // applies only to this one start.
            SharedPreferences settings = getSharedPreferences("VendettaOnline", MODE_PRIVATE);
            Boolean shouldBypass = settings.getBoolean("bypassPlayServices", false);
            SharedPreferences.Editor prefsEditor = settings.edit();
            prefsEditor.remove("bypassPlayServices");
            prefsEditor.apply();

            // check to see if GMS is enabled.
            // initialize accessor
            if(!shouldBypass && gs_google.isInstalled(this) && gs_google.shouldUse()) {
                if(!gs_google_initialized) {
                    gs_google.init(this);
                    gs_google_initialized = true;
                }
            }
            gs_google.onStart();
        } catch (Exception e) {
            Log.e(TAG, "GameServicesGoogle init exception: " + e);
            gs_google_initialized = false;
        }
        if(googleIAP != null) {
            googleIAP.onStart();
        }
    }

    /**
     * Besides pausing GVR and releasing Amazon services, a pause that is not part of finishing
     * arms a one-shot timer of 2,400,000 ms, which is 40 minutes. If onResume has not cancelled it
     * by then, the activity finishes.
     */
    @Override
    public void onPause() {
        Log.v(TAG, "VO_G onPause " + this + ", mIsMeRunning=" + mIsMeRunning + ", mIsRunning=" + mIsRunning);
        super.onPause();

        if(!mIsMeRunning) {
            return;
        }

        onPauseGVR();

        if(m_gts!=null) m_gts.onPause();

        if (gs_amazon != null) {
            gs_amazon.release();
        }

        if (!this.isFinishing()) {
            backgroundTimer = new Timer();
            backgroundTimer.schedule(new TimerTask() {
                public void run() {
                    // The TimerTask runs on the timer's own thread, so finish is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            Log.v(TAG, "VO is finishing due to background timeout.");
                        }
                    });
                    Log.v(TAG, "background timer has run.");
                }
            }, 2400000);
        }
    }

    /**
     * Resuming re-applies immersive full-screen mode, initializes Amazon services again, repairs
     * an interrupted purchase record, cancels the background timer and restores the remembered
     * pointer capture state.
     */
    @Override
    public void onResume() {
        Log.v(TAG, "VO_G onResume " + this + ", mIsMeRunning=" + mIsMeRunning + ", mIsRunning=" + mIsRunning);
        super.onResume();

        if(!mIsRunning) {
            return;
        }

        onResumeGVR();

        // Immersive sticky mode hides the status and navigation bars and lets them reappear only
        // briefly after a swipe; these flags need API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        if (m_gts != null)
            m_gts.onResume();

        if (isInstalledFromAmazonAppStore()) {
            // amzn
            Log.v(TAG, "about to init VO_GameServicesAmazon in UI thread?:" + (Looper.myLooper() == Looper.getMainLooper()));
            // onCreate created gs_amazon under the same store check. init runs on every resume
            // because onPause releases it.
            gs_amazon.init(this);
            gs_amazon_initialized = true;
        }

        // set IAP prefs to unfinished if they are still in started state.
        SharedPreferences prefs = getSharedPreferences("VendettaOnline", MODE_PRIVATE);
        // A purchase still marked started on resume did not complete while the app was away, so it
        // becomes unfinished and the dispatcher's purchaseStarted flag is removed. Example:
        // IAPstate started becomes unfinished; any other value, including the empty default, is
        // left alone.
        String state = prefs.getString("IAPstate", "");
        if (state.equals("started")) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("IAPstate", "unfinished");
            prefsEditor.apply();

            // make sure global pref is cleared out.
            SharedPreferences pref2 = getSharedPreferences("VODispatcher", MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor2 = pref2.edit();
            prefsEditor2.remove("purchaseStarted");
            prefsEditor2.apply();
        }

        if(googleIAP != null) {
            googleIAP.onResume();
        }

        // cancel background timer.
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }

        //restore pointer capture state prepauses
        if(pointerCaptured){
            requestPointerCapture();
        } else {
            releasePointerCapture();
        }
    }


    /**
     * Gaining focus re-applies the full-screen flags and pointer capture, because Android drops
     * pointer capture when the window loses focus; losing focus changes nothing here.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if(focused && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            if(pointerCaptured){
                requestPointerCapture();
            } else {
                releasePointerCapture();
            }
        }
    }
    /**
     * The wake lock is created and acquired only when wl is null; a later call with wl already set
     * only turns haptic feedback back on. SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full
     * brightness.
     */
    public void acquireWakeLock(){
        if(wl == null) {
            wl = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "vo:vendetta");
            wl.acquire();
        }
        getWindow().getDecorView().setHapticFeedbackEnabled(true);
    }

    /**
     * Turns off haptic feedback and releases the lock made by acquireWakeLock.
     */
    public void releaseWakeLock(){
        getWindow().getDecorView().setHapticFeedbackEnabled(false);
        wl.release();
    }

    /**
     * All preference helpers use the private VendettaOnline file, which is also where sign-in and
     * permission outcomes are written. apply updates the in-memory values at once and writes to
     * disk in the background, so a following getPrefString already sees the new value.
     */
    public void setPrefString(String key, String value){
        SharedPreferences settings = getSharedPreferences("VendettaOnline", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putString(key, value);
        prefsEditor.apply();
    }

    public String getPrefString(String key, String def){
        SharedPreferences settings = getSharedPreferences("VendettaOnline", MODE_PRIVATE);
        return settings.getString(key,def);
    }

    /**
     * Reports whether the key exists, whatever its type or value.
     */
    public boolean containsPrefString(String key){
        SharedPreferences settings = getSharedPreferences("VendettaOnline", MODE_PRIVATE);
        return settings.contains(key);
    }

    public void removePrefString(String key){
        SharedPreferences settings = getSharedPreferences("VendettaOnline", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.remove(key);
        prefsEditor.apply();
    }

    /**
     * Reads a build-time resource flag rather than asking the package manager who installed the
     * app; a NullPointerException from the lookup counts as false.
     */
    public boolean isInstalledFromMarket(){
        boolean b = false;
        Resources resources = getResources();
        try {
            b = resources.getBoolean(R.bool.market_origin);
        } catch (NullPointerException e) {
            b = false;
        }

        return b;
    }
    /**
     * Same resource-flag check for the Amazon build; it gates Amazon game services, agsIsEnabled
     * and agsGetProvider.
     */
    public boolean isInstalledFromAmazonAppStore() {
        boolean b = false;
        Resources resources = getResources();
        try {
            b =  resources.getBoolean(R.bool.amazon_origin);
        } catch (NullPointerException e) {
            b = false;
        }
        return b;
    }
    public boolean isMobiHandServiceInstalled()
    {
        return false;
    }

    /**
     * Amazon installs never report Google purchase support. Otherwise the answer comes from flags
     * on the purchase helper, or false when it does not exist.
     */
    public boolean isGoogleIAPSupported() {
        if(VOUpdater.installedFromAmazonAppstore)
            return false;
        if(googleIAP != null) {
            return googleIAP.isSupported;
        } else {
            return false;
        }
    }
    public boolean isGoogleIAPSubscriptionSupported() {
        if(VOUpdater.installedFromAmazonAppstore)
            return false;
        if(googleIAP != null) {
            return googleIAP.isSubscriptionSupported;
        } else {
            return false;
        }
    }
    @Override
    public void setAmazonIAPAvailable(boolean isAvailable){

    }

    public boolean isAmazonIAPSupported(){
        return false;
    }
    public void openSignupPage(){
        // The sign-up page gets the identifier built by VOUID, passed through sepulchre and
        // URL-encoded, as its uid query parameter; getUID builds the same value.
        final VOUID voUID = new VOUID();
        final String id = URLEncoder.encode(voUID.sepulchre(voUID.makeUID(this)));
        openBrowser("https://www.game.example/x/newacct?uid=" + id);
    }
    /**
     * Opens the URL with ACTION_VIEW and an explicit text/html type; failures such as no matching
     * activity are logged and ignored.
     */
    public void openBrowser(String url){
        try{
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "text/html");
            startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, "exception trying to open web browser: " + e.getLocalizedMessage());
        }
    }
    public void openAmazonIAP(final String userid, final String pkg){
    }
    public void openGoogleIAP(final String userid, final String pkg){
        // The buy call is posted to the UI thread, so this method returns before the purchase flow
        // starts and can be called from any thread.
        Log.v(TAG, "googleIAP going to call buy from UI thread.");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "googleIAP buy from UI thread.");
                googleIAP.buy(userid, pkg, false);
            }
        });
    }
    public void openMobiHandIAP(final String userid, final String pkg){
    }

    // GMS game services callback hooks

    // LOGIN SUCCESS OR FAILED
    @Override
    public void onSignInFailed() {
        // Both sign-in outcomes go straight to gs_google; exceptions, including a null gs_google,
        // are ignored.
        try {
            gs_google.onSignInFailed();
        } catch (Exception e) {
        }
    }

    @Override
    public void onSignInSucceeded() {
        try {
            gs_google.onSignInSucceeded();
        } catch (Exception e) {
        }
    }

    /**
     * Results go first to the purchase helper, and processing stops if it claims the request.
     * Otherwise code 3 goes to the One Tap handler and code 4 to the fallback sign-in handler, and
     * every unclaimed result, including those two, is also passed to gs_google.
     */
    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        Log.v(TAG, "onActivityResult request: " + request + ", response: " + response);
        if (googleIAP != null && googleIAP.handleActivityResult(request, response, data)) {
            // handled
            return;
        }
        super.onActivityResult(request, response, data);
        switch (request) {
            case REQ_ONE_TAP:
                processGoogleOneTapLogin(request, response, data);
                break;
            case GOOGLE_ALT_SIGNIN_REQUEST_CODE:
                processGoogleAltLogin(request, response, data);
                break;
        }
        try {
            gs_google.onActivityResult(request, response, data);
        } catch (Exception e) {
        }
    }

    /* =======================================================
     * Amazon / Google game services callbacks
     * =======================================================
     */

    public String agsGetProvider(){
        // Returns amazon for Amazon-flagged builds, otherwise google when Google game services
        // report enabled, otherwise none; any exception, such as a null gs_google, also yields
        // none.
        String provider = "none";
        try {
            if(isInstalledFromAmazonAppStore()){
                provider = "amazon";
            }else{
                if(gs_google.isEnabled()){
                    provider = "google";
                }
            }
        }
        catch(Exception ex){
            provider = "none";
        }
        return provider;
    }

    /**
     * Amazon builds depend only on gs_amazon being present and enabled; other builds ask gs_google
     * and treat an exception as disabled.
     */
    public boolean agsIsEnabled(){
        if(isInstalledFromAmazonAppStore()){
            // amzn
            if (gs_amazon != null && gs_amazon.enabled) {
                return true;
            } else {
                Log.e(TAG, "agsIsEnabled isInstalledFromAmazonAppStore but gs_amazon is null or not enabled:" + gs_amazon);
                return false;
            }
        } else {
            // gms
            try {
                return gs_google.isEnabled();
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Unlike agsIsEnabled, this and the following ags methods pick Amazon by gs_amazon.enabled
     * rather than by the store flag. They use Google only when it reports enabled, and otherwise
     * return false or an empty string, or do nothing.
     */
    public boolean agsIsLoggedIn() {
        try {
            if (gs_amazon != null && gs_amazon.enabled) {
                // amzn
                return gs_amazon.isLoggedIn();
            } else {
                // gms
                if(gs_google.isEnabled()) {
                    return gs_google.isLoggedIn();
                }
            }
        } catch(Exception e) {
            // do nothing
        }
        return false;
    }

    public String agsGetPlayerId() {
        try {
            if(gs_amazon != null && gs_amazon.enabled) {
                // amzn
                return gs_amazon.getPlayerId();
            } else {
                // gms
                if(gs_google.isEnabled()){
                    return gs_google.getPlayerId();
                }
            }
        } catch(Exception e) {
            // do nothing
        }
        return "";
    }

    public String agsGetAlias() {
        try {
            if(gs_amazon != null && gs_amazon.enabled) {
                // amzn
                return gs_amazon.getAlias();
            } else {
                // gms
                if(gs_google.isEnabled()){
                    return gs_google.getAlias();
                }
            }
        } catch(Exception e) {
            // do nothing
        }
        return "";
    }

    /**
     * Achievements go to whichever service is active; with neither enabled, the call is silently
     * dropped.
     */
    public void agsGiveAchievement(final String achievementId) {
        try {
            if(gs_amazon != null && gs_amazon.enabled) {
                // amzn
                gs_amazon.give(achievementId);
            } else {
                // gms
                if(gs_google.isEnabled()){
                    gs_google.give(achievementId);
                }
            }
        } catch(Exception e) {
            // do nothing
        }
    }

    public void agsOpenOverlay() {
        try {
            if(gs_amazon != null && gs_amazon.enabled) {
                // amzn
                gs_amazon.openOverlay();
            } else {
                // gms
                if(gs_google.isEnabled()){
                    gs_google.openOverlay();
                }
            }
        } catch(Exception e) {
            // do nothing
        }
    }

    public String getDeviceID(){
        return "";
    }

    public String getUID(){
       // Same VOUID value as the sign-up page, built from the application context and URL-encoded.
       VOUID impl = new VOUID();
       return URLEncoder.encode(impl.sepulchre(impl.makeUID(getApplicationContext())));
    }

    public void startAlnoFenService(){
    }

    public void stopAlnoFenService(){
        // Drops the reference to m_gts; onDestroy calls this, after which onPause and onResume
        // skip it.
        if(m_gts!=null) m_gts = null;
    }

    public void performHapticFeedback(int feedbackConstant){
        getWindow().getDecorView().performHapticFeedback(feedbackConstant);
    }

    public boolean isLayoutSizeAtLeast(int size) {
        // Compares the configuration's screen size bucket with the requested one, so larger
        // buckets pass. Example: a large screen has bucket 3, so asking for normal (2) returns
        // true and asking for xlarge (4) returns false; an undefined size is 0 and fails every
        // defined bucket.
        int cur = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        return cur >= size;
    }

    Display mMainDisplay;

    public int getDeviceOrientation() {
        // Returns the display rotation constant, 0 to 3 for 0, 90, 180 and 270 degrees.
        return mMainDisplay.getRotation();
    }

    public int getNativeWidth(){
        // These are the window's layout parameters, which hold MATCH_PARENT (-1) unless a fixed
        // size was set, not the measured pixel size.
        return getWindow().getAttributes().width;
    }

    public int getNativeHeight(){
        return getWindow().getAttributes().height;
    }

    public int getScreenSize(){
        // Same masked screen size bucket that isLayoutSizeAtLeast uses; onCreate logs it.
        return getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public int getUnicodeChar(int deviceId, int keyCode, int metaState) {
        // Loads the key map of the given input device and maps the key code plus meta state to a
        // Unicode character; KeyCharacterMap.get returns 0 when the key produces none.
        KeyCharacterMap characterMap = KeyCharacterMap.load(deviceId);
        return characterMap.get(keyCode, metaState);
    }
    public boolean isHardKeyboardVisible(){
        // True only for HARDKEYBOARDHIDDEN_NO, meaning a hardware keyboard is exposed; the
        // undefined state counts as hidden.
        if(getResources().getConfiguration().hardKeyboardHidden ==
                Configuration.HARDKEYBOARDHIDDEN_NO){
            return true;
        } else {
            return false;
        }
    }

    public String getFilesDirectory(){
        return getFilesDir().getAbsolutePath();
    }

    public String getExternalStorageDirectory(){
        return VOUtils.getBaseDir(this).getAbsolutePath();
    }

    public String getNativeLibraryDirectory(){
        String libPath;
        try {
            // If the activity info cannot be found, the path falls back to the lib folder under
            // the app's data directory.
            libPath = this.getPackageManager().getActivityInfo(this.getIntent().getComponent(), 0).applicationInfo.nativeLibraryDir;
        } catch (PackageManager.NameNotFoundException e) {
            libPath = "/data/data/" + this.getPackageName() + "/lib";
        }
        return libPath;
    }

    public boolean hasLibrary(String libname) {
        // Substring match against the system's shared library names, so a short name can match a
        // longer one; the first hit returns true.
        String[] libs = getPackageManager().getSystemSharedLibraryNames();
        for (String lib : libs) {
            if (lib.contains(libname)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDemoMode() {
        // Reads runDemo from the launching intent's extras; without extras the answer is false,
        // and isDemoLoop does the same for runDemoLoop.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            return extras.getBoolean("runDemo", false);
        }
        return false;
    }

    public boolean isDemoLoop() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            return extras.getBoolean("runDemoLoop", false);
        }
        return false;
    }

    void nativeCrashed() {
        (new RuntimeException("crashed here (native trace should follow after the Java trace)")).printStackTrace();
        Log.d(TAG, "starting service " + watchdogIntent.getComponent().flattenToString());
        Log.d(TAG, Arrays.toString(Thread.currentThread().getStackTrace()));
        startService(watchdogIntent);
    }

    /**
     * A plain View subclass holding a NativeActivity reference; findNativeView looks for views
     * whose class name contains NativeContentView.
     */
    static class NativeContentView extends View {
        NativeActivity mActivity;

        public NativeContentView(Context context) {
            super(context);
        }

        public NativeContentView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    private NativeContentView mNativeContentView;
    /**
     * Set by onDestroy on the live instance; the layout listener checks it before calling native
     * code.
     */
    private boolean mDestroyed;


    // flurry-like class for facebook
    public static class FlurryParamMap extends HashMap<String, String> { }

    /**
     * FlurryParamMap is a concrete String-to-String map. These two static helpers let callers
     * create and fill one to pass as event parameters to the FB and GFA logging methods.
     */
    public static FlurryParamMap makeHashMap() {
        return new FlurryParamMap();
    }
    public static void addToHashMap(String key, String value, FlurryParamMap map) {
        map.put(key, value);
    }

    private static AppEventsLogger FBlogger;

    /**
     * Each FB logging method drops the event when the logger is not yet set, and swallows any
     * exception from the SDK.
     */
    public static void FBLogEvent(String eventName) {
        try {
            if(FBlogger != null) {
                FBlogger.logEvent(eventName);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public static void FBLogEventValue(String eventName, double value) {
        try {
            if(FBlogger != null) {
                FBlogger.logEvent(eventName, value);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Copies the map into a Bundle, storing four known keys as ints and the rest as strings. A
     * non-numeric value for one of those keys throws NumberFormatException, which ends the loop
     * and returns the entries copied so far; since HashMap order is unspecified, which entries
     * made it in is arbitrary. Example: fb_num_items 3 and fb_currency USD give int 3 and string
     * USD.
     */
    private static Bundle makeFBBundle(String eventName, FlurryParamMap map) {
        Bundle params = new Bundle();
        try {
            for(Map.Entry<String,String> item : map.entrySet ()) {
                String key = item.getKey();
                String value = item.getValue();
                if (key.equals("fb_max_rating_value") ||
                        key.equals("fb_num_items") ||
                        key.equals("fb_payment_info_available") ||
                        key.equals("fb_success")) {
                    params.putInt(key, Integer.parseInt(value));
                } else {
                    params.putString(key, value);
                }
            }
        } catch (Exception e) {
            // ignore
        }

        return params;
    }

    public static void FBLogEventWithParams(String eventName, FlurryParamMap map) {
        try {
            if(FBlogger != null) {
                Bundle params = makeFBBundle(eventName, map);
                FBlogger.logEvent(eventName, params);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public static void FBLogEventValueWithParams(String eventName, double value, FlurryParamMap map) {
        try {
            if(FBlogger != null) {
                Bundle params = makeFBBundle(eventName, map);
                FBlogger.logEvent(eventName,value, params);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    // same thing for Google Firebase Analytics
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Spaces in event names become underscores for Firebase. Example: level up is logged as
     * level_up; other characters pass unchanged.
     */
    public static void GFALogEvent(String eventName) {
        try {
            if(mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent(eventName.replace(" ", "_"), null);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The value travels as a double parameter named value.
     */
    public static void GFALogEventValue(String eventName, double value) {
        try {
            if(mFirebaseAnalytics != null) {
                Bundle params = new Bundle();
                params.putDouble("value", value);
                mFirebaseAnalytics.logEvent(eventName.replace(" ", "_"), params);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Same conversion as makeFBBundle, but spaces in keys are replaced before the comparison, so
     * fb num items is also stored as an int, under fb_num_items.
     */
    private static Bundle makeGFABundle(String eventName, FlurryParamMap map) {
        Bundle params = new Bundle();
        try {
            for(Map.Entry<String,String> item : map.entrySet ()) {
                String key = item.getKey().replace(" ", "_");
                String value = item.getValue();
                if (key.equals("fb_max_rating_value") ||
                        key.equals("fb_num_items") ||
                        key.equals("fb_payment_info_available") ||
                        key.equals("fb_success")) {
                    params.putInt(key, Integer.parseInt(value));
                } else {
                    params.putString(key, value);
                }
            }
        } catch (Exception e) {
            // ignore
        }

        return params;
    }

    public static void GFALogEventWithParams(String eventName, FlurryParamMap map) {
        try {
            if(mFirebaseAnalytics != null) {
                Bundle params = makeGFABundle(eventName, map);
                mFirebaseAnalytics.logEvent(eventName.replace(" ", "_"), params);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * value is put after the map is copied, so it overwrites any value entry the map supplied.
     */
    public static void GFALogEventValueWithParams(String eventName, double value, FlurryParamMap map) {
        try {
            if(mFirebaseAnalytics != null) {
                Bundle params = makeGFABundle(eventName, map);
                params.putDouble("value", value);
                mFirebaseAnalytics.logEvent(eventName.replace(" ", "_"), params);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    // TTS stuff
    private class SpeechInfo
    {
        // text to speak, or null for PlaySilence
        public String text;
        /**
         * Has two meanings: the playback volume for text, or the silence duration in milliseconds
         * when text is null, which resumeTTS casts back to int.
         */
        public float volume_silence;
        SpeechInfo(String text, float volume_silence)
        {
            this.text = text;
            this.volume_silence = volume_silence;
        }
    };
    private TextToSpeech        m_tts;
    private boolean m_ttsInitialized = false;
    private boolean m_ttsPaused = false;
    /**
     * Speeches the engine accepted and has not yet reported finished; Vector's synchronized
     * methods let onDone remove entries while Speak adds them.
     */
    private Vector<SpeechInfo>  m_queuedSpeeches = new Vector<SpeechInfo>();
    /**
     * Paused and resumed along with the activity when set, and cleared by stopAlnoFenService.
     */
    private VOGTS m_gts = null;

    /**
     * Initialization is asynchronous: m_ttsInitialized becomes true only inside onInit, so until
     * then the TTS methods return -1 or false. A repeated call after a successful init is ignored.
     */
    public void InitTextToSpeech() {
        // Captured so the progress listener can reach this activity's onDone and onError rather
        // than its own methods of the same name.
        VONativeActivity self = this;
        if (m_ttsInitialized) {
            Log.d(TAG, "Attempting to initialize TextToSpeech but it is already initialized.");
            return;
        }
        Log.d(TAG, "Initializing TextToSpeech");
        m_tts = new TextToSpeech(getBaseContext(), new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                Log.d(TAG, "TextToSpeech Init status = " + status);
                if(status == TextToSpeech.SUCCESS) {
                    // A negative result means English is missing or unsupported (LANG_MISSING_DATA
                    // or LANG_NOT_SUPPORTED), so the engine is shut down and TTS stays off.
                    int result = m_tts.isLanguageAvailable(Locale.ENGLISH);
                    if(result < 0) {
                        Log.d(TAG, "isLanguageAvailable = " + result);
                        m_tts.shutdown();
                        m_ttsInitialized = false;
                        return;
                    }
                    m_ttsInitialized = status == TextToSpeech.SUCCESS;
                    try {
                        m_tts.setLanguage(Locale.ENGLISH);

                        Log.d(TAG, "getMaxSpeechInputLength = " + TextToSpeech.getMaxSpeechInputLength());

                        // The completion and error callbacks each drop the head of
                        // m_queuedSpeeches, which lets resumeTTS replay only the unfinished part.
                        m_tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onDone(String utteranceId) {
                                self.onDone(utteranceId);
                            }
                            @Override
                            public void onError(String utteranceId) {
                                self.onError(utteranceId);
                            }
                            @Override
                            public void onStart(String utteranceId) {
                                self.onStart(utteranceId);
                            }
                        });
                    }
                    catch(Exception e)
                    {
                    }
                } else {
                    // On a failed init, the engine is released and the field set to null, leaving
                    // TTS disabled.
                    if(m_tts!=null) {
                        m_tts.shutdown();
                        m_tts = null;
                    }
                    m_ttsInitialized = false;
                }
            }
        });
    }
    /**
     * Shuts down only an initialized engine and forgets queued speeches; since the flag is
     * cleared, InitTextToSpeech can run again afterwards.
     */
    public void ShutdownTextToSpeech(){
        if (m_ttsInitialized) {
            m_ttsInitialized = false;
            m_tts.shutdown();
            m_queuedSpeeches.clear();
        }
    }
    /**
     * Shared counter for utterance IDs: each request takes the next number, so the first is
     * MessageId 0 and the second MessageId 1, and the counter is never reset.
     */
    private int utteranceId = 0;
    /**
     * Pre-Lollipop path through the deprecated HashMap API. Volume is passed only below 1.0, so
     * full volume keeps the engine default, and it travels as a string.
     */
    @SuppressWarnings("deprecation")
    private int ttsUnder20(String text, int queueMode, float volume) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId "+(utteranceId++));
        if(volume < 1.0f)
            map.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, Float.toString(volume));
        return m_tts.speak(text, queueMode, map);
    }
    /**
     * Pre-Lollipop silence uses the same utterance ID scheme, so completion callbacks fire for it
     * too.
     */
    @SuppressWarnings("deprecation")
    private int ttsSilenceUnder20(long durationInMs, int queueMode) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId "+(utteranceId++));
        return m_tts.playSilence(durationInMs, queueMode, map);
    }

    /**
     * Lollipop and later pass a null Bundle at full volume, otherwise a Bundle holding the float
     * volume.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int ttsGreater21(String text, int queueMode, float volume)
    {
        Bundle params = null;
        if(volume < 1.0f)
        {
            params = new Bundle();
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
        }
        return m_tts.speak(text, queueMode, params, "MessageId "+(utteranceId++));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int ttsSilenceGreater21(long durationInMs, int queueMode) {
        return m_tts.playSilentUtterance(durationInMs, queueMode, "MessageId "+(utteranceId++));
    }

    /**
     * Both dispatchers choose the API by SDK level 21; here the int duration is widened to long.
     */
    @SuppressWarnings("deprecation")
    private int ttsSilence(int durationInMs, int queueMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ttsSilenceGreater21(durationInMs, queueMode);
        } else {
            return ttsSilenceUnder20(durationInMs, queueMode);
        }
    }

    private int ttsSpeak(String text, int queueMode, float volume){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ttsGreater21(text, queueMode, volume);
        } else {
            return ttsUnder20(text, queueMode, volume);
        }
    }
    /**
     * QUEUE_FLUSH replaces anything pending, so the replay queue is cleared to match. A speech is
     * queued for replay only when the engine returns SUCCESS.
     */
    public int Speak(String text, int queueMode, float volume){
        // Example: after Speak a with QUEUE_ADD the queue holds a; Speak b with QUEUE_FLUSH clears
        // it first, so it then holds only b. Returns -1 before initialization, otherwise the
        // engine's result, where 0 is SUCCESS.
        if (m_ttsInitialized == false)
            return -1;
        if (queueMode == TextToSpeech.QUEUE_FLUSH)
            m_queuedSpeeches.clear();
        int value = ttsSpeak(text, queueMode, volume);
        if (value == TextToSpeech.SUCCESS)
            m_queuedSpeeches.add(new SpeechInfo(text, volume));
        return value;
    }
    /**
     * Clears both the replay queue and the paused flag, so a later resumeTTS has nothing to
     * replay.
     */
    public int StopSpeaking()
    {
        if (m_ttsInitialized == false)
            return -1;
        m_queuedSpeeches.clear();
        m_ttsPaused = false;
        return m_tts.stop();
    }
    /**
     * A paused engine counts as speaking, so callers see speech as still pending while the app is
     * stopped.
     */
    public boolean IsSpeaking()
    {
        if (m_ttsInitialized == false)
            return false;
        if (m_tts.isSpeaking() || m_ttsPaused)
            return true;
        return false;
    }
    public int SetSpeechRate(float rate)
    {
        if (m_ttsInitialized == false)
            return -1;
        return m_tts.setSpeechRate(rate);
    }
    public int SetSpeechPitch(float pitch)
    {
        if (m_ttsInitialized == false)
            return -1;
        return m_tts.setPitch(pitch);
    }
    /**
     * Silence enters the replay queue like text, with text null and the duration stored as a
     * float.
     */
    public int PlaySilence(int durationInMs, int queueMode) {
        if (m_ttsInitialized == false)
            return -1; 
        if (queueMode == TextToSpeech.QUEUE_FLUSH)
            m_queuedSpeeches.clear();
        int value = ttsSilence(durationInMs, queueMode);
        if (value == TextToSpeech.SUCCESS)
            m_queuedSpeeches.add(new SpeechInfo(null, (float)durationInMs));
        return value;
    }

    /**
     * Records whether the engine was mid-utterance and stops it; the replay queue is kept, so
     * resumeTTS can restart from the first unfinished entry.
     */
    private void pauseTTS() {
        if (m_ttsInitialized == false)
            return;

        m_ttsPaused = m_tts.isSpeaking();
        if (m_ttsPaused)
            m_tts.stop();
    }

    /**
     * Does nothing unless pauseTTS found speech in progress. Example: with a queue of a, 500 ms
     * silence, b, it speaks a with QUEUE_FLUSH, then queues the silence and b with QUEUE_ADD.
     * Replayed entries are not added to the queue again, and an exception ends the replay early.
     */
    private void resumeTTS() {
        if (m_ttsInitialized == false || m_ttsPaused == false)
            return;

        m_ttsPaused = false;
        int queueMode = TextToSpeech.QUEUE_FLUSH;
        try {
            // A copy, since onDone removes finished speeches from the queue on another thread.
            for (SpeechInfo info : new Vector<SpeechInfo>(m_queuedSpeeches)) {
                if (info.text == null)
                    ttsSilence((int)info.volume_silence, queueMode);
                else
                    ttsSpeak(info.text, queueMode, info.volume_silence);
                // all messages are QueueAdd after the first Speak()
                queueMode = TextToSpeech.QUEUE_ADD;
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Assumes utterances finish in the order they were queued, so the head entry is taken as the
     * one just completed; the utterance ID is not compared.
     */
    public void onDone(String id) {
        try
        {
            m_queuedSpeeches.remove(0);
        }
        catch(Exception e)
        {
            // simply eat any exception, e.g. when the index is out of bounds
        }
    }
    /**
     * Errors are handled like completions, removing the head entry so the queue stays aligned with
     * the engine.
     */
    public void onError(String utteranceId) {
      Log.i(TAG, "TTS onError called with " + utteranceId);
      try
      {
        m_queuedSpeeches.remove(0);
      }
      catch(Exception e)
      {
        // simply eat any exception, e.g. when the index is out of bounds
      }
    }

    /**
     * Returns the static AssetManager captured in onCreate; it is null until an instance reaches
     * that point.
     */
    public AssetManager getAssetManager() {
        return assetManager;
    }
    /**
     * Logs the view tree depth first, adding one space of indentation per level.
     */
    private void walkViewHierarchy(View v, String spacing) {
        Log.i(TAG, spacing + v + " (" + v.getClass().getName() + ")");
        if(v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for(int i = 0; i < g.getChildCount(); i++) {
                View child = g.getChildAt(i);
                walkViewHierarchy(child, spacing + " ");
            }
        }
    }

    /**
     * Depth-first search that returns the first view whose class name contains NativeContentView,
     * or null when none matches.
     */
    private View findNativeView(View v) {
        if(v.getClass().getName().contains("NativeContentView") && View.class.isAssignableFrom(v.getClass())) {
            return v;
        } else if(ViewGroup.class.isAssignableFrom(v.getClass())) {
            ViewGroup g = (ViewGroup) v;
            for(int i = 0; i < g.getChildCount(); i++) {
                View child = g.getChildAt(i);
                View foundView = findNativeView(child);
                if (foundView != null) {
                    return foundView;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns the window's decor view, the root of the view tree.
     */
    public View findTheNativeView() {
        return getWindow().getDecorView();
    }

    /**
     * Desired capture state, kept across pauses and focus changes; it changes only on API 26 and
     * later.
     */
    boolean pointerCaptured = false;


    public void setSustainedPerformanceModeGVR(boolean b) {
    }

    /**
     * Pointer capture exists from API 26 (O); on earlier versions this does nothing and leaves
     * pointerCaptured unchanged.
     */
    public void requestPointerCapture() {

        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

        } else {
            getWindow().getDecorView().hasPointerCapture();
            getWindow().getDecorView().requestPointerCapture();
            pointerCaptured = true;
        }
    }

    public void releasePointerCapture() {
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

        } else {
            getWindow().getDecorView().hasPointerCapture();
            getWindow().getDecorView().releasePointerCapture();
            pointerCaptured = false;
        }
    }

    /**
     * Always false below API 26; otherwise the decor view's live capture state, logged on each
     * call.
     */
    public boolean hasPointerCapture(){
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        } else {
            boolean b = getWindow().getDecorView().hasPointerCapture();
            Log.d(TAG, "Pointer Capture state is " + b);
            return b;
        }
    }

    /**
     * Reused two-element buffer that getLocationInWindow fills with the view's x and y offset in
     * the window.
     */
    final int [] mLocation = new int [2];

    /**
     * takeSurface(null) gives up the window surface NativeActivity took, so a SurfaceView with
     * this activity as holder callback supplies the surface instead. Its buffer is fixed at 2560
     * by 1440 and scaled to the view.
     */
    private void _initializeCustomSurfaceView()
    {
        getWindow().takeSurface(null);

        surfaceView = new SurfaceView(this);
        SurfaceHolder h = surfaceView.getHolder();
        h.addCallback(this);
        h.setFixedSize(mWidth, mHeight);

        ViewGroup.LayoutParams surfaceParams = surfaceView.getLayoutParams();

        // Force a width/height on the Android-UI-rendering surface.
        surfaceParams.width = mWidth;
        surfaceParams.height = mHeight;

        surfaceView.setLayoutParams(surfaceParams);

        setContentView(surfaceView);
        surfaceView.requestFocus();

        // On each layout pass, the view's position and size are compared with the cached values
        // and sent to native code only when they change, and never after onDestroy. Example:
        // moving from 0,0 2560x1440 to 0,24 2560x1416 triggers one call; a repeat layout with the
        // same numbers sends nothing.
        surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                surfaceView.getLocationInWindow(mLocation);

                int currentContentWidth = surfaceView.getWidth();
                int currentContentHeight = surfaceView.getHeight();

                Log.v(TAG, "received onGlobalLayout, res: " + currentContentWidth + "x" + currentContentHeight);

                if (mLocation[0] != mLastContentX ||
                        mLocation[1] != mLastContentY ||
                        currentContentWidth != mLastContentWidth ||
                        currentContentHeight != mLastContentHeight) {
                    mLastContentX = mLocation[0];
                    mLastContentY = mLocation[1];
                    mLastContentWidth = currentContentWidth;
                    mLastContentHeight = currentContentHeight;
                    if (!mDestroyed) {
                        // A Throwable from the native call, such as UnsatisfiedLinkError, is
                        // ignored, and the cached values stay updated.
                        try {
                            onContentRectChangedNative(mLastContentX, mLastContentY,
                                    mLastContentWidth, mLastContentHeight);
                        } catch (Throwable ex) {
                            // ignore
                        }
                    }
                }
            }
        });
    }

    /* custom surface handling ---------- */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The superclass, and through it native code, is always told the fixed 2560 by 1440 size.
        // Example: a change to 1080 by 2340 is logged with those numbers but forwarded as 2560 by
        // 1440.
        Log.d(TAG, "surface changed for " + holder + ", size: " + width + "x" + height);
        // have to force the size
        super.surfaceChanged(holder, format, mWidth, mHeight);
    }

    /**
     * Last content rectangle sent to native code. All start at 0, so the first layout with a
     * nonzero size or offset is always reported.
     */
    int mLastContentX;
    int mLastContentY;
    int mLastContentWidth;
    int mLastContentHeight;
    private SurfaceView surfaceView;

    /**
     * SpeechRecognizer must be used from the main thread, so the request is posted there. true
     * only means a start was scheduled; results arrive later through the RecognitionListener
     * methods below.
     */
    public boolean startSpeechListener() {
        if (mHasSpeechRecognizer) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "Latn");
                    mSpeechRecognizer.startListening(speechIntent);
                }
            });
            return true;
        }
        return false;
    }
    /**
     * Cancel and stop are posted to the main thread like startSpeechListener; without a recognizer
     * they do nothing.
     */
    public void cancelSpeechListener() {
        if (mHasSpeechRecognizer) {
            runOnUiThread(new Runnable() {
                public void run() {
                    mSpeechRecognizer.cancel();
                }
            });
        }
    }
    public void stopSpeechListener() {
        if (mHasSpeechRecognizer) {
            runOnUiThread(new Runnable() {
                public void run() {
                    mSpeechRecognizer.stopListening();
                }
            });
        }
    }

    public void onPartialResults(Bundle partialResults) {
    }
    /**
     * Each recognition callback forwards to its native counterpart and swallows any Throwable, so
     * a failure on the native side never reaches the recognizer.
     */
    public void onRmsChanged(float rmsdB) {
        try {
            STTonRmsChanged(rmsdB);
        } catch (Throwable e) {
        }
    }
    public void onBeginningOfSpeech() {
        try {
            STTonBeginningOfSpeech();
        } catch (Throwable e) {
        }
    }
    public void onReadyForSpeech(Bundle params) {
        try {
            STTonReadyForSpeech();
        } catch (Throwable e) {
        }
    }
    public void onEndOfSpeech() {
        try {
            STTonEndOfSpeech();
        } catch (Throwable e) {
        }
    }
    /**
     * The platform's error code is passed through unchanged.
     */
    public void onError(int error) {
        try {
            STTonError(error);
        } catch (Throwable e) {
        }
    }
    /**
     * Only the best candidate is forwarded; a null or empty result list throws inside the try, and
     * nothing is sent.
     */
    public void onResults(Bundle results) {
        ArrayList<String> resList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // skip events and just use top 1
        try {
            STTonResults(resList.get(0));
        } catch (Throwable e) {
        }
    }
    public boolean STTSupported() {
        return mHasSpeechRecognizer;
    }

    /**
     * Device add, change and remove notices go to native code by device ID; failures, such as
     * native code not yet loaded, are ignored.
     */
    @Override
    public void onInputDeviceAdded(int deviceId) {
        try {
            nativeOnInputDeviceAdded(deviceId);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        try {
            nativeOnInputDeviceChanged(deviceId);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        try {
            nativeOnInputDeviceRemoved(deviceId);
        } catch (Throwable e) {
        }
    }

    /**
     * Wraps nativeAnalytic so that a call before the native library is ready, which throws, only
     * logs the event name and value.
     */
    private void _nativeAnalytic(String eventName, float value){
        try {
            nativeAnalytic(eventName,value);
        }catch (Throwable e){
            Log.e(TAG, "nativeAnalytic called before initialized with " + eventName + ": " + value);
        }
    }

    /**
     * App bundle builds return null. Otherwise VODownloaderActivity builds the path from isMain
     * and offset.
     */
    public String getFullExpansionFileName(boolean isMain, int offset) {
        if(isAppBundle){
            return null;
        }else{
            return VODownloaderActivity.getFullExpansionFileNameAndPath(isMain, offset, this);
        }
    }

    /**
     * Any other permission gets the platform's answer, PERMISSION_GRANTED (0) or PERMISSION_DENIED
     * (-1).
     */
    int checkPermission(String permission) {
        // phone state and external storage are treated as always granted
        if(permission.equals(Manifest.permission.READ_PHONE_STATE)) {
            return PackageManager.PERMISSION_GRANTED;
        } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return PackageManager.PERMISSION_GRANTED;
        } else {
            return ActivityCompat.checkSelfPermission(this, permission);
        }
    }

    /**
     * True when the platform suggests explaining the permission before asking again.
     */
    boolean shouldShowPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    private int permissionRequestCode = 0;
    /**
     * Request code that selects the storage branch of onRequestPermissionsResult; any other code
     * is handled as a single-permission request.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1234;

    /**
     * all asks for both storage permissions; any other name is requested alone and counted under
     * the recordaudio analytic, whatever the permission is. The result arrives later in
     * onRequestPermissionsResult; true only means the request was sent.
     */
    boolean requestPermission(String permission, int requestCode) {
        this.permissionRequestCode = requestCode;
        String permissions[];
        if (permission.equals("all")) {
            permissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            };
            VOUtils.SendAnalytic("game.permissions.storage.request.count", 1.f);
        } else {
            permissions = new String[] {
                permission
            };
            VOUtils.SendAnalytic("game.permissions.recordaudio.request.count", 1.f);
        }
        ActivityCompat.requestPermissions(this, permissions, requestCode);
        return true;
    }
    /**
     * Outcomes are reported through the PermissionResult preference as a word plus the request
     * code, for example granted 1234 or denied 5.
     */
    private void onPermissionDenied(int requestCode) {
        setPrefString("PermissionResult", "denied " + requestCode);
    }
    private void onPermissionCanceled(int requestCode) {
        setPrefString("PermissionResult", "canceled " + requestCode);
    }
    private void onPermissionGranted(int requestCode) {
        setPrefString("PermissionResult", "granted " + requestCode);
    }
    void _requestPermissions (String permissions[], int requestCode) {
        ActivityCompat.requestPermissions(this,  permissions, requestCode);
    }
    /**
     * With code 1234, success needs storage write granted and phone state not refused;
     * foundReadPhone starts true, so a result without READ_PHONE_STATE still passes. Example: the
     * all request with write and read storage granted gives granted 1234, and read storage plays
     * no part. An empty result array, which Android sends when the request was interrupted, fails
     * this branch and shows the retry dialog; in the other branch it records denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.i(TAG, "received permission results: " + permissions + " results " + grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_PHONE_STATE) {
            boolean foundReadPhone = true;
            boolean foundWriteExt = false;
            for(int i=0;i<grantResults.length;i++) {
                if (permissions[i].contains(Manifest.permission.READ_PHONE_STATE)) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        foundReadPhone = false;
                    } else {
                        foundReadPhone = true;
                    }
                } else if (permissions[i].contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        foundWriteExt = false;
                    } else {
                        foundWriteExt = true;
                    }
                }
            }
            if (foundReadPhone && foundWriteExt) {
                Log.i(TAG, "permission granted.");
                VOUtils.SendAnalytic("game.permissions.storage.granted.count", 1.f);
                onPermissionGranted(requestCode);
            } else {
                Log.i(TAG, "permission denied.");
                VOUtils.SendAnalytic("game.permissions.storage.denied.count", 1.f);
                final String[] f_permissions = permissions;
                final int f_requestCode = requestCode;
                // The dialog cannot be dismissed by back or an outside touch. Try Again repeats
                // the same request with the same code, so this method runs again; Exit records
                // denied for that code.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("On your specific type of device, Vendetta Online requires storage permissions to read its data files.").setCancelable(false).setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i(TAG, "requesting permissions.");
                        _requestPermissions(f_permissions, f_requestCode);
                    }
                }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i(TAG, "user refused permissions.");
                        onPermissionDenied(f_requestCode);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                VOUtils.SendAnalytic("game.permissions.recordaudio.granted.count", 1.f);
                onPermissionGranted(requestCode);
            } else {
                VOUtils.SendAnalytic("game.permissions.recordaudio.denied.count", 1.f);
                onPermissionDenied(requestCode);
            }
        }
    }



    /**
     * Request codes returned through onActivityResult: 3 for the One Tap UI, 4 for the fallback
     * GoogleSignIn intent.
     */
    private static final int REQ_ONE_TAP = 3;
    private static final int GOOGLE_ALT_SIGNIN_REQUEST_CODE = 4;
    private SignInClient oneTapClient;
    /**
     * Nonce of the most recent sign-in attempt; a returned ID token is checked against it.
     */
    private String googleOneTapNonce;
    private boolean googleOneTapLoginSupported = false;
    private boolean googleOneTapIsLoggedIn = false;
    /**
     * Set by cancelLoginServiceLogin and cleared by beginLoginServiceLogin; the success listener
     * and both result handlers check it and stop early.
     */
    private boolean cancelGoogleOneTapLogin = false;
    /**
     * Clears stored sign-in results, then probes One Tap without UI (doIntent false) using a fresh
     * nonce; a successful probe only sets googleOneTapLoginSupported, which
     * isLoginServiceSupported reports. The fallback GoogleSignIn client is built after the probe
     * starts and asks for profile, email and an ID token for the same server client ID.
     */
    protected void initializeGoogleOneTap() {
        Log.d(TAG, "initializeGoogleOneTap");

        // delete any old user data.
        removePrefString("GoogleOneTapID");
        removePrefString("GoogleOneTapUsername");
        removePrefString("GoogleOneTapPassword");
        removePrefString("GoogleOneTapComplete");
        googleOneTapIsLoggedIn = false;

        // Initialize sign-in client
        oneTapClient = Identity.getSignInClient(this);
        // Generate a nonce
        byte[] nonceBytes = new byte[32];
        // 32 random bytes encoded as URL-safe Base64 without padding or line wrap give a
        // 43-character nonce, since 256 bits need 43 six-bit characters.
        new SecureRandom().nextBytes(nonceBytes);
        String nonce = Base64.encodeToString(nonceBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        startGoogleOneTapLogin(buildSignInRequest(true, nonce), true,false, nonce);

        // Fallback sign-in client
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestProfile()
                .requestEmail()
                .requestIdToken(getString(R.string.google_one_tap_server_id))
                .build();
        oldGoogleSignIn = GoogleSignIn.getClient(this, gso);


    }
    /**
     * Requests only a Google ID token bound to the nonce and server client ID, with password
     * credentials off and auto-select on; filterByAuthorizedAccounts limits the chooser to
     * accounts that signed in to this app before.
     */
    private BeginSignInRequest buildSignInRequest(boolean filterByAuthorizedAccounts, String nonce) {
        return BeginSignInRequest.builder()
                .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                        .setSupported(false)
                        .build())
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        .setNonce(nonce)
                        // Your server's client ID, not your Android client ID.
                        .setServerClientId(getString(R.string.google_one_tap_server_id))
                        // Only show accounts previously used to sign in.
                        .setFilterByAuthorizedAccounts(filterByAuthorizedAccounts)
                        .build())
                .setAutoSelectEnabled(true)
                .build();
    }
    /**
     * Method 1 is Google One Tap; every other method is reported as unsupported.
     */
    public boolean isLoginServiceSupported(int method){
        Log.d(TAG, "isLoginServiceSupported " + googleOneTapLoginSupported);
        if (method == 1) {
            return googleOneTapLoginSupported;
        }
        else
        {
            return false;
        }
    }
    /**
     * Starts an interactive login with the caller's nonce, which becomes googleOneTapNonce for the
     * token check. GoogleOneTapComplete is set to pending first; the handlers later replace it
     * with ok, failed, cancelled or network_error.
     */
    public void beginLoginServiceLogin(int method, String vendetta_nonce) {
        if (method == 1)
        {
            _nativeAnalytic("activity.googlelogin.begin.count", 1);
            cancelGoogleOneTapLogin = false;
            removePrefString("GoogleOneTapID");
            removePrefString("GoogleOneTapUsername");
            removePrefString("GoogleOneTapPassword");
            setPrefString("GoogleOneTapComplete", "pending");
            startGoogleOneTapLogin(buildSignInRequest(true, vendetta_nonce), true, true, vendetta_nonce);
        }
    }
    /**
     * Reflects a completed ID-token login only; the password path never sets
     * googleOneTapIsLoggedIn.
     */
    public boolean isLoginServiceLoggedIn(int method) {
        if (method == 1) {
            return googleOneTapIsLoggedIn;
        } else {
            return false;
        }
    }
    /**
     * Signs out only when method 1 is logged in, then clears the flag and all stored One Tap
     * preferences.
     */
    public void logoutLoginServiceLogin(int method) {
        if (method == 1 && googleOneTapIsLoggedIn) {
            oneTapClient.signOut();
            googleOneTapIsLoggedIn = false;
            removePrefString("GoogleOneTapComplete");
            removePrefString("GoogleOneTapID");
            removePrefString("GoogleOneTapUsername");
            removePrefString("GoogleOneTapPassword");
        }
    }
    /**
     * Cancelling only raises the flag. A request already in flight is not aborted, but its success
     * listener and result handlers check the flag and stop.
     */
    public void cancelLoginServiceLogin(int method) {
        if (method == 1) {
            cancelGoogleOneTapLogin = true;
        }
    }

    /**
     * Fallback client built in initializeGoogleOneTap; startGoogleOneTapLogin uses it after the
     * second One Tap failure.
     */
    private GoogleSignInClient oldGoogleSignIn;
    /**
     * First try only accounts that already authorized the app; on failure try once with all
     * accounts, and after that use the legacy GoogleSignIn intent when doIntent allows UI.
     */
    private void startGoogleOneTapLogin(BeginSignInRequest signInRequest, boolean tryagain, boolean doIntent, String nonce) {
        // The listeners are registered with the activity, so the Tasks API removes them when the
        // activity stops. tryagain is false on the retry, which limits the chain to two One Tap
        // attempts.
        googleOneTapNonce = nonce;
        oneTapClient.beginSignIn(signInRequest)
                .addOnSuccessListener(this, new OnSuccessListener<BeginSignInResult>() {
                    @Override
                    public void onSuccess(BeginSignInResult result) {
                        if (cancelGoogleOneTapLogin) {
                            return;
                        }
                        googleOneTapLoginSupported = true;
                        Log.d(TAG, "startGoogleOneTapLogin " + googleOneTapLoginSupported);
                        // With doIntent, the pending intent launches the One Tap UI, and its
                        // result returns through onActivityResult with REQ_ONE_TAP; a probe
                        // without UI stops here.
                        if(doIntent) {
                            _nativeAnalytic("activity.googlelogin.intent.received.count", 1);
                            try {
                                startIntentSenderForResult(
                                        result.getPendingIntent().getIntentSender(), REQ_ONE_TAP,
                                        null, 0, 0, 0);
                            } catch (IntentSender.SendIntentException e) {
                                Log.e(TAG, "Couldn't start One Tap UI: " + e.getLocalizedMessage());
                                setPrefString("GoogleOneTapComplete", "failed");
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(TAG, "beginSignIn failure: " + e.getLocalizedMessage());
                        if (tryagain) {
                            _nativeAnalytic("activity.googlelogin.intent.tryagain.count", 1);
                            startGoogleOneTapLogin(buildSignInRequest(false, nonce), false, doIntent, nonce);
                        } else {
                            // fall back to the old-style sign-in, whose result sets the pref; a
                            // probe without UI only records the failure
                            if (doIntent)
                                startActivityForResult(oldGoogleSignIn.getSignInIntent(), GOOGLE_ALT_SIGNIN_REQUEST_CODE);
                            else
                                setPrefString("GoogleOneTapComplete", "failed");
                            _nativeAnalytic("activity.googlelogin.intent.failed.count", 1);
                        }
                    }
                });
    }

    /**
     * Handles the fallback sign-in result. The ID token's payload is its second dot-separated
     * segment, Base64url-decoded into JSON, so for a token head.body.sig only body is read. The
     * token is accepted when that JSON has no nonce claim or its nonce equals googleOneTapNonce.
     */
    protected void processGoogleAltLogin(int request, int response, Intent data){
        if (cancelGoogleOneTapLogin) {
            _nativeAnalytic("activity.googlelogin.intent.cancelled.count", 1);
            Log.d(TAG, "Cancelled by user.");
            setPrefString("GoogleOneTapComplete", "cancelled");
            return;
        }
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        String json = "blank";
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String idToken = account.getIdToken();
            if (idToken != null) {
                String[] split_string = idToken.split("\\.");
                String base64EncodedBody = split_string[1];
                json = new String(Base64.decode(base64EncodedBody, Base64.URL_SAFE));
                JSONObject jobj = new JSONObject(json);
                if (jobj.has("nonce") == false || jobj.getString("nonce").equals(googleOneTapNonce)) {
                    _nativeAnalytic("activity.googlelogin.id.success.count", 1);
                    setPrefString("GoogleOneTapID", idToken);
                    setPrefString("GoogleOneTapComplete", "ok");
                    googleOneTapIsLoggedIn = true;
                    // Unlike the One Tap path, success here also marks the service as supported.
                    googleOneTapLoginSupported = true;
                    return;
                }

            }

            _nativeAnalytic("activity.googlelogin.id.failed.count", 1);
            setPrefString("GoogleOneTapComplete", "failed");


        } catch (ApiException e) {
            Log.d(TAG, "ApiException: " + e.getStatusCode());
            // Network errors and cancellations each record their own outcome. INTERNAL_ERROR,
            // SIGN_IN_FAILED and SIGN_IN_CURRENTLY_IN_PROGRESS record nothing, so
            // GoogleOneTapComplete keeps its previous value, such as pending. Any other code
            // records failed and puts the code into the analytic name.
            switch (e.getStatusCode()) {
                case CommonStatusCodes.NETWORK_ERROR:
                    // network error.
                    _nativeAnalytic("activity.googlelogin.id.networkerror.count", 1);
                    Log.d(TAG, "One-tap encountered a network error.");
                    setPrefString("GoogleOneTapComplete", "network_error");
                    break;
                case CommonStatusCodes.CANCELED:
                case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
                    // They closed dialog.
                    _nativeAnalytic("activity.googlelogin.id.cancelled.count", 1);
                    Log.d(TAG, "One-tap dialog was closed.");
                    setPrefString("GoogleOneTapComplete", "cancelled");
                    break;
                case CommonStatusCodes.INTERNAL_ERROR:
                case GoogleSignInStatusCodes.SIGN_IN_FAILED:
                case GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS:
                    // no action
                    break;

                default:
                    _nativeAnalytic("activity.googlelogin.id.error" + e.getStatusCode() + ".count", 1);
                    Log.d(TAG, "Couldn't get credential from result." + e.getLocalizedMessage());
                    setPrefString("GoogleOneTapComplete", "failed");
                    break;
            }
        }catch (JSONException e) {
            _nativeAnalytic("activity.googlelogin.id.jsonfailed.count", 1);
            Log.e(TAG, "json payload: " + json);
            Log.d(TAG, "JSONException: " + e.getLocalizedMessage());
            e.printStackTrace();
            setPrefString("GoogleOneTapComplete", "failed");
        } catch (Throwable e){
            // Any other Throwable, for example from a token with fewer than two segments or
            // invalid Base64, records failed.
            _nativeAnalytic("activity.googlelogin.id.failed.count", 1);
            setPrefString("GoogleOneTapComplete", "failed");
        }

    }

    /**
     * Handles the One Tap UI result. Here the token must carry a nonce equal to googleOneTapNonce;
     * a missing claim makes getString throw JSONException, which records failed. A credential
     * carrying a password instead of a token stores the username and password and reports ok
     * without setting googleOneTapIsLoggedIn.
     */
    protected void processGoogleOneTapLogin(int request, int response, Intent data) {

        if (cancelGoogleOneTapLogin) {
            _nativeAnalytic("activity.googlelogin.intent.cancelled.count", 1);
            Log.d(TAG, "Cancelled by user.");
            setPrefString("GoogleOneTapComplete", "cancelled");
            return;
        }

        try {
            // The success analytic is counted as soon as the result arrives, before the credential
            // is parsed.
            _nativeAnalytic("activity.googlelogin.intent.success.count", 1);
            SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(data);
            String idToken = credential.getGoogleIdToken();
            String username = credential.getId();
            String password = credential.getPassword();
            if (idToken !=  null) {
                String[] split_string = idToken.split("\\.");
                String base64EncodedBody = split_string[1];
                String json = new String(Base64.decode(base64EncodedBody, Base64.URL_SAFE));
                JSONObject jobj = new JSONObject(json);
                if ((jobj.getString("nonce")).equals(googleOneTapNonce)) {
                    _nativeAnalytic("activity.googlelogin.id.success.count", 1);
                    setPrefString("GoogleOneTapID", idToken);
                    setPrefString("GoogleOneTapComplete", "ok");
                    googleOneTapIsLoggedIn = true;
                }else{
                    _nativeAnalytic("activity.googlelogin.id.failed.count", 1);
                    setPrefString("GoogleOneTapComplete", "failed");
                }
            }else if (password != null) {
                _nativeAnalytic("activity.googlelogin.id.password.count", 1);
                Log.d(TAG, "Got password.");
                setPrefString("GoogleOneTapUsername", username);
                setPrefString("GoogleOneTapPassword", password);
                setPrefString("GoogleOneTapComplete", "ok");
            }else{
                _nativeAnalytic("activity.googlelogin.id.failed.count", 1);
                setPrefString("GoogleOneTapComplete", "failed");
            }
        } catch (ApiException e) {
            // Only NETWORK_ERROR and CANCELED get their own outcomes here; every other status
            // records failed.
            switch (e.getStatusCode()) {
                case CommonStatusCodes.NETWORK_ERROR:
                    // network error.
                    _nativeAnalytic("activity.googlelogin.id.networkerror.count", 1);
                    Log.d(TAG, "One-tap encountered a network error.");
                    setPrefString("GoogleOneTapComplete", "network_error");
                    break;
                case CommonStatusCodes.CANCELED:
                    // canceled
                    _nativeAnalytic("activity.googlelogin.id.cancelled.count", 1);
                    Log.d(TAG, "One-tap dialog was closed.");
                    setPrefString("GoogleOneTapComplete", "cancelled");
                    break;
                default:
                    _nativeAnalytic("activity.googlelogin.id.error" + e.getStatusCode() + ".count", 1);
                    Log.d(TAG, "Couldn't get credential from result." + e.getLocalizedMessage());
                    setPrefString("GoogleOneTapComplete", "failed");
                    break;
            }
        }catch (JSONException e) {
            _nativeAnalytic("activity.googlelogin.id.jsonfailed.count", 1);
            e.printStackTrace();
            setPrefString("GoogleOneTapComplete", "failed");
        }
    }

    /* clipboard */
    public String GetClipboardText() {
        // Returns null unless the primary clip is plain text; only the first item is read, coerced
        // to text and logged.
        String text = null;
        ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager.hasPrimaryClip() && clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData clip = clipboardManager.getPrimaryClip();
            ClipData.Item textItem = clip.getItemAt(0);
            text = textItem.coerceToText(getApplicationContext()).toString();
            Log.d(TAG, "GetClipboardText: " + text);
        }
        return text;
    }
    /**
     * Replaces the primary clip with the given text, labeled plain text. The Copied toast appears
     * only up to API 32, because Android 13 and later show their own confirmation when an app
     * copies to the clipboard.
     */
    public void SetClipboardText(final String text, boolean isBbcodeDamageRpt) {
        Log.d(TAG, "SetClipboardText: " + text);

        ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("plain text", text);
        clipboardManager.setPrimaryClip(clip);

        // user notification ---------------
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(VONativeActivity.this.getApplicationContext(), "Copied", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Same plain-text test as GetClipboardText, without reading the clip.
     */
    public boolean HasClipboardText() {
        ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        if (!clipboardManager.hasPrimaryClip()) {
            return false;
        }
        if (!clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            return false;
        }
        return true;
    }


    // =======================================================
    // APP BUNDLE SUPPORT.
    // =======================================================
    public boolean IsOBBBypassed() {
        // Reports isAppBundle as read in onCreate.
        Log.d(TAG, "IsOBBBypassed: " + isAppBundle);
        return isAppBundle;
    }

    /**
     * The mapping from stage number to pack name is left to VOUpdater.
     */
    public String GetAssetPackName(int stage) {
        return VOUpdater.GetAssetPackName(stage);
    }

    /**
     * Offset and length of the last raw resource that GetRawResourceFd opened; a failed call
     * leaves the previous values in place.
     */
    private long rawResourceLength = 0;
    private long rawResourceOffset = 0;
    /**
     * Opens a raw resource by name and returns a detached file descriptor, which the caller then
     * owns and must close. The descriptor refers to the whole APK, so the data starts at
     * GetRawResourceOffset and spans GetRawResourceLength bytes, which should be read after this
     * call. Returns 0 on any failure, including a name getIdentifier cannot find or a compressed
     * resource that openRawResourceFd cannot open.
     */
    public int GetRawResourceFd(String resname) {
        try {
            Log.w(TAG, "GetRawResourceFd: " + resname );
            int resid = getResources().getIdentifier(resname, "raw", this.getPackageName());
            Log.w(TAG, resname + " id " + resid);
            AssetFileDescriptor desc = getResources().openRawResourceFd(resid);
            Log.w(TAG, "desc " + desc);
            rawResourceLength = desc.getLength();
            Log.w(TAG, "desc.getLength " + desc.getLength());
            rawResourceOffset = desc.getStartOffset();
            Log.w(TAG, "desc.getStartOffset " + desc.getStartOffset());
            Log.w(TAG, "desc.getDeclaredLength " + desc.getDeclaredLength());
            return desc.getParcelFileDescriptor().detachFd();
        } catch (Exception ex) {
            Log.e(TAG, "Error GetRawResourceFd! " + ex);
            return 0;
        }
    }

    public long GetRawResourceOffset() {
        Log.i(TAG, "GetRawResourceOffset " + rawResourceOffset);
        return rawResourceOffset;
    }

    public long GetRawResourceLength() {
        Log.i(TAG, "GetRawResourceLength " + rawResourceLength);
        return rawResourceLength;
    }

    public String GetAssetPackAssetLocation(String stage, String asset) {
        // Each of the three pack methods queries the manager on its own. A pack that is not
        // available gives a null location and therefore an empty path.
        String ret = "";
        try {
            AssetLocation location = assetPackManager.getAssetLocation(stage, asset);
            if (location != null) {
                Log.i(TAG, "GetAssetPackAssetLocation path: " + location.path());
                ret = location.path();
            } else {
                Log.w(TAG, "getAssetLocation returned null for pack: " + stage + ", asset: " + asset);
            }
        } catch(Exception e) {
            Log.e(TAG, "GetAssetPackAssetLocation exception: " + e);
        }
        return ret;
    }
    public long GetAssetPackAssetOffset(String stage, String asset) {
        // Byte offset of the asset within the file at its path. Failures also return 0, so only an
        // empty path from GetAssetPackAssetLocation distinguishes a missing asset from one at
        // offset 0.
        long offset = 0;
        try {
            AssetLocation location = assetPackManager.getAssetLocation(stage, asset);
            if (location != null) {
                Log.i(TAG, "GetAssetPackAssetOffset offset: " + location.offset());
                offset = location.offset();
            } else {
                Log.w(TAG, "getAssetLocation returned null for pack: " + stage + ", asset: " + asset);
            }
        } catch(Exception e) {
            Log.e(TAG, "GetAssetPackAssetOffset exception: " + e);
        }
        return offset;
    }
    public long GetAssetPackAssetSize(String stage, String asset) {
        // Asset size in bytes, or 0 when the location is unknown or the lookup throws.
        long sz = 0;
        try {
            AssetLocation location = assetPackManager.getAssetLocation(stage, asset);
            if (location != null) {
                Log.i(TAG, "GetAssetPackAssetSize size: " + location.size());
                sz = location.size();
            } else {
                Log.w(TAG, "getAssetLocation returned null for pack: " + stage + ", asset: " + asset);
            }
        } catch(Exception e) {
            Log.e(TAG, "GetAssetPackAssetSize exception: " + e);
        }
        return sz;
    }

    /**
     * Memory trim levels go to native code unchanged; a Throwable, for example before native code
     * is loaded, is logged instead of propagating.
     */
    @Override
    public void onTrimMemory(int level) {
        try {
            Log.i(TAG, "onTrimMemory: level " + level);
            onTrimMemoryNative(level);
        } catch (Throwable e) {
            Log.e(TAG, "onTrimMemory exception: " + e);
        }
    }
    private native void onTrimMemoryNative(int level);
    /**
     * Safe to call from any thread: the dialog is built on the UI thread, and its only button
     * finishes the activity, which for the live instance leads through onDestroy to process exit.
     */
    public void fatalError(final String title, final String msg) {
        final NativeActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(msg).setTitle(title).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    private native void onContentRectChangedNative(int x, int y, int w, int h);
    // speech to text


    private SpeechRecognizer mSpeechRecognizer;
    /**
     * Each call site in this class wraps these native callbacks in a try block that catches
     * Throwable.
     */
    private native void STTonRmsChanged(float rmsdB);
    private native void STTonBeginningOfSpeech();
    private native void STTonReadyForSpeech();
    private native void STTonEndOfSpeech();
    private native void STTonError(int error);
    private native void STTonResults(String resultband);

    private native void nativeAnalytic(String eventName, float value);
    private native void nativeOnInputDeviceAdded(int deviceId);
    private native void nativeOnInputDeviceChanged(int deviceId);
    private native void nativeOnInputDeviceRemoved(int deviceId);

    private static final int NOTIFICATION_ID = 1;

    private static final int EXIT_FROM_VR_REQUEST_CODE = 2;
    private static AssetManager assetManager;

    private void _initializeGVR() {

    }

    private Display findOffscreenDigitalPenDisplay(Context context) {
        return null;
    }

    private void createOffscreenPresentation() {

    }
    public native void offscreenPenEvent(int deviceId, int screen, int action, float x, float y,
                                         float distance, float azimuth, float altitude, float pressure, int buttonState);
    /**
     * Turns each pen sample into fractions of the screen it came from and passes it to
     * offscreenPenEvent, also keeping the latest values in the activity's volatile m_ fields.
     */
    class PenMotionEvent {

        public PenMotionEvent(VONativeActivity owner) {
            this.owner = owner;
        }
        public void setOnMotionDataEvents(int screen, MotionEvent event) {
            m_pressure = event.getPressure();
            m_distance = event.getAxisValue(MotionEvent.AXIS_DISTANCE);
            m_orientation = event.getOrientation();
            int action = event.getAction();
            // Tilt is reset on hover exit so a stale angle is not reported after the pen leaves.
            if(action == MotionEvent.ACTION_HOVER_EXIT) {
                m_tilt = 0.0f;
            }else{
                m_tilt = event.getAxisValue(MotionEvent.AXIS_TILT);
            }

            float x = event.getX();
            float y = event.getY();



            float normX, normY;
            // Screen 1 uses the offscreen display's metrics and any other value uses the main
            // screen's. Example: x 540 on a main screen 1080 pixels wide gives 0.5.
            if(screen == 1) {
                normX = x / offscreenMetrics.widthPixels;
                normY = y / offscreenMetrics.heightPixels;
            } else {
                normX = x / mainscreenMetrics.widthPixels;
                normY = y / mainscreenMetrics.heightPixels;
            }

            m_x = normX;
            m_y = normY;
            m_buttonState = event.getButtonState();
            try {
                // Orientation is passed in the azimuth slot and tilt in the altitude slot of the
                // native signature.
                owner.offscreenPenEvent(event.getDeviceId(), screen, action, normX, normY,
                                        m_distance, m_orientation, m_tilt, m_pressure, m_buttonState);
            } catch (Throwable e) {
            }

        }

        private VONativeActivity owner;
    };


    private DisplayMetrics offscreenMetrics = new DisplayMetrics();
    private DisplayMetrics mainscreenMetrics = new DisplayMetrics();
    /**
     * Latest pen sample, written by PenMotionEvent; volatile, so a reader on another thread sees
     * each field's newest value.
     */
    volatile float m_pressure = 0;
    volatile float m_distance = 0;
    volatile float m_orientation = 0;
    volatile float m_tilt = 0;
    volatile float m_x = 0;
    volatile float m_y = 0;
    volatile float m_z = 0;
    volatile int m_buttonState = 0;

    public void onStart(String pkg) {

    }

    // --------------- Qualcomm Digital Pen Functionality ---------------------
    public boolean hasQualcommDigitalPen() {
        return false;
    }

    public long InitializeGVR() {


        return 0;
    }

    public void launchGVRSettings(){

    }

    public void onDestroyGVR(){

    }


    public void onResumeGVR() {

    }

    public void onPauseGVR() {

    }

    @Override
    public void onEvent(int eventId, Bundle eventData) {

    }

    @Override
    public void onBufferReceived(byte[] bytes) {

    }
}
