/*
 * Checks VODispatcher's static flags: a "startDemo" pref turns on the demo loop and a demo base
 * folder, and a restored game relaunches the dispatcher only when it has not started.
 */
package com.brimelio.vendetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VODispatcherTest {
  /**
   * The flags are static and would otherwise carry over into the next test in the same JVM.
   */
  @After
  public void reset() {
    VODispatcher.wasStarted = false;
    VODispatcher.forceDemoLoop = false;
  }

  @Test
  public void startDemoWrittenByTheLauncherIsTheDemoLoopFlag() {
    // commit writes synchronously, so the pref is there before the dispatcher is created.
    RuntimeEnvironment.getApplication().getSharedPreferences("VODispatcher", 0).edit()
        .putBoolean("startDemo", true).commit();
    Robolectric.buildActivity(VODispatcher.class).setup();
    assertTrue(VODispatcher.forceDemoLoop);
    assertTrue(VOUtils.getBaseDir(RuntimeEnvironment.getApplication()).getPath().contains("Demo"));
  }

  @Test
  public void restoredGameRelaunchesTheDispatcherOnlyWhenItHasNotStarted() {
    // Passing a saved-state Bundle to create makes the game act as restored. Since wasStarted is
    // false, it starts VODispatcher and finishes itself.
    VONativeActivity restored = Robolectric.buildActivity(VONativeActivity.class).create(new Bundle()).get();
    Intent next = shadowOf(restored).getNextStartedActivity();
    assertEquals(VODispatcher.class.getName(), next.getComponent().getClassName());
    assertTrue(restored.isFinishing());

    // With the dispatcher marked as started, a restore starts nothing.
    VODispatcher.wasStarted = true;
    VONativeActivity again = Robolectric.buildActivity(VONativeActivity.class).create(new Bundle()).get();
    assertNull(shadowOf(again).getNextStartedActivity());
  }
}
