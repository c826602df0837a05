/*
 * Runs the whole start chain twice: VODispatcher starts VOUpdater, which starts VONativeActivity.
 * nextStarted runs the main looper until the wanted activity is started. The first run, in a fresh
 * process, is a first install. The second run starts another fresh process over the prefs and data
 * the first run left, and so is not.
 */
package com.brimelio.vendetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  /**
   * Runs the main looper until the activity starts the next one of the app, as the background tasks
   * finish; what else was started (the game's sign-in) is passed over.
   */
  static Intent nextStarted(Activity a, Class<? extends Activity> next) {
    // getNextStartedActivity removes each intent it returns, so each poll drops started intents of
    // other classes, such as the sign-in.
    Intent[] started = new Intent[1];
    Launcher.runUntil(next.getSimpleName() + " started", () -> (started[0] = shadowOf(a).getNextStartedActivity()) != null
        && started[0].getComponent().getClassName().equals(next.getName()));
    return started[0];
  }

  @Test
  public void firstAndLaterRunsRunTheUpdateClientAndStartTheGame() throws Exception {
    Launcher.freshProcess();
    VODispatcher dispatcher = Robolectric.buildActivity(VODispatcher.class).setup().get();
    Intent toLauncher = nextStarted(dispatcher, VOUpdater.class);
    VOUpdater launcher = Robolectric.buildActivity(VOUpdater.class, toLauncher).setup().get();

    Intent toGame = nextStarted(launcher, VONativeActivity.class);
    assertTrue(VOUpdater.firstInstall);
    // The default of true means a missing extra would fail here, so both extras must be present
    // and false.
    assertFalse(toGame.getBooleanExtra("runDemo", true));
    assertFalse(toGame.getBooleanExtra("runDemoLoop", true));
    assertTrue(ShadowLog.getLogsForTag("UpdateClient").stream().anyMatch(l -> l.msg.startsWith("pubProg status:Up to date")));
    assertEquals("Up to date", VOUpdater.statline.getText().toString());
    // The stored isInstalled flag is what makes firstInstall false on the later run.
    assertTrue(launcher.getPreferences(0).getBoolean("isInstalled", false));

    VONativeActivity game = Robolectric.buildActivity(VONativeActivity.class, toGame).setup().get();
    assertTrue(VONativeActivity.mIsRunning);
    assertFalse(game.isDemoMode());

    // A later run: a new process, with the prefs and data that the first run left.
    Launcher.freshProcess();
    dispatcher = Robolectric.buildActivity(VODispatcher.class).setup().get();
    launcher = Robolectric.buildActivity(VOUpdater.class, nextStarted(dispatcher, VOUpdater.class)).setup().get();
    nextStarted(launcher, VONativeActivity.class);
    assertFalse(VOUpdater.firstInstall);
  }
}
