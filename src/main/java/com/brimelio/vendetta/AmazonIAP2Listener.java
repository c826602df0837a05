/*
 * Connects the Amazon Appstore purchasing SDK to the game. The constructor registers this listener
 * and asks for user data and product data, and the SDK answers through the on...Response
 * callbacks. buy starts a purchase and stores the game username under the request id.
 * onPurchaseResponse looks that username up again and passes the receipt to consultServerAsync,
 * which reports it to the game server on a background thread and, on the reply, updates state and
 * may notify fulfillment. onUserDataResponse calls checkCurrentSubscriptionState, whose
 * purchase-updates reply resends pending receipts and sets the ActiveSubscription preference,
 * stored like all other state here in the "VendettaOnline" preferences.
 */
package com.brimelio.vendetta;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

class AmazonIAP2Listener implements PurchasingListener {

    /**
     * Cast to Activity wherever preferences, the application context or the UI thread are needed,
     * so the object passed to the constructor must be an Activity as well as a
     * VOActivityInterface.
     */
    private VOActivityInterface theMainApp;
    private VOWeb web;  // used to contact vweb server w/ receipt user/token

    // in-memory fallback for request id -> username while a purchase response is pending

    private HashMap<String,String> pendingTransactionUsernames;

    private static final String TAG = "AmazonIAP2Listener";
    
    /**
     * registerListener runs before getUserData and getProductData so that their responses reach
     * this listener. The user data reply is what starts the subscription check in
     * onUserDataResponse.
     */
    public AmazonIAP2Listener( VOActivityInterface main ) {
        Log.v(TAG,"constructor");
        theMainApp = main;

        pendingTransactionUsernames = new HashMap<String,String>();

        Log.v( TAG,"onSdkAvailable sandbox:" + com.amazon.device.drm.LicensingService.getAppstoreSDKMode());
        theMainApp.setAmazonIAPAvailable(true);
        
        web = new VOWeb();

        PurchasingService.registerListener(((Activity)theMainApp).getApplicationContext(), this);

        String getUserIdResult = PurchasingService.getUserData().toString();
        Log.v(TAG,"onSdkAvailable initiateGetUserIdRequest returned:" + getUserIdResult );

        // These SKUs are queried only so that onProductDataResponse can log which are available;
        // buy builds its SKU separately and does not use this set.
        Set<String> productSkus = new HashSet<String>();
        productSkus.add("com.brimelio.vendetta.crystal_0");
        productSkus.add("com.brimelio.vendetta.crystal_1");
        productSkus.add("com.brimelio.vendetta.crystal_2");
        productSkus.add("com.brimelio.vendetta.crystal_3");
        productSkus.add("com.brimelio.vendetta.crystal_4");
        productSkus.add("com.brimelio.vendetta.crystal_5");

        productSkus.add("com.brimelio.vendetta.l1");
        productSkus.add("com.brimelio.vendetta.l6");
        productSkus.add("com.brimelio.vendetta.l1s");
        productSkus.add("com.brimelio.vendetta.l6s");
        productSkus.add("l1s");
        productSkus.add("l6s");
        
        productSkus.add("com.brimelio.vendetta.m1");
        productSkus.add("com.brimelio.vendetta.m3");
        productSkus.add("com.brimelio.vendetta.m6");
        productSkus.add("com.brimelio.vendetta.m1s");
        productSkus.add("com.brimelio.vendetta.m3s");
        productSkus.add("com.brimelio.vendetta.m6s");
        productSkus.add("com.brimelio.vendetta.m12s");

        productSkus.add("com.brimelio.vendetta.ls");
        productSkus.add("com.brimelio.vendetta.ms");
                
        PurchasingService.getProductData(productSkus);
    }

