package com.brimelio.vendetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  /** Runs the main looper until the activity starts another one, as the background tasks finish. */
  static Intent nextStarted(Activity a) throws InterruptedException {
    for (int i = 0; i < 600; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent next = shadowOf(a).getNextStartedActivity();
      if (next != null) {
        return next;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no activity started");
  }

  @Test
  public void firstRunRunsTheUpdateClientAndStartsTheGame() throws Exception {
    VODispatcher dispatcher = Robolectric.buildActivity(VODispatcher.class).setup().get();
    Intent toLauncher = nextStarted(dispatcher);
    VOUpdater launcher = Robolectric.buildActivity(VOUpdater.class, toLauncher).setup().get();

    Intent toGame = nextStarted(launcher);
    assertEquals(VONativeActivity.class.getName(), toGame.getComponent().getClassName());
    assertFalse(toGame.getBooleanExtra("runDemo", true));
    assertFalse(toGame.getBooleanExtra("runDemoLoop", true));
    assertTrue(ShadowLog.getLogsForTag("UpdateClient").stream().anyMatch(l -> l.msg.startsWith("pubProg status:Up to date")));
    assertEquals("Up to date", VOUpdater.statline.getText().toString());
    assertTrue(launcher.getPreferences(0).getBoolean("isInstalled", false));

    VONativeActivity game = Robolectric.buildActivity(VONativeActivity.class, toGame).setup().get();
    assertTrue(VONativeActivity.mIsRunning);
    assertFalse(game.isDemoMode());
  }
}
