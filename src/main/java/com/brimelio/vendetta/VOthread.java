/*
 * Runs the native game on its own thread and serves as the Java side that the native library calls
 * back into. setup must come first: it records the surface holder and main activity and loads the
 * game library. run then loads the GL library, holds a wake lock, starts the audio thread and runs
 * one native entry point; once that returns, everything is torn down and the result code decides
 * how the app exits. initGL builds an OpenGL ES 2 context and window surface. msgPump drains a
 * linked queue of touch and key messages filled by enqueueMessage, and the queue and the pause
 * state share the lock on this object. The remaining methods answer queries about joysticks,
 * paths, preferences, screen layout and game-service sign-in, or forward keyboard, browser, haptic
 * and purchase requests to the activity.
 */
package com.brimelio.vendetta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.SurfaceHolder;
import android.view.inputmethod.InputMethodManager;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

public class VOthread extends Thread {
	private final static String TAG = "VOthread";
	static private final Boolean doLogging = false;
	
	/**
	 * Head of the pending input queue. enqueueMessage keeps it ordered by when, and pullNextLocked
	 * removes nodes from the tail. The methods shown read and write it only while holding this
	 * object's lock.
	 */
	VOMessage mMessages;
	
	/**
	 * Copied into every message's target by sendMessageAtTime. This class never assigns it, so it
	 * stays null unless it is set from outside.
	 */
	Handler handler = null;
	
    VendettaOnline themainApp = null;
    
    EGL10 egl = null;
    GL11 gl = null;
    
    private boolean ranInit = false;
    /**
     * Set by pause and cleared by unpause or at the start of run. isPaused also reports true while
     * the surface is gone.
     */
    private boolean paused = false;
    
    private EGLSurface eglSurface = null;
    private EGLDisplay eglDisplay = null;
    private EGLContext eglContext = null;
    private EGLConfig eglConfig = null;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    SurfaceHolder theholder = null;
    /**
     * setup and onSurfaceCreated set this flag and onSurfaceDestroyed clears it. isPaused combines
     * it with paused.
     */
    private boolean surfaceValid = false;
    
    private Runnable initRunnable = null;
    private Runnable painter = null;

    private VOaudio vo_audio = null;
    private VOVoicechat vo_voicechat = null;
    /**
     * Both flags pick the native entry point in run. They are auto-unboxed there, so setup must be
     * given non-null values.
     */
    private Boolean runDemo = null;
    private Boolean runDemoLoop = null;
    
    /**
     * EGL enum values for the context client version and the renderable-type bits, declared here
     * because the EGL10 interface does not define them. Of these, initEGL uses the client version,
     * the renderable type and the ES2 bit.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_BIT = 0x0008;
    private static final int EGL_OPENGL_ES_BIT = 0x0001;
    private static final int EGL_OPENGL_ES2_BIT = 0x0004;
    private static final int EGL_OPENVG_BIT = 0x0002;            
    private static final int EGL_RENDERABLE_TYPE = 0x3040;            
    

    /**
     * Requested channel, depth and stencil bit counts. They serve both as eglChooseConfig minimums
     * and as targets for initEGL's scoring. The defaults are 5/6/5 colour with a 16-bit depth
     * buffer, and initGL replaces them before it builds a context.
     */
    protected int redSize = 5;
    protected int greenSize = 6;
    protected int blueSize = 5;
    protected int alphaSize = 0;
    protected int stencilSize = 0;
    protected int depthSize = 16;

    /**
     * Optional extra config criteria as attribute/value pairs ending in EGL_NONE. initEGL
     * temporarily extends this array with the size attributes and puts the original back on each
     * of its return paths.
     */
    protected int[] configAttrs = null;
    protected int[] contextAttrs = null;	

    /**
     * Created by startAlnoFenService. pause and unpause forward to it only while it exists.
     */
    private VOGTS m_gts = null;
 
    /**
     * Must be called before start(), because run and most bridge methods dereference themainApp.
     * The surface size is captured once here, and it is what getNativeWidth and getNativeHeight
     * report. The game library is loaded first from the app's files directory; if no loadable copy
     * is there, loadLibrary takes it from the packaged libraries.
     */
    public void setup(SurfaceHolder holder, VendettaOnline myApp, Boolean runDemo, Boolean runDemoLoop)
    {
    	theholder = holder;
    	themainApp = myApp;
    	surfaceWidth = holder.getSurfaceFrame().width();
    	surfaceHeight = holder.getSurfaceFrame().height();
    	surfaceValid = true;
    	
		this.runDemo = runDemo;
		this.runDemoLoop = runDemoLoop;
		
		try
		{
			System.load(themainApp.getFilesDir().getAbsolutePath() + "/libvendetta.so");
    	}
		catch (UnsatisfiedLinkError e)
		{
			android.util.Log.w(TAG, "failed to load libvendetta from updated directory (first run, bypassing the updater?)");
			System.loadLibrary("vendetta");
		}

    }
	