    /**
     * Only logs unavailable and available SKUs, and on FAILED or NOT_SUPPORTED logs without
     * reissuing the request; nothing from the response is stored.
     */
    public void onProductDataResponse(ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

        switch (status) {
        case SUCCESSFUL:
            Log.d(TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");

            final Set<String> unavailableSkus = response.getUnavailableSkus();
            Log.d(TAG, "onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");
            for (final String sku : unavailableSkus) Log.d(TAG, "    " + sku);

            final Map<String, Product> products = response.getProductData();
            Log.d(TAG, "onProductDataResponse: " + products.size() + " available skus");
            for (final Product product : products.values()) Log.d(TAG, "    " + product);
            break;
        case FAILED:
        case NOT_SUPPORTED:
            Log.d(TAG, "onProductDataResponse: failed, should retry request");
            break;
        }
    }
    
    public void onUserDataResponse( UserDataResponse userDataResponse ) {

        Log.v( TAG,"onUserDataResponse recieved: Response -" + userDataResponse);
        Log.v( TAG,"RequestId:" + userDataResponse.getRequestId() );
        Log.v( TAG,"RequestStatus:" + userDataResponse.getRequestStatus());

        // A new Amazon user id, including the first one seen when getPref returns "xx", is saved
        // and AmazonIAPOffset is reset to "false" before the purchase history is requested.
        if( userDataResponse.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL ) {
            String userId = userDataResponse.getUserData().getUserId();
            Log.v( TAG,"userId = " + userId);
            if( userId.equals(getPref("LastAmazonUserId"))) {
                Log.v( TAG,"found offset" );
            }
            else {
                setPref("LastAmazonUserId", userId);
                setPref("AmazonIAPOffset", "false");
            }
            checkCurrentSubscriptionState();
        }
        else {
            Log.e(TAG,"onUserDataResponse got non-successful status:" + userDataResponse.getRequestStatus() );
        }
    }

    /**
     * Returns "xx" when the key is absent, and callers treat "xx" as "nothing stored". Keys are
     * both fixed names and request or receipt ids.
     */
    private String getPref(String key) {
        return ((Activity)theMainApp)
            .getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE)
            .getString(key, "xx");
    }

    /**
     * commit() writes synchronously, so the value is on disk before the method returns and before
     * later callbacks read it.
     */
    private void setPref(String key, String state) {
        SharedPreferences settings = ((Activity)theMainApp).getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = settings.edit();
        Log.v(TAG,"setPref(" + key + "," + state + 
              ")");
        editor.putString(key,state);
        editor.commit();
    }

    private void removePref(String key) {
        SharedPreferences settings = ((Activity)theMainApp).getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = settings.edit();
        Log.v(TAG,"removePref(" + key + ")");
        editor.remove(key);
        editor.commit();
    }

    /**
     * IAPstate is written as "pending", "finished", "failed" or "already_entitled" by the purchase
     * flow.
     */
    private void setIAPState( String state ) {
        setPref("IAPstate",state);
    }

    /**
     * sku is the suffix after "com.brimelio.vendetta.", e.g. "m1" becomes
     * "com.brimelio.vendetta.m1".
     */
    public void buy( String user, String sku ) {

        Log.v(TAG,"buy(" + user + "," + sku + ")");

        // Set before the request goes out; onPurchaseResponse or the server thread in
        // consultServerAsync later overwrite it.
        setIAPState("pending");
        
        RequestId reqId = PurchasingService.purchase("com.brimelio.vendetta." + sku);
        Log.v(TAG,"reqId = " + reqId.toString());
        // The username is kept under the request id both in preferences, which persist, and in the
        // in-memory map below; onPurchaseResponse tries the preference first and falls back to the
        // map.
        setPref(reqId.toString(),user); // save user until the PurchaseResponse comes back
         
        pendingTransactionUsernames.put(reqId.toString(),user);
    }

    public void checkCurrentSubscriptionState() {
        // With AmazonIAPOffset equal to "false" this calls getPurchaseUpdates(false); with any
        // other value, including the missing-key "xx", it calls getPurchaseUpdates(true), which
        // asks for the full history.
        PurchasingService.getPurchaseUpdates(!getPref("AmazonIAPOffset").equals("false"));
    }

