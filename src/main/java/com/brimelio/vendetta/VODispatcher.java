package com.brimelio.vendetta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's entry activity: records that it started, reads whether the launcher asked for the
 * demo loop, and hands over to the launcher.
 */
public class VODispatcher extends Activity {
    private static final String TAG = "VODispatcher";

    public static boolean wasStarted = false;
    public static boolean forceDemoLoop = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This static flag lasts until the process ends, so other code can tell the entry activity
        // has run. The preference below reads false when VOUpdater has not written it.
        wasStarted = true;
        // VOUpdater writes "startDemo" here before it starts a game.
        forceDemoLoop = getSharedPreferences("VODispatcher", MODE_PRIVATE).getBoolean("startDemo", false);
        Intent i = new Intent();
        i.setClassName(getPackageName(), "com.brimelio.vendetta.VOUpdater");
        Log.d(TAG, "starting activity " + i.getComponent().flattenToString());
        startActivity(i);
        // finish() takes the dispatcher off the back stack, so Back from the launcher does not
        // come back here.
        finish();
    }
}
