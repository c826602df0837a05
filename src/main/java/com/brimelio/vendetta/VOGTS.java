/*
 * Keeps a pause flag that onPause and onResume toggle. Declares native methods that forward
 * service-button, controller connection, button and analog axis events.
 */
package com.brimelio.vendetta;

import android.util.Log;

class VOGTS {
    private static final String TAG = "VOGTS";
    private static final Boolean debugPrint = false;
    private Boolean isPaused = false;

    public VOGTS() {
        if(debugPrint) Log.i(TAG, "VOGTS constructor.");
    }

    public void onPause() {
        isPaused = true;
    }

    public void onResume() {
        isPaused = false;
    }

    /**
     * Calling these needs a loaded native library that defines them; otherwise the JVM throws
     * UnsatisfiedLinkError.
     */
    public native void onServiceEvent(boolean metaPressed);
    public native void onControllerEvent(int controllerId, boolean connected);
    public native void onButtonEvent(int controllerId, int button, boolean pressed);
    public native void onAnalogEvent(int controllerId, int axis, float value);
}
