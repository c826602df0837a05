/*
 * Play Games runs from the game's start against a test Games double that names the signed-in
 * player and records each unlocked achievement. A signed-in player gets a provider, id, alias,
 * achievements and the overlay. With nobody signed in, the failure reaches the activity and
 * nothing is given. A failure that needs a resolution dialog ends sign-in in VR mode, or when the
 * dialog is cancelled.
 */
package com.brimelio.vendetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Play Games from the game's start: sign-in, achievements, player id and alias, as the engine asks for them. */
@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
  private static final String OVERLAY = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

  @Before
  public void setUp() {
    Launcher.freshProcess();
    // A null player means nobody is signed in. unlocked is static, so it is cleared before each
    // test.
    Games.signPlayerIn(null);
    Games.unlocked.clear();
  }

  private static boolean logged(String start) {
    return ShadowLog.getLogsForTag("VO_GameServicesGoogle").stream().anyMatch(l -> l.msg.startsWith(start));
  }

  /**
   * This drains every activity started for a result, so a later call sees only newer ones.
   */
  private static boolean overlayStarted(VONativeActivity game) {
    boolean seen = false;
    for (ShadowActivity.IntentForResult i; (i = shadowOf(game).getNextStartedActivityForResult()) != null; ) {
      seen |= OVERLAY.equals(i.intent.getAction());
    }
    return seen;
  }

  @Test
  public void aSignedInPlayerGetsAchievementsAndTheOverlay() {
    Games.signPlayerIn("Pilot One");
    VONativeActivity game = Launcher.game(false, false).get();
    // Sign-in finishes asynchronously, so the test waits for it before asking for the player.
    Launcher.runUntil("the sign-in", game::agsIsLoggedIn);
    assertEquals("google", game.agsGetProvider());
    assertEquals("Pilot One", game.agsGetPlayerId());
    assertEquals("Pilot One", game.agsGetAlias());
    game.agsGiveAchievement("first_kill");
    // Each unlocked entry is recorded as "<player>/<achievement>".
    assertEquals("[Pilot One/first_kill]", Games.unlocked.toString());
    game.agsOpenOverlay();
    assertTrue(overlayStarted(game));
  }

  @Test
  public void withNobodySignedInTheFailureReachesTheActivityAndNothingIsGiven() {
    VONativeActivity game = Launcher.game(false, false).get();
    // The failure only shows in the log, so the test waits for that message.
    Launcher.runUntil("the sign-in failure", () -> logged("onSignInFailed"));
    assertFalse(game.agsIsLoggedIn());
    assertEquals("", game.agsGetPlayerId());
    game.agsGiveAchievement("first_kill");
    game.agsOpenOverlay();
    assertTrue(Games.unlocked.isEmpty());
    assertFalse(overlayStarted(game));
  }

  @Test
  public void aSignInWhoseFailureNeedsADialogEndsWhenNoneShowsOrItIsCancelled() {
    VONativeActivity game = Launcher.game(false, false).get();
    Launcher.runUntil("the start's sign-in failure", () -> logged("onSignInFailed"));
    GameServicesGoogle gs = game.gs_google;
    // SIGN_IN_REQUIRED with a PendingIntent is a failure that can be resolved by showing a dialog.
    ConnectionResult needsDialog = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
        PendingIntent.getActivity(game, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
    gs.inVRMode = true;
    gs.beginUserInitiatedSignIn();
    gs.onConnectionFailed(needsDialog);
    // In VR mode no dialog is shown, so sign-in ends at once.
    assertFalse("no dialog in VR", gs.signing_in);
    gs.inVRMode = false;
    gs.beginUserInitiatedSignIn();
    gs.onConnectionFailed(needsDialog);
    assertTrue("the dialog shows", gs.signing_in);
    // Cancelling the result for request 9001 ends the sign-in that the dialog had kept open.
    shadowOf(game).callOnActivityResult(9001, Activity.RESULT_CANCELED, null);
    assertFalse("the dialog was cancelled", gs.signing_in);
  }
}