    /**
     * On success each receipt is checked for an unsent server report, and subscription receipts
     * are reduced to the non-canceled ones with the latest purchase date, which decide
     * ActiveSubscription. For example, non-canceled receipts A at t1 and B and C both at t2 > t1
     * leave the list [B, C].
     */
    public void onPurchaseUpdatesResponse( PurchaseUpdatesResponse purchaseUpdatesResponse ) {

        Log.v( TAG,"onPurchaseUpdatesResponse recieved: Response -" + purchaseUpdatesResponse);
        Log.v( TAG,"PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getRequestStatus() );
        Log.v( TAG,"RequestID:" + purchaseUpdatesResponse.getRequestId() );
        
        switch( purchaseUpdatesResponse.getRequestStatus() ) {

        case FAILED:
            setPref("ActiveSubscription","fail");
            break;
            
        case NOT_SUPPORTED:
            setPref("ActiveSubscription","not_supported");
            break;

        case SUCCESSFUL:

            Receipt latestSubscriptionPeriod = null;
            LinkedList<Receipt> currentSubscriptionPeriods = new LinkedList<Receipt>();

            for(Receipt receipt : purchaseUpdatesResponse.getReceipts()) {

                String sku = receipt.getSku();
                Log.v(TAG,"onPurchaseUpdatesResponse sku:" + sku );
                
                String purchaseToken = receipt.getReceiptId();
                // A receipt id maps to a username only while a server report is pending:
                // consultServerAsync stores it and removes it unless the server answered "error",
                // so those receipts are reported again here with isNewPurchase false.
                String voUsername = getPref(purchaseToken);

                if( !voUsername.equals("xx") ) { // may not get username for each iap onPurchaseUpdatesResponse
                    consultServerAsync( purchaseToken, purchaseUpdatesResponse.getUserData().getUserId(),
                                        voUsername, receipt.getSku(), receipt.getProductType(), false,
                                        
                                        (Activity)theMainApp );
                }

                switch( receipt.getProductType() ) {

                case ENTITLED:
                    Log.e(TAG,"receipt.getProductType got unexpected val: ENTITLED");
                    break;

                case CONSUMABLE:
                    break;

                case SUBSCRIPTION:

                    Date startDate = receipt.getPurchaseDate();
                    
                    Log.v(TAG,"onPurchaseUpdatesResponse startDate:" + startDate + " endDate:" + receipt.getCancelDate());
                    
                    // Canceled subscription receipts are fulfilled and kept out of the
                    // latest-period selection.
                    if( receipt.isCanceled() ) {
                        PurchasingService.notifyFulfillment(purchaseToken, FulfillmentResult.FULFILLED);
                        break;
                    }

                    // now subscription is not canceled but it may still not be active
                    if( latestSubscriptionPeriod == null ||
                        startDate.after(latestSubscriptionPeriod.getPurchaseDate())) {
                        // newer or first subscription period
                        currentSubscriptionPeriods.clear();
                        latestSubscriptionPeriod = receipt;
                        currentSubscriptionPeriods.add( latestSubscriptionPeriod );
                    }
                    else if (startDate.equals(latestSubscriptionPeriod.getPurchaseDate())) {
                        // same sub
                        currentSubscriptionPeriods.add(receipt);
                    }
                    // otherwise just ignore it and move on to the next Receipt
                    break;
                }
            }

            // If any receipt in the latest period has a cancel date, that first one is fulfilled
            // and ActiveSubscription becomes "no"; otherwise it becomes "amazon". With no
            // subscription receipts at all it is also "no".
            if( latestSubscriptionPeriod != null ) {
                boolean endCurrentSubPeriods = true;
                Iterator<Receipt> iterator = currentSubscriptionPeriods.iterator();
                while( iterator.hasNext() ) {
                    Receipt subscriptionPeriod = iterator.next();
                    Log.v(TAG,"looping over currentSubscriptionPeriods endDate:" + subscriptionPeriod.getCancelDate());
                    if( subscriptionPeriod.getCancelDate() != null ) {
                        endCurrentSubPeriods = false;
                        PurchasingService.notifyFulfillment(subscriptionPeriod.getReceiptId(), FulfillmentResult.FULFILLED );
                        break;
                    }
                }
                
                if( endCurrentSubPeriods ) {
                    setPref("ActiveSubscription","amazon");
                }
                else {
                    setPref("ActiveSubscription","no");
                }
            }
            else {
                setPref("ActiveSubscription","no");
            }

            // Further pages are requested with reset false, and each page sets ActiveSubscription
            // again, so the last page handled decides the stored value.
            if (purchaseUpdatesResponse.hasMore()) {
                PurchasingService.getPurchaseUpdates(false);
            }
            break;
        }
    }
    
    /**
     * The receipt id is stored with the username before the request. If the process ends or the
     * server keeps failing, a later onPurchaseUpdatesResponse finds it and reports it again. The
     * bundle sends the receipt id, Amazon user id, game username and SKU, with version "2".
     */
    private void consultServerAsync( final String purchaseToken, final String auid, final String vouid, final String sku,
                                     final ProductType productType, final boolean isNewPurchase,
                                     
                                     final Activity mActivity ) {

        setPref(purchaseToken,vouid);
        
        final Bundle b = new Bundle();
        b.putString("token", purchaseToken );
        b.putString("auid", auid);
        b.putString("vouid", vouid);
        b.putString("sku", sku );
        b.putString("version","2");
        
        new Thread(new Runnable() {
                public void run() {
                    
                    Log.v(TAG,"AmazonIAP2Listener web.call");

                    String r = null;
                    // Up to 30 attempts. After each "error" it sleeps 5000 + retry*500 ms, so 5.0
                    // s after the first try and 19.5 s after the thirtieth. The sleep also follows
                    // the last attempt, and all thirty sleeps add up to 367.5 s.
                    for( int retry = 0; retry < 30; ++retry ) {
                        r = web.call("amazonIAP", b, mActivity );
                        Log.d(TAG,"rpc call returned: " + r);
                        if( r.equals("error") ) {
                            try {
                                Thread.sleep(5000 + retry * 500 );
                            } catch( InterruptedException ex ) {
                            }
                            continue;
                        }
                        break;
                    }

                    // On "ok" the pending entry is dropped and consumables are fulfilled.
                    // Subscriptions only set ActiveSubscription here for a new purchase; replayed
                    // receipts leave it to onPurchaseUpdatesResponse.
                    if( r.equals("ok") ) {
                        Log.v(TAG,"vweb says 'ok'");
                        setIAPState("finished");
                        removePref(purchaseToken);
                        if( productType == ProductType.CONSUMABLE ) {
                            PurchasingService.notifyFulfillment(purchaseToken, FulfillmentResult.FULFILLED );
                        }
                        else if( isNewPurchase && productType == ProductType.SUBSCRIPTION ) {
                            setPref("ActiveSubscription","amazon");
                        }
                    }
                    else if( r.equals("error")) {
                        Log.v(TAG,"vweb says:" + r);
                        // The receipt-to-user preference is kept, so the next purchase-updates
                        // check reports it again. The toast is posted through runOnUiThread
                        // because this code runs on the worker thread.
                        setIAPState("failed");
                        final Activity mainActivity = (Activity)theMainApp;
                        ((Activity)theMainApp).runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    Toast.makeText( mainActivity,
                                                    "Purchase cannot be verified, please retry by restarting.",
                                                    Toast.LENGTH_LONG).show();

                                }
                            });
                    }
                    else {
                        Log.v(TAG,"vweb says:" + r);
                        // um, if status isn't returned ok, try to do what's possible locally
                        setIAPState("failed");
                        removePref(purchaseToken);
                        if( productType == ProductType.CONSUMABLE ) {
                            PurchasingService.notifyFulfillment(purchaseToken, FulfillmentResult.FULFILLED );
                        }
                    }
                }
            }).start();
    }
    
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {

        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();

        Log.v(TAG, "onPurchaseResponse status:" + status.name() );
        
        switch (status) {
            
        // The purchase is not sent to the server in this case; only IAPstate records it.
        case ALREADY_PURCHASED: {
            Log.e(TAG, "RequestStatus ALREADY_PURCHASED");
            setIAPState("already_entitled");
            break;
        }
        
        case SUCCESSFUL: {

            String reqId = purchaseResponse.getRequestId().toString();
            String voUsername = getPref(reqId);

            // The request-id entry is no longer needed because consultServerAsync stores the
            // username again under the receipt id.
            removePref(reqId); // remove the tran->user association

            if( voUsername.equals("xx") ) {
                voUsername = pendingTransactionUsernames.get(reqId);
            }

            // Null only when neither preferences nor the in-memory map hold the request id; the
            // purchase is then marked failed and not sent to the server.
            if( voUsername == null ) {
                Log.e(TAG,"onPurchaseResponse couldn't find voUsername for reqId:" + reqId);
                setIAPState("failed");
                break;
            }

            Receipt receipt = purchaseResponse.getReceipt();
            consultServerAsync( receipt.getReceiptId(),
                                purchaseResponse.getUserData().getUserId(),
                                voUsername, receipt.getSku(), 
                                receipt.getProductType(), true,
                                (Activity)theMainApp );
            break;
        }
        
        default: {
            // Every status other than SUCCESSFUL and ALREADY_PURCHASED ends here and marks the
            // purchase failed.
            Log.v(TAG, "RequestStatus not successful:" + status);
            setIAPState("failed");
            break;
        }
        }
    }
}
