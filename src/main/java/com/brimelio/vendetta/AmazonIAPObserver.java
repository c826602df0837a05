/*
 * Tracks Amazon in-app purchases and subscription state, storing the results as strings in the
 * "VendettaOnline" shared preferences. When the SDK reports that it is available, a user id
 * request follows. Its response resets the stored update offset if the Amazon user has changed,
 * then requests purchase updates from that offset. Each update response takes the subscription
 * receipts with the latest start date and records whether any of them has an end date. buy records
 * which username made each purchase request id, so that onPurchaseResponse can send the receipt to
 * a web call and store the outcome in "IAPstate".
 */
package com.brimelio.vendetta;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

class AmazonIAPObserver extends BasePurchasingObserver {
  private static final String TAG = "AmazonIAPObserver";

  private VOActivityInterface theMainApp;
  private VOWeb web;
  /**
   * Maps each purchase request id returned by buy to the username that started it;
   * onPurchaseResponse looks entries up here but does not remove them.
   */
  private HashMap<String, String> pendingTransactionUsernames;

  public AmazonIAPObserver(final VOActivityInterface theApp) {
    super((Activity)theApp);
    this.theMainApp = theApp;
    pendingTransactionUsernames = new HashMap<String, String>();
  }

  /**
   * Once the SDK is available it is safe to initiate a request for the current user.
   */
  @Override
  public void onSdkAvailable(final boolean isSandboxMode) {
    theMainApp.setAmazonIAPAvailable(true);
    // This creates the web client that onPurchaseResponse uses.
    web = new VOWeb();
    PurchasingManager.initiateGetUserIdRequest();
  }

