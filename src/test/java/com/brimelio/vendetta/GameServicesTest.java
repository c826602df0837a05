package com.brimelio.vendetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Achievements, player id and alias, as the engine asks for them. */
@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
  private VONativeActivity game;

  @Before
  public void setUp() {
    Launcher.freshProcess();
    game = Launcher.game(false, false).get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static boolean logged(String start) {
    return ShadowLog.getLogsForTag("VO_GameServicesGoogle").stream().anyMatch(l -> l.msg.startsWith(start));
  }

  @Test
  public void googleWithoutPlayServicesIsNotSignedIn() {
    assertEquals("google", game.agsGetProvider());
    assertTrue(game.agsIsEnabled());
    assertFalse(game.agsIsLoggedIn());
    assertEquals("", game.agsGetPlayerId());
    assertEquals("", game.agsGetAlias());
    game.agsGiveAchievement("first_kill");
    game.agsOpenOverlay();
    for (ShadowActivity.IntentForResult i; (i = shadowOf(game).getNextStartedActivityForResult()) != null; ) {
      assertNotEquals("no overlay without sign-in", "com.google.android.gms.games.VIEW_ACHIEVEMENTS", i.intent.getAction());
    }
  }

  @Test
  public void theConnectionCallbacksReachTheActivityAndTheGameServices() {
    // Play services are missing here, so connecting fails without a resolution.
    game.gs_google.init(game);
    game.gs_google.onStart();
    Launcher.runUntil("the sign-in failure", () -> logged("onSignInFailed"));
    assertFalse(game.agsIsLoggedIn());

    game.gs_google.onConnected(null);
    assertTrue(logged("onSignInSucceeded"));
    assertEquals("???", game.agsGetPlayerId());
    assertEquals("???", game.agsGetAlias());
  }

  @Test
  public void amazonIsUsedWhenItsServicesAreEnabled() {
    game.gs_amazon = new GameServicesAmazon();
    game.gs_amazon.enabled = true;
    assertFalse(game.agsIsLoggedIn());
    assertEquals("", game.agsGetPlayerId());
    assertEquals("", game.agsGetAlias());
    game.agsGiveAchievement("first_kill");
    assertTrue(ShadowLog.getLogsForTag("VO_GameServicesAmazon").stream().anyMatch(l -> l.msg.equals("give(first_kill)")));
    game.agsOpenOverlay();
    assertFalse("amazon_origin is false in this build", game.isInstalledFromAmazonAppStore());
  }
}
