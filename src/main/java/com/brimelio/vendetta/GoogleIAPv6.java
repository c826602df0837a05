/*
 * Runs Google Play Billing purchases for the game and reports progress through the "IAPstate"
 * string in the "VendettaOnline" shared preferences, which moves through "pending", "cancelled",
 * "failed" and "finished". onCreate connects the BillingClient and, once setup succeeds, queries
 * owned purchases, in-app first and then subscriptions. buy looks up product details and launches
 * the billing flow with the payload Base64-encoded into the account identifiers. Purchase results
 * arrive in onPurchasesUpdated and owned purchases in onQueryPurchasesResponse. Both send the
 * signed purchase JSON and signature to the server through VOWeb on a worker thread, and only an
 * "ok" reply leads to consuming or acknowledging the purchase.
 */
package com.brimelio.vendetta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Passes itself to the BillingClient as the callback for purchase updates, purchase queries,
 * consumption and acknowledgement, so all of those results come back to the methods below.
 */
public class GoogleIAPv6 implements PurchasesUpdatedListener, PurchasesResponseListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener {
  private Activity mActivity;
  private BillingClient billingClient;

  final private static String TAG = "GoogleIAPv6";
  /**
   * Gates every logcat call in this class; with it false, complain and all diagnostic logging do
   * nothing.
   */
  private static final Boolean doLogging = false;

  /**
   * Set only when billing setup reports OK; buy refuses to start a purchase while this is false.
   */
  public boolean isSupported = false;
  public boolean isSubscriptionSupported = false;

  /**
   * Tracks which owned-purchase query is in flight: "inapp", then "subs", or null once a verified
   * purchase has been handled; onQueryInventoryFinished consumes only while it reads "inapp".
   */
  String querySku;
  String purchasingSku;

  /**
   * Returns "unknown" when the key is absent; it uses the same "VendettaOnline" file that setPref,
   * removePref, buy and onSkuDetailsResponse write.
   */
  private String getPref(String name) {
    SharedPreferences sp = mActivity.getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
    return sp.getString(name, "unknown");
  }

  /**
   * commit writes synchronously, so the new value is stored before the method returns, even when
   * it is called from the verification worker thread.
   */
  private void setPref(String name, String value) {
    SharedPreferences sp = mActivity.getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    if(doLogging) android.util.Log.v("GoogleIAPv6","setPref("+name+","+value+")");
    ed.putString(name, value);
    ed.commit();
  }