	/**
	 * Does nothing unless no EGL context exists yet.
	 */
	public void run() 
	{  		
		paused = false;
		
		if (eglContext == null) 
		{
    		try
			{
				 // Same two-step load as in setup: the copy in the files directory is preferred,
				 // otherwise the packaged library is used.
				 System.load(themainApp.getFilesDir().getAbsolutePath() + "/libopengles.so");
    		}
			catch (UnsatisfiedLinkError e)
			{
				android.util.Log.w(TAG, "failed to load libopengles from updated directory (first run, bypassing the updater?)");
				System.loadLibrary("opengles");
			}

        	
        	PowerManager pm = (PowerManager)themainApp.getSystemService(Context.POWER_SERVICE);
	    	// A screen-bright wake lock keeps the display on for the whole native session. It is
	    	// released only after the native call has returned.
	    	PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "vendetta");
	    	wl.acquire();

	    	// loadpath is assigned before start() so the value is already in place when the audio
	    	// thread begins.
	    	vo_audio = new VOaudio();
	    	vo_audio.loadpath = themainApp.getFilesDir().getAbsolutePath();
	    	vo_audio.start();

	    	int ret = 0;

	    	String baseDirName = VOUtils.getBaseDir(themainApp).getAbsolutePath();
	    	
	    	android.util.Log.v(TAG, "baseDirName:" + baseDirName);

	    	themainApp.theView.setHapticFeedbackEnabled(true);

	
	    	// Choosing the native entry point: demo with loop uses demoVO3, demo alone prefers
	    	// demoVO4, loop alone uses demoVO2, and neither uses initVO2. initVO2 returns nothing,
	    	// so ret stays 0. For example, runDemo=true and runDemoLoop=false on a library without
	    	// demoVO4 throws UnsatisfiedLinkError, and the call falls back to demoVO2.
	    	if (runDemo)
	    	{
	    		if (runDemoLoop)
	    		{
	    			ret = demoVO3(baseDirName);
	    		}
	    		else
	    		{
	    	    	try
					{
						ret = demoVO4(baseDirName);
		    		}
					catch (UnsatisfiedLinkError e)
					{
						// older native library without demoVO4
						ret = demoVO2(baseDirName);
					}
	    		}	    	
	    	}
	    	else
	    	{
     	    	if (runDemoLoop)
	        	{
	    			ret = demoVO2(baseDirName);
	    			
	        	}
	        	else
	        	{
	        		initVO2(baseDirName);
	        	}
	    	}
	    	
        	// A result of 3 opens the account signup page in the browser before teardown begins.
        	if (ret == 3)
        	{
        		openSignupPage();
        	}
	    	
	    	themainApp.theView.setHapticFeedbackEnabled(false);
	    	
	    	// halt the audio thread
	    	vo_audio.continuerunning = false;
	    	// continuerunning is cleared and the thread interrupted so that a sleeping or waiting
	    	// audio loop notices the request. The join waits at most 100 ms, so shutdown continues
	    	// even if the audio thread is still alive.
	    	vo_audio.interrupt();
	    	try	{
				vo_audio.join(100);
			} catch (InterruptedException e) {
			}

	    	
	    	// release the WakeLock
	    	wl.release();
	    	// The stored IAPstate preference is cleared at the end of every session, whatever the
	    	// result code.
	    	removePrefString("IAPstate");
	    	
			// EGL is torn down after audio has stopped and before the activity is finished.
			cleanupEGL();

	    	// Only a result of 1 keeps the process alive, passing the code to finish. Every other
	    	// value, including 0 from initVO2 and 3 after signup, finishes the activity and then
	    	// ends the process with System.exit(0).
	    	if (ret != 1) 
	    	{
	    		themainApp.doFinish();
	    		System.exit(0);
	    	}
	    	else 
	    	{
		    	themainApp.finish(ret);
	    	}
		}
	}

	public boolean isPaused()
	{
		// True after pause() and also whenever no drawing surface exists, even if pause() was
		// never called.
		return paused || !surfaceValid;
	}
	
	/**
	 * Holds this object's lock, so it cannot interleave with msgPump or enqueueMessage. Requires
	 * run to have created vo_audio before it is called. The VOGTS service is notified only if
	 * startAlnoFenService created it.
	 */
	public void pause()
	{	
		synchronized (this)
		{ 			
			paused = true;
			
			vo_audio.pauseAudio();
			
			if ( m_gts != null )
				m_gts.onPause();
			
			// ignore UnsatisfiedLinkError if the native library lacks this method
			try {
				onPause();
			} catch (UnsatisfiedLinkError e) {			}
		}
	}
	
	/**
	 * Mirrors pause in the same order under the same lock: flag, audio, VOGTS service, then the
	 * optional native hook.
	 */
	public void unpause()
	{
		// mark the application as unpaused and thaw
		synchronized (this)
		{ 			
			paused = false;
			
			vo_audio.resumeAudio();
			
			if ( m_gts != null )
				m_gts.onResume();
			
			// ignore UnsatisfiedLinkError if the native library lacks this method
			try {
				onResume();
			} catch (UnsatisfiedLinkError e) {	}
		}		
	}
	
	public boolean initEGL()
	{
		// With no extra criteria, the base list is just the EGL_NONE terminator.
		if (configAttrs == null)
			configAttrs = new int[] { EGL10.EGL_NONE };
		int[] temp = configAttrs;
		// The new length drops temp's terminator and adds 7 attribute/value pairs plus a new
		// EGL_NONE. For the default {EGL_NONE} that gives 1+14+0 = 15 slots. One caller pair
		// {attr, val, EGL_NONE} gives 17: the pair is copied to slots 0-1 and the size pairs start
		// at slot 2.
		configAttrs = new int[1 + 14 + (temp.length - 1)];
		for (int j = 0; j < (temp.length - 1); j++)
			configAttrs[j] = temp[j];
    	configAttrs[temp.length - 1 + 0] = EGL10.EGL_RED_SIZE;
    	configAttrs[temp.length - 1 + 1] = redSize;
    	configAttrs[temp.length - 1 + 2] = EGL10.EGL_GREEN_SIZE;
    	configAttrs[temp.length - 1 + 3] = greenSize;
    	configAttrs[temp.length - 1 + 4] = EGL10.EGL_BLUE_SIZE;
    	configAttrs[temp.length - 1 + 5] = blueSize;
    	configAttrs[temp.length - 1 + 6] = EGL10.EGL_ALPHA_SIZE;
    	configAttrs[temp.length - 1 + 7] = alphaSize;
    	configAttrs[temp.length - 1 + 8] = EGL10.EGL_STENCIL_SIZE;
    	configAttrs[temp.length - 1 + 9] = stencilSize;
    	configAttrs[temp.length - 1 + 10] = EGL10.EGL_DEPTH_SIZE;
    	configAttrs[temp.length - 1 + 11] = depthSize;
    	// Restricts matches to configs that can back an OpenGL ES 2 context, in line with the
    	// client version 2 requested from eglCreateContext below.
    	configAttrs[temp.length - 1 + 12] = EGL_RENDERABLE_TYPE;
    	configAttrs[temp.length - 1 + 13] = EGL_OPENGL_ES2_BIT;
    	configAttrs[temp.length - 1 + 14] = EGL10.EGL_NONE;

		    	
    	egl = (EGL10)EGLContext.getEGL();
    	
    	int err = egl.eglGetError();
    	eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    	if (doLogging) android.util.Log.i(TAG, "eglDisplay: " + eglDisplay + ", err: " + egl.eglGetError());

    	// eglInitialize writes the major and minor version into the two slots.
    	int[] major_version = new int[2];
    	boolean ret = egl.eglInitialize(eglDisplay, major_version);
    	if (doLogging) android.util.Log.i(TAG, "EglInitialize returned: " + ret);
		// On either failure the original configAttrs is restored, so a later call rebuilds the
		// list from the same base.
		if (!ret) { configAttrs = temp; return false; }
        err = egl.eglGetError();
        if (err != EGL10.EGL_SUCCESS) { configAttrs = temp; return false; }
        if (doLogging) android.util.Log.i(TAG, "eglInitialize err: " + err);
    	
    	// At most 20 candidates are examined; num_configs[0] receives how many were actually
    	// written.
    	EGLConfig[] configs = new EGLConfig[20];
    	int[] num_configs = new int[1];
        egl.eglChooseConfig(eglDisplay, configAttrs, configs, 20, num_configs);
        if (doLogging)
        {
            android.util.Log.i(TAG, "eglChooseConfig err: " + egl.eglGetError());
            android.util.Log.i(TAG, "num_configs = " + num_configs[0]);
        }
    	
        // Lower scores are better; the search starts from the largest int value.
        int best_score = 0x7FFFFFFF, best_index = 0;
        int[] value = new int[1];
		for (int i = 0; i < num_configs[0]; i++)
		{
			// first make sure that all configAttrs criteria are met
			boolean match = true;
			// Only the caller-supplied pairs are checked here, since (temp.length-1)>>1 is the
			// number of extra pairs. They must match exactly, not just meet a minimum. With no
			// extras the loop body never runs and every returned config passes.
			for (int j = 0; j < (temp.length - 1) >> 1; j++)
			{
				egl.eglGetConfigAttrib(eglDisplay, configs[i], configAttrs[(j << 1) + 0], value);
				if (value[0] != configAttrs[(j << 1) + 1])
				{
			        match = false;
					break;
				}
			}
			
			if (!match)
				continue;
			
	    	egl.eglGetConfigAttrib(eglDisplay, configs[i], EGL10.EGL_RED_SIZE, value);
	    	int _redSize = value[0];
	    	egl.eglGetConfigAttrib(eglDisplay, configs[i], EGL10.EGL_GREEN_SIZE, value);
	    	int _greenSize = value[0];
	    	egl.eglGetConfigAttrib(eglDisplay, configs[i], EGL10.EGL_BLUE_SIZE, value);
	    	int _blueSize = value[0];
	    	egl.eglGetConfigAttrib(eglDisplay, configs[i], EGL10.EGL_ALPHA_SIZE, value);
	    	int _alphaSize = value[0];
	    	egl.eglGetConfigAttrib(eglDisplay, configs[i], EGL10.EGL_DEPTH_SIZE, value);
	    	int _depthSize = value[0];
	    	egl.eglGetConfigAttrib(eglDisplay, configs[i], EGL10.EGL_STENCIL_SIZE, value);
	    	int _stencilSize = value[0];
	    	egl.eglGetConfigAttrib(eglDisplay, configs[i], EGL10.EGL_SAMPLE_BUFFERS, value);
	    	int _sampleBuffers = value[0];
	    	egl.eglGetConfigAttrib(eglDisplay, configs[i], EGL10.EGL_SAMPLES, value);
	    	int _samples = value[0];
	    	if (doLogging) android.util.Log.i(TAG, "has " + _redSize + " " + _greenSize + " " + _blueSize + " "+ _alphaSize + " " + _depthSize + " " + _stencilSize);
	    	if (doLogging) android.util.Log.i(TAG, "EGL_SAMPLE_BUFFERS = " + _sampleBuffers);
	    	if (doLogging) android.util.Log.i(TAG, "EGL_SAMPLES = " + _samples);

	    	if (doLogging) 
	    	{
	    		egl.eglGetConfigAttrib(eglDisplay, configs[i], EGL10.EGL_NATIVE_VISUAL_ID, value);
		    	android.util.Log.i(TAG, "format: " + value[0]);
	    	}
			
	    	// Weighted distance from the requested sizes: colour error sits in the top byte, depth
	    	// in the next, stencil below that. Colour therefore dominates as long as the lower
	    	// differences stay below 256. Example: asking for 5/6/5/0, depth 16, stencil 0 and
	    	// getting 8/8/8/8, depth 24, stencil 8 scores (3+2+3+8)<<24 + 8<<16 + 8<<8 = 268435456
	    	// + 524288 + 2048 = 268961792.
	    	int score =  (Math.abs(_redSize - redSize) + Math.abs(_greenSize - greenSize) + Math.abs(_blueSize - blueSize) + Math.abs(_alphaSize - alphaSize)) << 24;
			score += (Math.abs(_depthSize - depthSize) << 16);
			score += (Math.abs(_stencilSize - stencilSize) << 8);
				
	    	if (doLogging) android.util.Log.i(TAG, "--------------------------");
    		// Logging-only pass over the full attribute list. With doLogging false it only queries
    		// attributes and has no effect on the choice.
    		for (int j = 0; j < (configAttrs.length - 1) >> 1; j++)
			{
				egl.eglGetConfigAttrib(eglDisplay, configs[i], configAttrs[(j << 1) + 0], value);
				if (doLogging) if (value[0] >= configAttrs[(j << 1) + 1]) android.util.Log.i(TAG, "setting " + j + ", matches: " + value[0]);
			}

			// Because the test is <=, a later config with an equal score replaces an earlier one.
			// If no config passes the filter, eglConfig keeps its previous value.
			if (score <= best_score)
			{
				if (doLogging) android.util.Log.i(TAG, "New config chosen: " + i + ", score = " + score);
				best_score = score;
				best_index = i;

				eglConfig = configs[best_index];
			}	
		}

    	if (doLogging)
    	{
	    	egl.eglGetConfigAttrib(eglDisplay, eglConfig, EGL10.EGL_NATIVE_VISUAL_ID, value);
	        android.util.Log.i(TAG, "format: " + value[0]);
    	}
		
		// Requests an OpenGL ES 2 context that shares with no other context.
		contextAttrs = new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
		eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);	
        if (doLogging) android.util.Log.i(TAG, "eglCreateContext: " + egl.eglGetError());
    	
		gl = (GL11) eglContext.getGL();
		
		// Restoring the caller's list keeps repeated calls from piling up size attributes.
		configAttrs = temp;
		
		return true;
	}
	
	/**
	 * Requires a successful initEGL, since it uses the chosen config and context with the current
	 * holder. It binds the surface as both draw and read target on the calling thread. EGL
	 * currency is per thread, so later GL calls and swapBuffers must come from that same thread.
	 */
	public boolean createEGLSurface()
	{
		EGLSurface mySurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, theholder, null);
        if (doLogging) android.util.Log.i(TAG, "eglSurface: " + mySurface + ", err: " + egl.eglGetError());
		
        egl.eglMakeCurrent(eglDisplay, mySurface, mySurface, eglContext);
        if (doLogging) android.util.Log.i(TAG, "eglMakeCurrent err: " + egl.eglGetError());
		
		eglSurface = mySurface;
		
		return true;
	}
		
	public void destroyEGLSurface()
	{
		if (doLogging) android.util.Log.i(TAG, "destroyEGLSurface()");
		// Unbinding the surface while keeping the context current lets the context survive, so
		// createEGLSurface can attach a new surface later.
		if (eglDisplay != null && eglSurface != null) 
		{
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, eglContext);
		}
		if (eglSurface != null)
		{
			egl.eglDestroySurface(eglDisplay, eglSurface);
		}		
		// FIXME: do we want to clear other egl fields?
		eglSurface = null;
	}
	
	/**
	 * Tears down in dependency order: the surface first, then the context is released from the
	 * thread and destroyed, and finally the display is terminated. Nulling eglContext lets a later
	 * initGL build a fresh context.
	 */
	public void cleanupEGL()
	{
		destroyEGLSurface();
		
		if (eglDisplay != null)
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		if (eglContext != null)
			egl.eglDestroyContext(eglDisplay, eglContext);
		if (eglDisplay != null) 
			egl.eglTerminate(eglDisplay);		
		
		eglDisplay = null;
		eglContext = null;
		eglSurface = null;
	}
	
	public void onSurfaceCreated(SurfaceHolder holder)
	{
		// Records the new holder so that a subsequent createEGLSurface builds its window surface
		// on it.
		surfaceValid = true;

		// FIXME: should we do anything with holder?
		theholder = holder;
	}

	public void onSurfaceDestroyed(SurfaceHolder holder)
	{
		surfaceValid = false;
		
		// FIXME: should we do anything with holder?
	}
	
	/**
	 * Checks three things in order: a display has been initialised, some context is current on the
	 * calling thread, and the pending EGL error is not EGL_CONTEXT_LOST. Reading eglGetError also
	 * resets that error, so this call consumes a lost-context report.
	 */
	public boolean verifyContext()
	{
		if (eglDisplay == null)
			 return false;
		 
        if (egl.eglGetCurrentContext() == EGL10.EGL_NO_CONTEXT)
        	return false;

        int err = egl.eglGetError();
        if (err == EGL11.EGL_CONTEXT_LOST)
        {
            return false;
        }
        return true;
	}
	
	public void swapBuffers()
	{
		// Does nothing while no surface exists, for example between destroyEGLSurface and the next
		// createEGLSurface.
		if (eglSurface != null)
			egl.eglSwapBuffers(eglDisplay, eglSurface);
	}

    /**
     * Drains the whole queue in one locked pass, dispatching each message to the native input
     * handlers and returning it to the pool with recycle. Messages are delivered regardless of
     * their when timestamp. The native calls run inside the lock, so enqueueMessage and pause
     * block until the pass finishes.
     */
    public void msgPump()
    {
    	synchronized (this)
		{
	    	VOMessage msg;
	    	while ((msg = pullNextLocked()) != null)	    	
	    	{
	    		handleMessage(msg);
	    		msg.recycle();
	    	}
		}
    }

	
	public int getNativeWidth()
	{
		// Reports the size captured in setup; the surface callbacks here do not update it.
		return surfaceWidth;
	}
	
	public int getNativeHeight()
	{
		return surfaceHeight;
	}
	
	/**
	 * Entry points implemented in the game library that setup loads. The three demo variants
	 * return the result code that run uses to decide how to exit.
	 */
	public native void initVO2(String baseDir);
	public native int demoVO2(String baseDir);
	public native int demoVO3(String baseDir);
	public native int demoVO4(String baseDir);
	public native void touchevent(int x, int y, int state);
	public native void joystickMotionEvent(int deviceId, int axisCode, float value);
	public native void joystickButtonEvent(int deviceId, int button, int state);
	public native void keyevent(int keycode, int repeat_count, int state);
	public native void charevent(int chr);
	public native void accelerometerEvent(float x, float y, float z);
	public native void onPause();
	public native void onResume();
	public native void requestAudioData(short[] buffer);
	public native void submitMicrophoneData(ByteBuffer buffer, int length);

    /**
     * Counts input devices whose sources include every bit of SOURCE_JOYSTICK. getJoystickID
     * applies the same test in the same device order, so position n here corresponds to
     * getJoystickID(n).
     */
    public int getNumJoysticks()
    { 
    	int count = 0;
    	try
    	{
	        int[] ids = InputDevice.getDeviceIds();
	        for (int id : ids)
	        {
	        	InputDevice dev = InputDevice.getDevice(id);
	
	        	int sources = dev.getSources();
		            
	        	if ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
	        	{
	        		count++;
	            }
	        }
    	}
    	catch (NoClassDefFoundError e)
    	{
    		// don't have support for this method; report what was counted so far
    	}
    	return count;
    }
    
    /**
     * Maps a position among joystick devices to its device id, walking getDeviceIds in order. With
     * devices [3 keyboard, 7 pad, 9 pad], which=1 returns 9. Returns -1 when there are fewer
     * joysticks than that.
     */
    public int getJoystickID(int which)
    {
    	int[] ids = InputDevice.getDeviceIds();
    	int count = 0;
    	for (int id : ids)
        {
        	InputDevice dev = InputDevice.getDevice(id);
        	int sources = dev.getSources();
            
        	if ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
        	{
        		if (count == which)
        			return id;
        		count++;
            }
        }
    	return -1;
    }
    
    /**
     * Here which is compared against device ids, not positions, so it takes a value returned by
     * getJoystickID. Returns an empty string when no joystick has that id.
     */
    String getJoystickName(int which)
    {
    	int[] ids = InputDevice.getDeviceIds();
    	for (int id : ids)
        {
        	InputDevice dev = InputDevice.getDevice(id);
        	int sources = dev.getSources();
        
        	if ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
        	{
        		if (id == which)
        			return dev.getName();
        	}
        }
    	
    	return "";
    }

    public int getNumJoystickButtons(int which)
    {
    	// You can't know what the buttons are.
    	// At best you may be able to get some keycodes by polling
    	// your keyboard.getKeyCodes() to see if the keyboard thinks it 
    	// should have the keys that correspond to the joypad buttons.
    	return 0;
    }
    
    /**
     * which is a device id. Only motion ranges whose source is exactly SOURCE_JOYSTICK are
     * counted, the same filter the axis lookups use, so axis indexes 0 to count-1 are valid for
     * them. Returns 0 for an unknown id.
     */
    public int getNumJoystickAxes(int which)
    {
	 	int count = 0;
        int[] ids = InputDevice.getDeviceIds();
        for (int id : ids)
        {
        	InputDevice dev = InputDevice.getDevice(id);
        	int sources = dev.getSources();
        	if ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
        	{
        		if (id == which)
        		{
        			List<InputDevice.MotionRange> ranges = dev.getMotionRanges();
        			for (InputDevice.MotionRange moRange : ranges)
        			{
    					if (moRange.getSource() == InputDevice.SOURCE_JOYSTICK)
    					{
    						count++;
    					}
        			}	        				        				
        			return count;
        		}
        	}
        }        
     	
      	return 0;
    }
    
    /**
     * Returns the axis code (a MotionEvent AXIS_ constant) of the axis-th joystick-source range on
     * device which. Returns -1 when either the device or that index is absent.
     */
    public int getJoystickAxisID(int which, int axis)
    {
	 	int count = 0;
        int[] ids = InputDevice.getDeviceIds();
        for (int id : ids)
        {
        	InputDevice dev = InputDevice.getDevice(id);
        	
        	int sources = dev.getSources();
        	if ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
        	{
        		if (id == which)
        		{
        			List<InputDevice.MotionRange> ranges = dev.getMotionRanges();
        			for (InputDevice.MotionRange moRange : ranges)
        			{   
        				if (moRange.getSource() == InputDevice.SOURCE_JOYSTICK)
        				{
        					if (axis == count)
        					{
	        					return moRange.getAxis();
        					}
        					count++;
        				}
        			}
        		}
        	}
        }
    	
    	return -1;
    }

    /**
     * Same lookup as getJoystickAxisID but returns the range minimum. Together with the 1.0 and
     * 2.0 fallbacks of the max and range lookups, -1.0 describes a default -1..1 axis.
     */
    public float getJoystickAxisMin(int which, int axis)
    {
        int[] ids = InputDevice.getDeviceIds();
        for (int id : ids)
        {
        	InputDevice dev = InputDevice.getDevice(id);
        	
        	int sources = dev.getSources();
	        if ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
        	{
        		if (id == which)
        		{
        			int count = 0;
        			List<InputDevice.MotionRange> ranges = dev.getMotionRanges();
        			for (InputDevice.MotionRange moRange : ranges)
        			{
        				if (moRange.getSource() == InputDevice.SOURCE_JOYSTICK)
        				{
        					if (axis == count)
        					{
	        					return moRange.getMin();
	        				}
        					count++;
        				}
        			}
        		}
        	}
        }
    	return -1.0f;
    }
    
    public float getJoystickAxisMax(int which, int axis)
    {
        int[] ids = InputDevice.getDeviceIds();
        for (int id : ids)
        {
        	InputDevice dev = InputDevice.getDevice(id);
        	int src = dev.getSources();
        	// This device test accepts any device sharing a bit with SOURCE_JOYSTICK, looser than
        	// the full-mask test in the neighbouring lookups. The per-range filter is the same.
        	if ((src & InputDevice.SOURCE_JOYSTICK) != 0) 
        	{		        
        		if (id == which)
        		{
        			int count = 0;
        			List<InputDevice.MotionRange> ranges = dev.getMotionRanges();
        			for (InputDevice.MotionRange moRange : ranges)
        			{
        				if (moRange.getSource() == InputDevice.SOURCE_JOYSTICK)
        				{
        					if (axis == count)
        					{
	        					return moRange.getMax();
	        				}
        					count++;
        				}
        			}
        		}
        	}
        }
    	return 1.0f;
    }
    
    /**
     * Returns the axis span from MotionRange.getRange. The 2.0 fallback equals the default max 1.0
     * minus min -1.0.
     */
    public float getJoystickAxisRange(int which, int axis)
    {
        int[] ids = InputDevice.getDeviceIds();
        for (int id : ids)
        {
        	InputDevice dev = InputDevice.getDevice(id);
        	int src = dev.getSources();
        	if ((src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) 
        	{		        
        		if (id == which)
        		{
        			int count = 0;
        			List<InputDevice.MotionRange> ranges = dev.getMotionRanges();
        			for (InputDevice.MotionRange moRange : ranges)
        			{
        				if (moRange.getSource() == InputDevice.SOURCE_JOYSTICK)
        				{
        					if (axis == count)
        					{
        						return moRange.getRange();
        					}
        					count++;
        				}
        			}
        		}
        	}
        }
    	return 2.0f;
    }
    
	public String getFilesDirectory()
    {
    	return themainApp.getFilesDir().getAbsolutePath();
    }
	
	/**
	 * Returns VOUtils.getBaseDir, the same base directory that run passes to the native entry
	 * point.
	 */
	public String getExternalStorageDirectory()
	{
    	return VOUtils.getBaseDir(themainApp).getAbsolutePath();
	}
	
	/**
	 * Asks the package manager for this activity's application info and returns its
	 * nativeLibraryDir.
	 */
	public String getNativeLibraryDirectory()
	{
		String sysLibPath;
		try
		{
			sysLibPath = themainApp.getPackageManager().getActivityInfo(themainApp.getIntent().getComponent(), 0).applicationInfo.nativeLibraryDir;
		}
		catch(android.content.pm.PackageManager.NameNotFoundException ex)
		{
			// fall back to the conventional library location
			sysLibPath = "/data/data/" + themainApp.getPackageName() + "/lib";
		} 	
		
		return sysLibPath;
	}
	
	/**
	 * All four preference helpers share the private VendettaOnline preferences file; commit writes
	 * synchronously on the calling thread.
	 */
	public void setPrefString(String key, String value)
	{
		SharedPreferences pref = themainApp.getSharedPreferences("VendettaOnline", Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putString(key, value);
		ed.commit();	
	}
	
	public String getPrefString(String key, String defval)
	{
		// Every lookup is logged at verbose level with its key and default.
		android.util.Log.v(TAG, "getPrefString(" + key + "," + defval +")");
		SharedPreferences pref = themainApp.getSharedPreferences("VendettaOnline", Activity.MODE_PRIVATE);
		return pref.getString(key, defval);
	}
	
	public boolean containsPrefString(String key)
	{
		SharedPreferences pref = themainApp.getSharedPreferences("VendettaOnline", Activity.MODE_PRIVATE);
		return pref.contains(key);
	}
    
    public void removePrefString(String key)
    {
    	SharedPreferences pref = themainApp.getSharedPreferences("VendettaOnline", Activity.MODE_PRIVATE);
   		SharedPreferences.Editor ed = pref.edit();
   		ed.remove(key);
   		ed.commit();
    }

    /**
     * The main view is asked for focus first because the input method attaches to the focused
     * view. Then the soft keyboard is requested for that view with no flags.
     */
    public void showKeyboard()
    {
    	// FIXME: for some reason requestFocus isn't working properly here :(
    	boolean focus = themainApp.theView.requestFocus();
    	android.util.Log.i(TAG, "focus = " + focus);
    	InputMethodManager imm = (InputMethodManager)themainApp.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.showSoftInput(themainApp.theView, 0);
    }
  
    public void hideKeyboard()
    {
    	// Hides the soft keyboard for the window that contains the main view.
    	InputMethodManager imm = (InputMethodManager)themainApp.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(themainApp.theView.getWindowToken(),0);
    }
    
	public boolean isInstalledFromMarket()
	{
		return themainApp.isInstalledFromMarket;		
	}
	
	public boolean isAmazonIAPSupported()
	{
		return false;
	}
	
	public boolean isMobiHandServiceInstalled()
	{
		return false;
	}
		
	public boolean isGoogleIAPSupported()
	{
        // Returns false whenever VOUpdater reports an Amazon Appstore install; otherwise it
        // reports the Google purchase helper's isSupported flag.
        if(VOUpdater.installedFromAmazonAppstore)
        {
        	return false;
        }        
		// FIXME: ensure this is thread-safe
		return themainApp.googleIAP.isSupported;
	}
	
	public boolean isGoogleIAPSubscriptionSupported()
	{
        // Same gate as isGoogleIAPSupported, reporting subscription support instead.
        if(VOUpdater.installedFromAmazonAppstore)
        {
        	return false;
        }        
		// FIXME: ensure this is thread-safe
		return themainApp.googleIAP.isSubscriptionSupported;
	}
	
	public void openSignupPage()
	{
		// Builds the uid query value exactly as getUID does: makeUID, then sepulchre, then URL
		// encoding.
		VOUID UID = new VOUID();
        String uidStr = UID.makeUID(themainApp);
        String uidStrSepuchred = UID.sepulchre(uidStr);
        String uidStrSepuchredUrlEncoded = URLEncoder.encode(uidStrSepuchred);

        openBrowser("https://www.game-portal.example/x/newacct?uid=" + uidStrSepuchredUrlEncoded);		
	}
	
	public void openBrowser(String url)
	{
		// Sends an ACTION_VIEW intent with the URI and the text/html type through the main
		// activity. startActivity is called directly from whichever thread invokes this method.
		Uri uri = Uri.parse(url);		
    	Intent browserIntent = new Intent();
    	browserIntent.setAction(Intent.ACTION_VIEW);
    	browserIntent.setDataAndType(uri, "text/html");
    	themainApp.startActivity(browserIntent);
    }

    public void openAmazonIAP(String productId, String appData)
	{
	}
	
	public void openMobiHandIAP(String productId, String appData)
	{
	}
	
	public void openGoogleIAP(String productId, String appData)
	{
		// Forwards the product and its appData to the activity's Google purchase helper, with the
		// third argument fixed to false.
		themainApp.googleIAP.buy(productId, appData, false);
	}
	
	public void performHapticFeedback(int type)
	{
		// type is a HapticFeedbackConstants value. The view only vibrates while feedback is
		// enabled, which run switches on for the session.
		themainApp.theView.performHapticFeedback(type);
	}
	
	public boolean hasLibrary(String name)
	{
		// Matching is by substring, so hasLibrary("maps") is true for any system shared library
		// whose name contains "maps".
		String[] librariesArray = themainApp.getPackageManager().getSystemSharedLibraryNames();
		for (String library : librariesArray)
		{
			if (library.contains(name))
				return true;
		}
		return false;
	}
	
	public boolean isLayoutSizeAtLeast(int wanted_mode)
	{
		// Compares the masked size class numerically. The Configuration size constants rise from
		// small to xlarge, so asking for LARGE is true on large and xlarge screens, while an
		// undefined size (0) never qualifies.
		int curr_mode = themainApp.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return (curr_mode >= wanted_mode);
	}
	
	public int getDeviceOrientation()
	{
		// Returns a Surface.ROTATION_ value, for 0, 90, 180 or 270 degrees.
		return (themainApp.getWindowManager().getDefaultDisplay().getRotation()); 
	}
		
	public int getScreenSize()
	{
		// Same masked size class that isLayoutSizeAtLeast compares.
		return themainApp.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}
	
	public int initGL(int red, int green, int blue, int alpha, int depth, int stencil, int multisamples, int multisamplerate)
	{		
		// An 8-bit red request switches the window to RGBX_8888 so the window format can match the
		// 8-bit configs initEGL will look for.
		if (red == 8)
			theholder.setFormat(PixelFormat.RGBX_8888);

    	// The sizes are stored before initEGL runs because its filter and scoring read these
    	// fields.
    	redSize = red;
    	greenSize = green;
    	blueSize = blue;
    	alphaSize = alpha;
    	stencilSize = stencil;
    	depthSize = depth;

    	if (doLogging)
    	android.util.Log.i(TAG, "looking for " + redSize + " " + greenSize + " " + blueSize + " "+ alphaSize + " " + depthSize + " " + stencilSize );
    	
    	// Returns 1 only after a fresh, successful init. An existing context or a failed initEGL
    	// both give 0.
    	if (eglContext == null)
		{
	 		if (initEGL())
	 		{
	 			createEGLSurface();
	 			return 1;
	 		}
		}
		return 0;
	}
	
	public void closeGL()
	{
		// Full teardown; the next initGL builds a new context.
		cleanupEGL();
	}

	void handleMessage(VOMessage msg)
	{
		// key events are tagged in the top bits of 'what'
		if ((msg.what & 0x70000000) == 0x70000000) 
		{
			keyevent(msg.what & 0x0FFFFFFF, msg.arg1, msg.arg2);				
		} 
		else 
		{
			touchevent(msg.what, msg.arg1, msg.arg2);
		}		
	}
	
	/**
	 * The caller must hold this object's lock. The walk stops at the last node and unlinks it;
	 * with one node the head is cleared. For three immediate sends A, B, C the list reads C, B, A,
	 * and successive pulls return A, B, C, giving first-in first-out order.
	 */
	final VOMessage pullNextLocked() {
        for (VOMessage walker = mMessages;
                walker != null; walker = walker.next) {
            if (walker.next != null && walker.next.next == null) 
            {
            	VOMessage message = walker.next;
            	walker.next = null;
                return message;
            }
            else if (walker.next == null)
            {
            	mMessages = null;
            	return walker;
            }
        }

        return null;
    }
	
    final boolean enqueueMessage(VOMessage msg, long when)
    {
        synchronized (this) 
        {
            msg.when = when;
            VOMessage p = mMessages;
    
            // Head insertion happens when the queue is empty, when is 0, or when is earlier than
            // the head. Otherwise the walk passes every node whose when is no later than the new
            // one, so equal times keep arrival order. prev is never null in that branch because
            // the head already satisfies p.when <= when.
            if (p == null || when == 0 || when < p.when)
            {
                msg.next = p;
                mMessages = msg;
            }
            else 
            {
                VOMessage prev = null;
                while (p != null && p.when <= when) 
                {
                    prev = p;
                    p = p.next;
                }
                msg.next = prev.next;
                prev.next = msg;
            }
        }
        return true;
    }
    
	public final boolean sendEmptyMessage(int what) 
	{
        VOMessage msg = VOMessage.obtain();
        msg.what = what;
        // A when of 0 puts the message at the head of the queue.
        return sendMessageAtTime(msg, 0);
    }

    public final boolean sendEmptyMessageDelayed(int what, long delayMillis) 
    {
        VOMessage msg = VOMessage.obtain();
        msg.what = what;
        return sendMessageDelayed(msg, delayMillis);
    }
    
	public final boolean sendMessageDelayed(VOMessage msg, long delayMillis) 
	{
        // Negative delays are clamped to 0. The target time is based on SystemClock.uptimeMillis,
        // which does not advance during deep sleep.
        if (delayMillis < 0) 
            delayMillis = 0;
        return sendMessageAtTime(msg, SystemClock.uptimeMillis() + delayMillis);
    }
    
	public boolean sendMessageAtTime(VOMessage msg, long uptimeMillis)
	{
        // The target is stamped before queuing, and uptimeMillis becomes the message's when.
        msg.target = handler;
        return enqueueMessage(msg, uptimeMillis);
	}
	
	public float getLastVelocityX(int index)
	{
        return themainApp.getLastVelocityX(index);
	}
	
	public float getLastVelocityY(int index)
	{
        return themainApp.getLastVelocityY(index);
	}

	public void startVCThread()
	{
		// Each call creates, initialises and starts a new voice chat thread. The method then waits
		// 50 ms before startRecording, and an interrupt only shortens that wait.
		vo_voicechat = new VOVoicechat();
		vo_voicechat.init(this);
		vo_voicechat.start();
		try	{
			Thread.sleep(50);
		} 
		catch (InterruptedException e) 
		{
		}
		vo_voicechat.startRecording();
	}

	public void stopVCThread()
	{
		// Requires startVCThread to have run. It stops recording but keeps the thread object.
		vo_voicechat.stopRecording();
	}
	
	public void startAlnoFenService()
	{
		// Creates the service object only when no reference is held. After stopAlnoFenService
		// drops it, pause and unpause stop forwarding.
		if ( m_gts == null )
			m_gts = new VOGTS();
	}

	public void stopAlnoFenService()
	{
		if ( m_gts != null )
			m_gts = null;
	}
	
	// method gets called from native code
	public void agsOpenOverlay()
	{
		// The Amazon service wins whenever it exists and is enabled, and Google is used only
		// otherwise. Every ags method here applies the same priority.
		if ((themainApp.gs_amazon != null) && themainApp.gs_amazon.enabled)
		{
			themainApp.gs_amazon.openOverlay();
		}
		else if (themainApp.gs_google.isEnabled())
		{
			themainApp.gs_google.openOverlay();
		}
	}
	
	// method gets called from native code
	public boolean agsIsEnabled()
	{	
		if ( themainApp.gs_amazon != null && themainApp.gs_amazon.enabled )
			return true;
	
		return themainApp.gs_google.isEnabled();
	}
	
	// method gets called from native code	
	public String agsGetProvider()
	{
		// The label follows the same priority, and is "none" when neither provider is enabled.
		if ( themainApp.gs_amazon != null && themainApp.gs_amazon.enabled )
			return "amazon";
		
		if ( themainApp.gs_google.isEnabled() )
			return "google";
		
		return "none";
	}
	
	public boolean agsIsLoggedIn()
	{
		if ( themainApp.gs_amazon != null && themainApp.gs_amazon.enabled )
			return themainApp.gs_amazon.isLoggedIn();
	
		if ( themainApp.gs_google.isEnabled() )
			return themainApp.gs_google.isLoggedIn();
		
		return false;
	}
	
	// method gets called from native code	

	public String agsGetPlayerId()
	{		
		if ( themainApp.gs_amazon != null && themainApp.gs_amazon.enabled )
			return themainApp.gs_amazon.getPlayerId();
	
		if ( themainApp.gs_google.isEnabled() )
			return themainApp.gs_google.getPlayerId();
		
		return "";	
	}
	
	public String agsGetAlias()
	{
		if ( themainApp.gs_amazon != null && themainApp.gs_amazon.enabled )
			return themainApp.gs_amazon.getAlias();
	
		if ( themainApp.gs_google.isEnabled() )
			return themainApp.gs_google.getAlias();
		
		return "";
	}
	
	// method gets called from native code	
	public void agsGiveAchievement(String achievementID)
	{
		// Gives the achievement through at most one provider, chosen by the same priority, and
		// does nothing when neither is enabled.
		if ( themainApp.gs_amazon != null && themainApp.gs_amazon.enabled )
			themainApp.gs_amazon.give(achievementID);
		else if ( themainApp.gs_google.isEnabled() )
			themainApp.gs_google.give(achievementID);
	}
	
	public String getUID()
	{
		// Same encoding as openSignupPage: makeUID, then sepulchre, then URL encoding.
		VOUID UID = new VOUID();
        String uidStr = UID.makeUID(themainApp);
        String uidStrSepuchred = UID.sepulchre(uidStr);
        String uidStrSepuchredUrlEncoded = URLEncoder.encode(uidStrSepuchred);
		return uidStrSepuchredUrlEncoded;
	}
	
		
	void nativeCrashed()
	{
		// Prints a stack trace of the calling thread without throwing, so execution continues.
		new RuntimeException("crashed here (native trace should follow after the Java trace)").printStackTrace();
	}
}
