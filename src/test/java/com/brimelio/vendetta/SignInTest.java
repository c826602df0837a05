/*
 * Drives VONativeActivity's login methods and feeds it activity results built from Play services
 * classes, then reads the "GoogleOneTapComplete" pref, which ends as ok, failed, cancelled,
 * network_error or pending. setUp launches the game in a fresh process and waits until the start's
 * One Tap probe has written "failed". Without that wait, the probe's result could overwrite what a
 * test sets. A user-started login falls back to the older sign-in, and results are then handed in
 * for either request code.
 */
package com.brimelio.vendetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.brimelio.vendetta.host.GameEngine;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential;

import java.lang.reflect.Constructor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Sign-in from the game activity: One Tap fails here and falls back to the older Google sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
  /**
   * Request codes under which the activity receives One Tap results (ONE_TAP) and the older
   * sign-in's results (ALT). They must match the codes the activity uses, or onActivityResult
   * ignores the data.
   */
  private static final int ONE_TAP = 3;
  private static final int ALT = 4;
  private VONativeActivity game;

  @Before
  public void setUp() {
    Launcher.freshProcess();
    game = Launcher.game(false, false).get();
    // Runs the main-thread tasks that the start posted.
    shadowOf(Looper.getMainLooper()).idle();
    Launcher.runUntil("the start's probe of One Tap to fail", () -> "failed".equals(complete()));
  }

  /**
   * Only the middle, claims segment carries data, encoded as URL-safe Base64 without padding or
   * line breaks. The header and signature are fixed words.
   */
  private static String token(String claims) {
    String body = Base64.encodeToString(claims.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    return "header." + body + ".signature";
  }

  /**
   * The Status is written as SafeParcelable bytes under "status", the form the One Tap handling
   * reads.
   */
  private static Intent status(int code) {
    Intent data = new Intent();
    SafeParcelableSerializer.serializeToIntentExtra(new Status(code), data, "status");
    return data;
  }

  /**
   * The constructor is not public, so it is reached by reflection. The id goes first, the password
   * sixth and the ID token seventh, with the rest null. The status code is 0.
   */
  private static Intent oneTap(String id, String password, String idToken) throws Exception {
    Constructor<SignInCredential> c = SignInCredential.class.getDeclaredConstructor(String.class, String.class, String.class,
        String.class, Uri.class, String.class, String.class, String.class, PublicKeyCredential.class);
    c.setAccessible(true);
    Intent data = status(0);
    SafeParcelableSerializer.serializeToIntentExtra(c.newInstance(id, null, null, null, null, password, idToken, null, null),
        data, "sign_in_credential");
    return data;
  }

  /**
   * GoogleSignInAccount.zab builds the account from JSON with the given tokenId. The
   * expirationTime is set far in the future.
   */
  private static Intent alt(String idToken) throws Exception {
    Intent data = new Intent();
    data.putExtra("googleSignInStatus", new Status(0));
    data.putExtra("googleSignInAccount", GoogleSignInAccount.zab("{\"id\":\"42\",\"tokenId\":\"" + idToken
        + "\",\"expirationTime\":9999999999,\"obfuscatedIdentifier\":\"x\",\"grantedScopes\":[]}"));
    return data;
  }

  private String complete() {
    return game.getPrefString("GoogleOneTapComplete", null);
  }

  /**
   * The result code is always RESULT_OK, so each outcome depends only on the data.
   */
  private void result(int request, Intent data) {
    shadowOf(game).callOnActivityResult(request, Activity.RESULT_OK, data);
  }

  /** A login the user starts: One Tap fails here, so it ends in the older sign-in's screen. */
  private ShadowActivity.IntentForResult begin(String nonce) {
    game.beginLoginServiceLogin(1, nonce);
    ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
    // The one-element array lets the lambda hand out the intent it took from the shadow.
    Launcher.runUntil("the older sign-in", () -> (started[0] = shadowOf(game).getNextStartedActivityForResult()) != null);
    return started[0];
  }

  @Test
  public void oneTapFailsHereAndFallsBackToTheOlderSignIn() {
    assertNull("the start's probe shows no sign-in", shadowOf(game).getNextStartedActivityForResult());
    assertFalse(game.isLoginServiceSupported(1));
    assertFalse(game.isLoginServiceSupported(2));
    assertEquals(ALT, begin("n1").requestCode);
    assertEquals("the older sign-in's answer is awaited", "pending", complete());
    assertTrue(GameEngine.calls.contains("nativeAnalytic activity.googlelogin.begin.count, 1.0"));
    assertTrue(GameEngine.calls.contains("nativeAnalytic activity.googlelogin.intent.failed.count, 1.0"));
  }

  @Test
  public void oneTapResultsNeedTheNonce() throws Exception {
    begin("n2");
    // A One Tap result is still accepted after the fallback, as long as its nonce matches the one
    // from begin.
    result(ONE_TAP, oneTap("pilot@example.com", null, token("{\"nonce\":\"n2\"}")));
    assertEquals("ok", complete());
    assertEquals(token("{\"nonce\":\"n2\"}"), game.getPrefString("GoogleOneTapID", null));
    assertTrue(game.isLoginServiceLoggedIn(1));
    game.logoutLoginServiceLogin(1);
    assertFalse(game.isLoginServiceLoggedIn(1));
    assertNull(game.getPrefString("GoogleOneTapID", null));

    // For One Tap, a wrong nonce and a token without one both fail, unlike the older sign-in,
    // which accepts a missing nonce.
    result(ONE_TAP, oneTap("pilot@example.com", null, token("{\"nonce\":\"other\"}")));
    assertEquals("failed", complete());
    result(ONE_TAP, oneTap("pilot@example.com", null, token("{\"sub\":\"1\"}")));
    assertEquals("failed", complete());
    // A password credential without a token is accepted, and its id and password are stored.
    result(ONE_TAP, oneTap("pilot", "secret", null));
    assertEquals("ok", complete());
    assertEquals("pilot", game.getPrefString("GoogleOneTapUsername", null));
    assertEquals("secret", game.getPrefString("GoogleOneTapPassword", null));
  }

  @Test
  public void oneTapStatusCodes() {
    // As traced here, code 7 gives network_error, 16 gives cancelled, and 10 falls through to
    // failed.
    result(ONE_TAP, status(7));
    assertEquals("network_error", complete());
    result(ONE_TAP, status(16));
    assertEquals("cancelled", complete());
    result(ONE_TAP, status(10));
    assertEquals("failed", complete());
  }

  @Test
  public void theOlderSignInTakesATokenWithoutNonceOrWithTheRightOne() throws Exception {
    begin("n3");
    result(ALT, alt(token("{\"sub\":\"1\"}")));
    assertEquals("ok", complete());
    assertTrue(game.isLoginServiceLoggedIn(1));
    assertTrue(game.isLoginServiceSupported(1));
    result(ALT, alt(token("{\"nonce\":\"n3\"}")));
    assertEquals("ok", complete());
    result(ALT, alt(token("{\"nonce\":\"other\"}")));
    assertEquals("failed", complete());
  }

  @Test
  public void theOlderSignInStatusCodes() {
    result(ALT, new Intent().putExtra("googleSignInStatus", new Status(7)));
    assertEquals("network_error", complete());
    result(ALT, new Intent().putExtra("googleSignInStatus", new Status(12501)));
    assertEquals("cancelled", complete());
    // Sets "pending" so that codes which leave the state unchanged can be told apart from ones
    // that write it.
    game.setPrefString("GoogleOneTapComplete", "pending");
    for (int noAction : new int[] {8, 12500, 12502}) {
      result(ALT, new Intent().putExtra("googleSignInStatus", new Status(noAction)));
      assertEquals("pending", complete());
    }
    result(ALT, new Intent().putExtra("googleSignInStatus", new Status(13)));
    assertEquals("failed", complete());
  }

  @Test
  public void aCancelBeforeTheResultCancels() throws Exception {
    begin("n4");
    // After the cancel, even a result with the matching nonce reports "cancelled" and logs nobody
    // in.
    game.cancelLoginServiceLogin(1);
    result(ONE_TAP, oneTap("pilot@example.com", null, token("{\"nonce\":\"n4\"}")));
    assertEquals("cancelled", complete());
    assertFalse(game.isLoginServiceLoggedIn(1));
  }
}