  /**
   * Called with an order ID as the key once the server has given a definite answer for that
   * purchase.
   */
  private void removePref(String name) {
    SharedPreferences sp = mActivity.getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    if(doLogging) android.util.Log.v("GoogleIAPv6","removePref("+name+")");
    ed.remove(name);
    ed.commit();
  }

// Callback for when a purchase is finished
  public void onIabPurchaseFinished(BillingResult result, Purchase purchase) {
    // Receives the first purchase from onPurchasesUpdated, or a null purchase for error codes; a
    // null purchase always takes the non-OK branch below, so it is never dereferenced.
    if (GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6", "Purchase finished: " + result + ", purchase: " + purchase);

    // if we were disposed of in the meantime, quit.
    int responseCode = result.getResponseCode();
    if(billingClient == null) return;
    // USER_CANCELED becomes "cancelled"; every other failure code, including ITEM_ALREADY_OWNED
    // and DEVELOPER_ERROR, becomes "failed".
    if (responseCode != BillingResponseCode.OK) {
      complain("Error purchasing: " + result.getDebugMessage());
      if(responseCode==BillingResponseCode.USER_CANCELED) // user cancelled
        setPref("IAPstate","cancelled");
      else
        setPref("IAPstate","failed");
      return;
    }
    Handler handler = new Handler();

    // Verification runs on its own thread because the retry loop below sleeps between attempts;
    // the consume or acknowledge call is then issued from that thread.
    Thread vt = new Thread(new Runnable() {
      public void run() {
        final VOWeb vw = new VOWeb();
        final Bundle b = new Bundle();
        if(GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6","signedData = " + purchase.getOriginalJson());
        b.putString("signedData",purchase.getOriginalJson());
        b.putString("signature",purchase.getSignature());
        String s = null;
        int tries = 0;
        // Only an "error" reply is retried; any other reply ends the loop. The wait grows by half
        // a second per attempt: 5000 ms, then 5500, up to 19500 ms on the thirtieth, about six
        // minutes in all, after which s is still "error".
        while(tries<30) { // don't try too many times
          s = vw.call("googleIAP",b,mActivity);
          if(GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6","rpc call returned: "+s);
          if(s.equals("error")) {
            // back off a bit
            try { Thread.sleep(tries*500+5000); } catch (InterruptedException e) {}
            ++tries;
          } else break;
        }
        if(s.equals("ok")) {
          boolean isConsumable = false;
          String sku = purchase.getSkus().get(0);
          if(GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6","Purchase successful.");
          if(GoogleIAPv6.doLogging) android.util.Log.v("GoogleIAPv6","sku = "+sku);
          String raw_payload = purchase.getAccountIdentifiers().getObfuscatedProfileId();
          String payload = new String(Base64.decode(raw_payload,Base64.DEFAULT));
          if(GoogleIAPv6.doLogging) android.util.Log.v("GoogleIAPv6","payload = "+payload);
          // a "_subs" sku without a serial-numbered payload is a subscription; everything else is consumed
          if(!Pattern.matches("^"+sku+";[0-9]+;.+", payload)
            && Pattern.matches(".*_subs",sku)) isConsumable = false;
          else isConsumable = true;
          // For sku "gold_subs", a payload "alice" is acknowledged, while "gold_subs;42;alice", or
          // any sku not ending in "_subs", is consumed; buy applies the same test to choose the
          // product type.
          if(!isConsumable) {
            // acknowledge a subscription
            if(GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6","Purchase needs to be acknowledged.");
            // The result arrives in onAcknowledgePurchaseResponse, which sets IAPstate to
            // "finished".
            acknowledgePurchase(purchase.getPurchaseToken());
          } else {
            // consume a consumable
            if(GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6","Purchase is consumable.");
            // The result arrives in onConsumeResponse, which sets "finished" whether or not
            // consumption succeeded.
            consumePurchase(purchase.getPurchaseToken());
          }
        } else {
          // Reached on any reply other than "ok", including "error" after all retries are used up.
          String sku = purchase.getSkus().get(0);
          if(GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6","Purchase signature verification FAILED for sku " + sku + ", response: " + s);
          complain("Error purchasing. Authenticity verification failed.");
          // fail.
          setPref("IAPstate","failed");
          // The stored order entry is dropped only when the server actually answered; after
          // exhausted retries it is kept.
          if(!s.equals("error")) removePref(purchase.getOrderId());
        }
      }
    });
    vt.start();
  }

  public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
    if (GoogleIAPv6.doLogging) {
      android.util.Log.d("GoogleIAPv6", "Consumption finished. Purchase: " + purchaseToken
              + ", result: " + billingResult.getDebugMessage());
    }

    // A null client returns before IAPstate is touched, so the state stays as it was.
    if (billingClient == null) return;
    // Both outcomes end as "finished" below; a failure is passed only to complain.
    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
      if (GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6","Consumption successful. Provisioning.");
    } else {
      complain("Error while consuming: " + billingResult.getDebugMessage());
    }
    setPref("IAPstate","finished");
    if(GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6","End consumption flow.");
  }

  /**
   * The response comes back to onConsumeResponse because this instance is passed as the listener.
   */
  void consumePurchase(String purchaseToken) {
    ConsumeParams consumeParams =
        ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build();

    billingClient.consumeAsync(consumeParams, this);
  }

// Callback for when an acknowledgement is finished
  public void onAcknowledgePurchaseResponse(BillingResult result) {
    // Sets "finished" for any result code, success or not.
    if (GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6", "Acknowledge finished. result: " + result.getDebugMessage());
    setPref("IAPstate","finished");
  }

  /**
   * Used for subscriptions, which are acknowledged here rather than consumed.
   */
  void acknowledgePurchase(String purchaseToken) {
    AcknowledgePurchaseParams acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
    billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
  }

// Callback for when an inventory query is finished
  public void onQueryInventoryFinished(BillingResult result, List<Purchase> purchases) {
    // Called from onQueryPurchasesResponse for each owned-purchase query, in-app and then
    // subscription.
    if (GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6", "Query inventory finished.");

    // if we were disposed of in the meantime, quit.
    if (billingClient == null) return;

    // Is it a failure?
    if (result.getResponseCode() != BillingResponseCode.OK) {
      complain("Failed to query inventory: " + result.getDebugMessage());
      return;
    }

    if (GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6", "Query inventory was successful.");

   // Each owned purchase is re-verified in turn on a worker thread, with a single server call and
   // no retry, unlike the purchase path.
   if(!purchases.isEmpty()) {
      Thread vt = new Thread(new Runnable() {
        public void run() {
          for(Purchase purchase : purchases) {
            final VOWeb vw = new VOWeb();
            final Bundle b = new Bundle();
            if(GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6","signedData = " + purchase.getOriginalJson());
            b.putString("signedData",purchase.getOriginalJson());
            b.putString("signature",purchase.getSignature());
            String s = vw.call("googleIAP",b,mActivity);
            if(GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6","rpc call returned: "+s);
            // Any definite reply, "ok" or not, removes the order's stored entry.
            if(!s.equals("error")) removePref(purchase.getOrderId());
            if(s.equals("ok")) {
              if(GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6", "Purchase verification successful.");
              // Only in-app purchases are consumed here; owned subscriptions are only re-verified.
              // An exception from consuming is ignored so the loop goes on to the next purchase.
              if("inapp".equals(querySku)) {
                if(GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6","Purchase is consumable.");
                try {
                  consumePurchase(purchase.getPurchaseToken());
                } catch (Exception e) {
                  /*NOP*/
                }
              }
              // Clearing querySku after an "ok" means later purchases in this loop are not
              // consumed, and onQueryPurchasesResponse will not chain the subscription query if it
              // reads null.
              querySku = null;
            }
          }
        }
      });
      vt.start();
    }
    if(GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6","Initial inventory query finished; enabling main UI.");
  }

  /**
   * Only logs, and only when doLogging is true, so with the declared value it has no effect;
   * outcomes reach the game through IAPstate.
   */
  void complain(String message) {
    if(GoogleIAPv6.doLogging) android.util.Log.e("GoogleIAPv6", "**** Google IAP Error: " + message);
  }

  /**
   * Runs the inventory handling first. If this was the in-app query, it switches querySku to
   * "subs" and issues the subscription query. That reply comes back here and ends the chain,
   * because querySku is no longer "inapp".
   */
  public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
    onQueryInventoryFinished(billingResult, purchases);
    if(querySku!= null && querySku.equals("inapp")) {
      if(GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6", "queryPurchases: SUBS");
      querySku = "subs";
      billingClient.queryPurchasesAsync("subs", this);
    }
  }

  /**
   * A client that is not ready is only logged, and the query is still issued. Setting querySku to
   * "inapp" first is what lets onQueryPurchasesResponse chain the subscription query.
   */
  void queryPurchases() {
    if(!billingClient.isReady()) {
      if(GoogleIAPv6.doLogging) android.util.Log.e("GoogleIAPv6", "queryPurchases: BillingClient is not ready");
    }
    if(GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6", "queryPurchases: INAPP");
    querySku = "inapp";
    billingClient.queryPurchasesAsync("inapp", this);
  }

  /**
   * Sets the mActivity and billingClient that the other methods use, so it has to run before them.
   */
  public void onCreate(Activity activity) {
    mActivity = activity;
    if(doLogging) android.util.Log.d("GoogleIAPv6", "Starting startConnection.");
    billingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases()
            .build();
    billingClient.startConnection(new BillingClientStateListener() {
      public void onBillingSetupFinished(BillingResult billingResult) {
        if(doLogging) android.util.Log.d("GoogleIAPv6", "onBillingSetupFinished: " + billingResult.getResponseCode());
        // Only a successful setup marks billing and subscriptions as supported and starts the
        // owned-purchase queries. On failure both flags stay false, so buy shows its error dialog.
        if (billingResult.getResponseCode() ==  BillingResponseCode.OK) {
          // The BillingClient is ready. You can query purchases here.
          if(GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6", "Setup finished.");
          if(billingClient == null) return;

          isSubscriptionSupported = true;
          isSupported = true;
          queryPurchases();
        } else {
          if(GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6", "Setup failed. result: " + billingResult);
        }
      }
      // A disconnect is only logged; no reconnection is attempted here.
      public void onBillingServiceDisconnected() {
        if(GoogleIAPv6.doLogging) android.util.Log.d("GoogleIAPv6", "onBillingServiceDisconnected.");
      }
    });
  }

  protected void onStart() {}
  protected void onStop() {}

  /**
   * Launches the purchase for the first product returned by buy's details query, using the first
   * subscription offer's token.
   */
  public void onSkuDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList, final String dataPayload, boolean inVRMode) {
    if (GoogleIAPv6.doLogging) android.util.Log.i("GoogleIAPv6", "onSkuDetailsResponse: billingResult: " + billingResult + ", productDetailsList: " + productDetailsList);
    if (billingResult == null) {
      if(GoogleIAPv6.doLogging) android.util.Log.e("GoogleIAPv6","onSkuDetailsResponse: null BillingResult");
      return;
    }

    int response = billingResult.getResponseCode();
    String debugMessage = billingResult.getDebugMessage();
    switch (response) {
      case BillingResponseCode.OK:
        ProductDetails productDetails = productDetailsList.get(0);
        // Any exception during offer lookup or launch is only logged, and the return that follows
        // leaves IAPstate as buy set it.
        try {
          String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
          ImmutableList productDetailsParamsList =
                  ImmutableList.of(
                          ProductDetailsParams.newBuilder()
                                  .setProductDetails(productDetails)
                                  .setOfferToken(offerToken)
                                  .build()
                  );
          BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                  .setProductDetailsParamsList(productDetailsParamsList)
                  .setObfuscatedAccountId(Base64.encodeToString(dataPayload.getBytes("UTF-8"), Base64.DEFAULT))
                  .setObfuscatedProfileId(Base64.encodeToString(dataPayload.getBytes("UTF-8"), Base64.DEFAULT))
                  .build();

          billingClient.launchBillingFlow(mActivity, billingFlowParams);
        } catch (Exception e) {
          if (doLogging) android.util.Log.e("GoogleIAPv6", "launchBillingFlow caught exception " + e);
        }
        // After an OK response the method returns here, so only the cancel and error cases reach
        // the "failed" write below.
        return;
      case BillingResponseCode.USER_CANCELED:
        if (GoogleIAPv6.doLogging) android.util.Log.i("GoogleIAPv6", "onSkuDetailsResponse: " + response + " " + debugMessage);
        break;
      case BillingResponseCode.SERVICE_DISCONNECTED:
      case BillingResponseCode.SERVICE_UNAVAILABLE:
      case BillingResponseCode.BILLING_UNAVAILABLE:
      case BillingResponseCode.ITEM_UNAVAILABLE:
      case BillingResponseCode.DEVELOPER_ERROR:
      case BillingResponseCode.ERROR:
      default:
        if (GoogleIAPv6.doLogging) android.util.Log.e("GoogleIAPv6", "onSkuDetailsResponse: " + response + " " + debugMessage);
        break;
    }
    // Every non-OK response, including a user cancel, ends as "failed" here rather than
    // "cancelled".
    SharedPreferences sp = mActivity.getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    ed.putString("IAPstate", "failed");
    ed.commit();
  }

  /**
   * Starts a purchase of the product ID packageName and carries dataPayload through it; progress
   * is reported only through IAPstate.
   */
  public void buy(final String dataPayload, final String packageName, final boolean inVRMode) {
    if(doLogging) android.util.Log.d("GoogleIAPv6", "buy(): username = " + dataPayload + ", package = " + packageName);
    // Missing arguments or unsupported billing show a dialog and set "failed" at once, with no
    // billing call.
    if(dataPayload == null || packageName == null || !isSupported) { // can't get to google play
       AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
      AlertDialog alertDialog = builder.create();
      alertDialog.setMessage("Cannot access Google Play Store!");
      alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {}
      });
      alertDialog.show();
      SharedPreferences sp = mActivity.getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
      SharedPreferences.Editor ed = sp.edit();
      ed.putString("IAPstate", "failed");
      ed.commit();
    } else {
      boolean isSubscription = false;
      // Same rule as in onIabPurchaseFinished: for "gold_subs" with payload "alice" the product is
      // queried as SUBS, while the payload "gold_subs;42;alice", or a name without "_subs", is
      // queried as INAPP.
      if (!Pattern.matches("^" + packageName + ";[0-9]+;.+", dataPayload) && Pattern.matches(".*_subs", packageName)) {
        isSubscription = true;
      }
      SharedPreferences sp = mActivity.getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
      SharedPreferences.Editor ed = sp.edit();
      // IAPstate stays "pending" until a billing or verification callback replaces it.
      ed.putString("IAPstate", "pending");
      ed.commit();
      ImmutableList productList = ImmutableList.of(
              QueryProductDetailsParams.Product.newBuilder()
                      .setProductId(packageName)
                      .setProductType(isSubscription ? ProductType.SUBS : ProductType.INAPP)
                      .build()
      );
      QueryProductDetailsParams queryProductDetailsParams =
              QueryProductDetailsParams.newBuilder()
                      .setProductList(productList)
                      .build();
      // The details reply is forwarded with the payload to onSkuDetailsResponse, which launches
      // the flow.
      billingClient.queryProductDetailsAsync(queryProductDetailsParams,
              new ProductDetailsResponseListener() {
                public void onProductDetailsResponse(BillingResult billingResult,
                                                     List<ProductDetails> productDetailsList) {
                  GoogleIAPv6.this.onSkuDetailsResponse(billingResult, productDetailsList, dataPayload, inVRMode);
                }
              }
      );
    }
  }

  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    if(doLogging) {
      android.util.Log.v("GoogleIAPv6", "handle onPurchasesUpdated responseCode " + billingResult + " with " + purchases + " purchase(s)");
    }
    switch (billingResult.getResponseCode()) {
      case BillingResponseCode.OK:
        if (purchases != null) {
          // Only the first purchase in the list is passed on; any others in the same update are
          // not handled here.
          Purchase purchase = purchases.get(0);
          onIabPurchaseFinished(billingResult, purchase);
        } else {
          if (doLogging) android.util.Log.e("GoogleIAPv6","onPurchasesUpdated: null purchases list!");
        }
        break;
      case BillingResponseCode.DEVELOPER_ERROR:
        if (doLogging) {
          android.util.Log.e("GoogleIAPv6", "onPurchasesUpdated: Developer error means that Google Play " +
              "does not recognize the configuration. If you are just getting started, " +
              "make sure you have configured the application correctly in the " +
              "Google Play Console. The SKU product ID must match and the APK you " +
              "are using must be signed with release keys."
          );
        }
        // These codes are routed with a null purchase, so onIabPurchaseFinished records
        // "cancelled" for a user cancel and "failed" for the others.
        onIabPurchaseFinished(billingResult, null);
        break;
      case BillingResponseCode.USER_CANCELED:
        onIabPurchaseFinished(billingResult, null);
        break;
      case BillingResponseCode.ITEM_ALREADY_OWNED:
        onIabPurchaseFinished(billingResult, null);
        break;
      // Other codes, such as SERVICE_DISCONNECTED, change nothing, so IAPstate stays "pending".
      default:
        break;
    }
  }

  /**
   * Always returns false; billing results come through the listeners instead.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    return false;
  }

  /**
   * Rechecks owned purchases each time the activity resumes, using the same in-app then
   * subscription chain as setup.
   */
  protected void onResume() { queryPurchases(); }

  /**
   * The connection is ended only if the client reports ready.
   */
  protected void onDestroy() { if(billingClient.isReady()) billingClient.endConnection(); }


  public void onConsumeMultiFinished(List<Purchase> purchases, List<BillingResult> results) {
  }
}
