/*
 * Tests GoogleIAPv4 inside the game activity. setUp starts the game with both demo extras false
 * and swaps the billing client for a Mockito spy, so its consume, acknowledge and query calls can
 * be verified. Tests build purchases as store JSON and hand them to the listener callbacks
 * themselves. The app verifies each one with GameServers, whose answers the test queues in
 * rpcAnswers and whose received calls are kept in rpcCalls. The outcome is read back from the
 * IAPstate preference and from the calls made on the spy.
 */
package com.brimelio.vendetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import android.app.AlertDialog;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.brimelio.vendetta.host.GameServers;

import java.lang.reflect.Field;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Purchases through GoogleIAPv4: the store answers unpaid here; only the test delivers a purchase. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private GameServers servers;
  private ActivityController<VONativeActivity> controller;
  private VONativeActivity game;
  private GoogleIAPv4 iap;
  private BillingClient billing;

  @Before
  public void setUp() throws Exception {
    Launcher.freshProcess();
    servers = new GameServers(tmp.newFolder("server")).useForTheApp();
    controller = Launcher.game(false, false);
    game = controller.get();
    iap = game.googleIAP;
    // billingClient is private, so the spy is put back into the same field; from then on the
    // purchase code calls the spy.
    Field f = GoogleIAPv4.class.getDeclaredField("billingClient");
    f.setAccessible(true);
    billing = spy((BillingClient) f.get(iap));
    f.set(iap, billing);
  }

  @After
  public void tearDown() {
    servers.close();
  }

  /**
   * Builds a store result with the given response code; the debug message only carries the code.
   */
  private static BillingResult result(int code) {
    return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("code " + code).build();
  }

  private static Purchase purchase(String sku, String payload, String token) throws Exception {
    String profile = Base64.encodeToString(payload.getBytes("UTF-8"), Base64.DEFAULT);
    JSONObject json = new JSONObject()
        .put("orderId", "GPA.order." + token)
        .put("packageName", "com.brimelio.vendetta")
        .put("productId", sku)
        .put("purchaseTime", 1L)
        .put("purchaseState", 0)
        .put("purchaseToken", token)
        .put("obfuscatedAccountId", profile)
        .put("obfuscatedProfileId", profile);
    return new Purchase(json.toString(), "signature-" + token);
  }

  private String iapState() {
    return game.getPrefString("IAPstate", null);
  }

  /**
   * Plays the store's purchase callback with an OK result and a single purchase.
   */
  private void deliver(Purchase p) {
    iap.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(p));
  }

  @Test
  public void withBillingUnavailableTheBuyerIsToldAndTheStateFails() {
    // Billing is not available in this environment, so both support checks are false, and opening
    // the store shows the Play Store error and sets IAPstate to failed.
    assertFalse(game.isGoogleIAPSupported());
    assertFalse(game.isGoogleIAPSubscriptionSupported());
    game.openGoogleIAP("pilot", "credits_100");
    Launcher.runUntil("the store dialog", () -> Launcher.showing("Cannot access Google Play Store!") != null);
    assertEquals("failed", iapState());
  }

  @Test
  public void aVerifiedConsumableIsConsumed() throws Exception {
    // One accept is queued for the single verification call.
    servers.rpcAnswers.add("accept");
    deliver(purchase("credits_100", "pilot", "tok1"));
    // Verification runs off the main thread, so the consume is awaited for up to 5 seconds.
    verify(billing, timeout(5000)).consumeAsync(argThat(p -> p.getPurchaseToken().equals("tok1")), any());
    Launcher.runUntil("IAPstate finished", () -> "finished".equals(iapState()));
    assertEquals(1, servers.rpcCalls.size());
    assertEquals(true, servers.rpcCalls.get(0).startsWith("googleIAP "));
    assertEquals(true, servers.rpcCalls.get(0).contains("signature=signature-tok1"));
    // A consumable is consumed only and never acknowledged.
    verify(billing, never()).acknowledgePurchase(any(), any());
  }

  @Test
  public void aSubscriptionIsAcknowledgedUnlessItsPayloadIsTheConsumableForm() throws Exception {
    // One accept is queued for each of the two purchases delivered below.
    servers.rpcAnswers.add("accept");
    servers.rpcAnswers.add("accept");
    deliver(purchase("vip_subs", "pilot", "tok2"));
    verify(billing, timeout(5000)).acknowledgePurchase(argThat(p -> p.getPurchaseToken().equals("tok2")), any());
    Launcher.runUntil("IAPstate finished", () -> "finished".equals(iapState()));

    // The same subscription SKU with a payload of the form sku;count;profile is consumed instead
    // of acknowledged.
    deliver(purchase("vip_subs", "vip_subs;3;pilot", "tok3"));
    verify(billing, timeout(5000)).consumeAsync(argThat(p -> p.getPurchaseToken().equals("tok3")), any());
  }

  @Test
  public void buyQueriesTheSameKindThePurchaseIsLaterTreatedAs() {
    // Forced on so buy reaches the SKU query, which billing unavailability would otherwise stop.
    iap.isSupported = true;
    iap.buy("pilot", "vip_subs", false);
    verify(billing).querySkuDetailsAsync(argThat(p -> p.getSkuType().equals(BillingClient.SkuType.SUBS)), any());
    iap.buy("vip_subs;3;pilot", "vip_subs", false);
    iap.buy("pilot", "credits_100", false);
    // Two INAPP queries: the subscription SKU bought with the consumable-form payload, and the
    // ordinary consumable.
    verify(billing, org.mockito.Mockito.times(2)).querySkuDetailsAsync(argThat(p -> p.getSkuType().equals(BillingClient.SkuType.INAPP)), any());
  }

  @Test
  public void aRefusedVerificationFailsAndDropsTheOrder() throws Exception {
    // A pending entry keyed by the order ID that purchase builds for tok4.
    game.setPrefString("GPA.order.tok4", "pending purchase data");
    deliver(purchase("credits_100", "pilot", "tok4"));
    // No answer is queued here, and the verification ends with IAPstate failed.
    Launcher.runUntil("IAPstate failed", () -> "failed".equals(iapState()));
    Launcher.runUntil("the order dropped", () -> !game.containsPrefString("GPA.order.tok4"));
    // A refused purchase is never consumed, and its pending entry is removed.
    verify(billing, never()).consumeAsync(any(), any());
  }

  @Test
  public void aServerErrorIsRetried() throws Exception {
    // The first verification gets a server error and the second an accept, so two calls reach the
    // server.
    servers.rpcAnswers.add("500");
    servers.rpcAnswers.add("accept");
    deliver(purchase("credits_100", "pilot", "tok5"));
    // The longer timeout leaves room for the wait before the retry.
    verify(billing, timeout(15000)).consumeAsync(argThat(p -> p.getPurchaseToken().equals("tok5")), any());
    assertEquals(2, servers.rpcCalls.size());
  }

  @Test
  public void aResumeOfTheGameQueriesThePurchasesAgain() {
    // Pausing and resuming the game queries the owned in-app purchases again.
    controller.pause().resume();
    verify(billing).queryPurchasesAsync(eq(BillingClient.SkuType.INAPP), any(PurchasesResponseListener.class));
  }

  @Test
  public void aCancelledPurchaseIsCancelled() {
    // A user cancel sets cancelled, while any other non-OK code, here already owned, sets failed.
    iap.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
    assertEquals("cancelled", iapState());
    iap.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
    assertEquals("failed", iapState());
  }

  @Test
  public void ownedInAppPurchasesAreVerifiedAndConsumedThenSubscriptionsQueried() throws Exception {
    // The store's answers come from the test.
    org.mockito.Mockito.doNothing().when(billing).queryPurchasesAsync(org.mockito.ArgumentMatchers.anyString(),
        any(PurchasesResponseListener.class));
    servers.rpcAnswers.add("accept");
    iap.queryPurchases();
    verify(billing).queryPurchasesAsync(eq(BillingClient.SkuType.INAPP), any(PurchasesResponseListener.class));
    // The INAPP response leads both to a SUBS query and to the verification and consumption of the
    // owned purchase.
    iap.onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase("credits_100", "pilot", "tok6")));
    verify(billing).queryPurchasesAsync(eq(BillingClient.SkuType.SUBS), any(PurchasesResponseListener.class));
    verify(billing, timeout(5000)).consumeAsync(argThat(p -> p.getPurchaseToken().equals("tok6")), any());
    assertNotNull(servers.rpcCalls.get(0));
    // Querying owned purchases shows no store error dialog.
    assertNull(Launcher.showing("Cannot access Google Play Store!"));
  }
}