  @Override
  public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
  }

  /**
   * Remember the Amazon user id and refresh the subscription state.
   */
  @Override
  public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
    if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
      String amazonUserId = getUserIdResponse.getUserId();
      // new amazon id?
      if (!amazonUserId.equals(getPref("LastAmazonUserId"))) {
        setPref("LastAmazonUserId", amazonUserId);
        setPref("AmazonIAPOffset", Offset.BEGINNING.toString());
      }
      checkCurrentSubscriptionState();
    } else {
      Log.e(TAG, "onGetUserIdResponse got non-successful status:" + getUserIdResponse.getUserIdRequestStatus());
    }
  }

  private String getPref(String key) {
    SharedPreferences settings = ((Activity)theMainApp).getSharedPreferences("VendettaOnline", 0);
    // "unknown" marks a missing key, and checkCurrentSubscriptionState compares against it.
    return settings.getString(key, "unknown");
  }

  private void setPref(String key, String state) {
    SharedPreferences settings = ((Activity)theMainApp).getSharedPreferences("VendettaOnline", 0);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(key, state);
    // commit writes synchronously, so the value is stored before the method returns.
    editor.commit();
  }

  private void setIAPState(String state) {
    setPref("IAPstate", state);
  }

  public void buy(String voUsername, String sku) {
    // The purchase is marked pending before the request is sent; onPurchaseResponse later replaces
    // this with finished, failed or already_entitled.
    setIAPState("pending");
    // The SKU gets a package prefix, so "x" becomes "com.brimelio.vendetta.x".
    String reqId = PurchasingManager.initiatePurchaseRequest("com.brimelio.vendetta." + sku);
    pendingTransactionUsernames.put(reqId, voUsername);
  }

  public void checkCurrentSubscriptionState() {
    String offsetStr = getPref("AmazonIAPOffset");
    Offset offset = Offset.BEGINNING;
    // With no stored offset the request starts from BEGINNING; otherwise it resumes from the
    // offset saved by the last update response.
    if (!offsetStr.equals("unknown")) {
      offset = Offset.fromString(offsetStr);
    }
    PurchasingManager.initiatePurchaseUpdatesRequest(offset);
  }

  @Override
  public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
    switch(purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
    case SUCCESSFUL:
      // The list keeps only receipts that share the latest start date seen so far; a later start
      // date clears it and starts it over, and an earlier one is ignored.
      SubscriptionPeriod latestSubscriptionPeriod = null;
      LinkedList<SubscriptionPeriod> currentSubscriptionPeriods = new LinkedList<SubscriptionPeriod>();
      for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
        receipt.getSku();
        switch(receipt.getItemType()) {
        case ENTITLED:
          Log.e(TAG, "receipt.getItemType got unexpected val: ENTITLED");
          break;
        case SUBSCRIPTION:
          SubscriptionPeriod subscriptionPeriod = receipt.getSubscriptionPeriod();
          Date startDate = subscriptionPeriod.getStartDate();
          // if we have a later startDate, replace the latest subscription period data
          if (latestSubscriptionPeriod == null || startDate.after(latestSubscriptionPeriod.getStartDate())) {
            currentSubscriptionPeriods.clear();
            latestSubscriptionPeriod = subscriptionPeriod;
            currentSubscriptionPeriods.add(latestSubscriptionPeriod);
          } else if (startDate.equals(latestSubscriptionPeriod.getStartDate())) {
            // if same startDate, add it to current subscription periods list
            // we could have multiple receipts with the same startDate,
            // so make sure all or none are active subscription
            currentSubscriptionPeriods.add(receipt.getSubscriptionPeriod());
          }
          break;
        }
      }
      // The subscription counts as active only if every period with the latest start date has no
      // end date, so one ended period stores "no"; a batch with no subscription receipts also
      // stores "no".
      if (latestSubscriptionPeriod != null) {
        boolean isActive = true;
        for(SubscriptionPeriod sp : currentSubscriptionPeriods) {
          if (sp.getEndDate() != null) {
            isActive = false;
            break;
          }
        }
        if (isActive) {
          setPref("ActiveSubscription", "amazon");
        } else {
          setPref("ActiveSubscription", "no");
        }
      } else {
        setPref("ActiveSubscription", "no");
      }
      // Saving the offset lets the next check fetch only newer receipts; when isMore is set,
      // another request continues from here, and its response overwrites ActiveSubscription based
      // on that batch alone.
      Offset newOffset = purchaseUpdatesResponse.getOffset();
      setPref("AmazonIAPOffset", newOffset.toString());
      if (purchaseUpdatesResponse.isMore()) {
        PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
      }
      break;
    case FAILED:
      // A failed request stores "fail" and leaves the saved offset unchanged.
      setPref("ActiveSubscription", "fail");
      break;
    }
  }

  @Override
  public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
    PurchaseResponse.PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
    switch (status) {
    case SUCCESSFUL:
      String reqId = purchaseResponse.getRequestId();
      // The request id links this response to the username recorded in buy; an id that was never
      // recorded is treated as a failed purchase.
      String voUsername = pendingTransactionUsernames.get(reqId);
      if (voUsername == null) {
        Log.e(TAG, "onPurchaseResponse couldn't find voUsername for reqId:" + reqId);
        setIAPState("failed");
        return;
      }
      Receipt receipt = purchaseResponse.getReceipt();

      Bundle bundle = new Bundle();
      bundle.putString("token", receipt.getPurchaseToken());
      bundle.putString("auid", purchaseResponse.getUserId());
      bundle.putString("vouid", voUsername);
      bundle.putString("sku", receipt.getSku());
      // Token, Amazon user id, username and SKU are sent together, and only an exact "ok" result
      // marks the purchase finished.
      String result = web.call("amazonIAP", bundle);
      if (result.equals("ok")) {
        setIAPState("finished");
      } else {
        setIAPState("failed");
      }
      break;
    case ALREADY_ENTITLED:
      Log.e(TAG, "PurchaseRequestStatus ALREADY_ENTITLED");
      setIAPState("already_entitled");
      break;
    // Every other status stores "failed".
    default:
      setIAPState("failed");
    }
  }
}
