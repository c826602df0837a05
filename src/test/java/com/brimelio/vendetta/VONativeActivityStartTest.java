package com.brimelio.vendetta;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VONativeActivityStartTest {
  private static boolean logged(String start) {
    return ShadowLog.getLogsForTag("VONativeActivity").stream().anyMatch(l -> l.msg.startsWith(start));
  }

  @Test
  public void startsWithTheLaunchersExtrasAndRunsOnCreateToTheEnd() {
    Intent i = new Intent(RuntimeEnvironment.getApplication(), VONativeActivity.class);
    i.putExtra("runDemo", false);
    i.putExtra("runDemoLoop", false);
    VONativeActivity a = Robolectric.buildActivity(VONativeActivity.class, i).setup().get();
    assertTrue(VONativeActivity.mIsRunning);
    assertFalse(a.isFinishing());
    assertTrue(logged("initializeGoogleOneTap"));
    assertTrue("onCreate ran to its last lines", logged("display widthPixels"));
    assertFalse(a.isDemoMode());
  }
}
