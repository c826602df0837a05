// Stand-in for the Flurry analytics SDK, which no registry serves here: it logs what it is given
// and tells its listener when a session starts.
package com.flurry.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
  private static final String TAG = "FlurryAgent";
  private static FlurryAgentListener listener;
  private static boolean logEvents;

  public static final class Builder {
    private FlurryAgentListener builderListener;

    public Builder withListener(FlurryAgentListener l) {
      builderListener = l;
      return this;
    }

    /**
     * The flag is ignored here, whereas Flurry's builder uses it to turn its own log output on or
     * off.
     */
    public Builder withLogEnabled(boolean enabled) {
      return this;
    }

    /**
     * Ignored too: Flurry's builder would catch uncaught exceptions and report them to Flurry.
     */
    public Builder withCaptureUncaughtExceptions(boolean capture) {
      return this;
    }

    public void build(Context context, String apiKey) {
      listener = builderListener;
      Log.i(TAG, "build " + apiKey);
    }
  }

  public static void setVersionName(String version) {
    Log.i(TAG, "setVersionName " + version);
  }

  public static void setLogEvents(boolean enabled) {
    logEvents = enabled;
  }

  public static void onStartSession(Context context) {
    Log.i(TAG, "onStartSession");
    if (listener != null) {
      listener.onSessionStarted();
    }
  }

  public static void onEndSession(Context context) {
    Log.i(TAG, "onEndSession");
  }

  public static void logEvent(String event) {
    log("logEvent " + event);
  }

  public static void logEvent(String event, boolean timed) {
    log("logEvent " + event + " timed=" + timed);
  }

  public static void logEvent(String event, Map<String, String> params) {
    log("logEvent " + event + " " + params);
  }

  public static void logEvent(String event, Map<String, String> params, boolean timed) {
    log("logEvent " + event + " " + params + " timed=" + timed);
  }

  public static void endTimedEvent(String event) {
    log("endTimedEvent " + event);
  }

  public static void endTimedEvent(String event, Map<String, String> params) {
    log("endTimedEvent " + event + " " + params);
  }

  public static void setUserId(String userId) {
    log("setUserId " + userId);
  }

  public static void logPayment(int resultCode, Intent data, Map<String, String> params) {
    log("logPayment " + resultCode + " " + data);
  }

  private static void log(String msg) {
    if (logEvents) {
      Log.i(TAG, msg);
    }
  }
}
