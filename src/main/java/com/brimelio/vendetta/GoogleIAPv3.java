/*
 * Runs in-app purchases through IabHelper and has a game server confirm each one before treating
 * it as done. onCreate builds the helper and starts setup, which runs asynchronously. When setup
 * succeeds it sets isSupported and queries owned purchases; a worker thread sends each one to the
 * server and consumes verified one-time items. buy launches a purchase flow whose result comes
 * back through handleActivityResult into mPurchaseFinishedListener, which repeats the server check
 * with retries. Progress is recorded as the "IAPstate" string in the "VendettaOnline" shared
 * preferences, and the setup, purchase, consume and inventory callbacks stop early once onDestroy
 * has nulled mHelper.
 */
package com.brimelio.vendetta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.brimelio.vendetta.util.IabException;
import com.brimelio.vendetta.util.IabHelper;
import com.brimelio.vendetta.util.IabResult;
import com.brimelio.vendetta.util.Inventory;
import com.brimelio.vendetta.util.Purchase;

import java.util.List;
import java.util.regex.Pattern;

public class GoogleIAPv3 {
	
	private static final String TAG = "GoogleIAPv3";
	
	private Handler mHandler;
	private Activity mActivity;
	private IabHelper mBillingService;
	
    /**
     * Set only in the setup callback after setup succeeds; while it is false, buy refuses to start
     * a purchase.
     */
    public boolean isSupported 				= false;
	/**
	 * Copied from the helper at setup; buy does not read it and chooses the item type on its own.
	 */
	public boolean isSubscriptionSupported 	= false;
	String base64EncodedPublicKey			= "";
	
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;
	
    /**
     * Returns "unknown" when the key is absent from the "VendettaOnline" preferences.
     */
    private String getPref(String key)
    {
    	SharedPreferences settings = mActivity.getSharedPreferences("VendettaOnline", 0);
    	return settings.getString(key, "unknown");
    }
    
    /**
     * commit writes synchronously, so the value is stored before the call returns. This is called
     * both from the main thread and from verification worker threads.
     */
    private void setPref(String key,String state)
    {
    	SharedPreferences settings = mActivity.getSharedPreferences("VendettaOnline", 0);
    	SharedPreferences.Editor editor = settings.edit();
    	Log.v(TAG,"setPref("+key+","+state+")");
    	editor.putString(key, state);
    	editor.commit();
    }
    
    /**
     * Drops the entry keyed by an order id once the server has given a definite answer for that
     * purchase.
     */
    private void removePref(String key)
    {
    	SharedPreferences settings = mActivity.getSharedPreferences("VendettaOnline", 0);
    	SharedPreferences.Editor editor = settings.edit();
    	Log.v(TAG,"removePref("+key+")");
    	editor.remove(key);
    	editor.commit();
    }
	
    /**
     * Set in onCreate and cleared in onDestroy; callbacks test it for null so results arriving
     * after disposal are ignored.
     */
    IabHelper mHelper;
	
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchaseinfo) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchaseinfo);
            if (mHelper == null) return;

            if (!result.isFailure()) {
            	final Purchase purchase = purchaseinfo;
            	// Created on the thread that delivers this callback, so the later consumeAsync
            	// call is posted back to that thread instead of running on the worker.
            	final Handler handler = new Handler();
            	   
            	// verify the purchase with the server, retrying while it reports "error"
            	new Thread(new Runnable() { 
    				public void run() { 
              	 
                		String sku = purchase.getSku();
                		String r = null;
                		VOWeb web = new VOWeb();                	
                		Bundle b = new Bundle();
                		Log.d(TAG,"signedData = " + purchase.getOriginalJson());
                		b.putString("signedData", purchase.getOriginalJson());
                		b.putString("signature", purchase.getSignature());
                		int retry = 0;
                		// Makes up to 30 attempts while the server answers "error"; any other
                		// reply ends the loop. Each wait is 500 ms longer than the last, starting
                		// at 5000 ms. If every attempt fails, the thread sleeps 5000+5500+…+19500
                		// = 367500 ms, about six minutes, because it also sleeps after the last
                		// failure.
                		while(retry < 30) {
                			r = web.call("googleIAP", b, mActivity);
                			Log.d(TAG, "rpc call returned: "+r);
                			if (!r.equals("error"))
                				break;
                			try {
                				Thread.sleep(5000 + (retry * 500));
                			} catch(InterruptedException ex) {
                			}
                			retry = retry + 1;
                		}
                		// Only "ok" counts as verified. Both "error" after all retries and any
                		// other reply take the failure branch.
                		if (r.equals("ok")) {
                			// purchase was verified				
                            Log.d(TAG, "Purchase successful.");
                            // "inapp" items are consumed, and IAPstate becomes "finished" only
                            // later in mConsumeFinishedListener; other item types are marked
                            // finished here directly.
                            if (purchase.getItemType().equals("inapp")) {
                            	Log.d(TAG, "Purchase is consumable.");
                            	handler.post(new Runnable() {  
                            		public void run() {  
                            			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                            		}
                            	});
                        	} else {
                        		setPref("IAPstate","finished");
                        	}           
                		} else {
                			Log.d(TAG, "Purchase signature verification FAILED for sku " + sku);
                			complain("Error purchasing. Authenticity verification failed.");
                			setPref("IAPstate","failed");
                			// The order-id preference is kept if the server never got past
                			// "error", and removed after a definite rejection.
                			if (!r.equals("error"))
                				removePref(purchase.getOrderId());
                		}
                	}
    			}).start();
            } else {
                complain("Error purchasing: " + result);
                // Response -1005 is stored as "cancelled"; every other failure is stored as
                // "failed".
                if (result.getResponse() == -1005)
                {
                	setPref("IAPstate","cancelled");
                }
                else
                {
                	setPref("IAPstate","failed");
                }
                return;
            }
        }
    };
    
    /**
     * Sets IAPstate to "finished" whether or not consumption succeeded; a failure only goes to
     * complain.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {            
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (mHelper == null) return;
            if (result.isSuccess()) {
            	Log.d(TAG, "Consumption successful. Provisioning.");
            } else {
                complain("Error while consuming: " + result);
            }        
        	setPref("IAPstate","finished");
            Log.d(TAG, "End consumption flow.");
        }
    };
    
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
    	public void onConsumeMultiFinished(List<Purchase> purchase, List<IabResult> result) {
    		
        }
    };
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Handles the inventory query started after setup and re-verifies purchases that are
        // already owned.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (mHelper == null) return;
            
            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            // Declared final so the worker thread below can read it.
            final List<Purchase> purchases = inventory.getAllPurchases();
            if (!purchases.isEmpty()) {
            	// verify each purchase
            	new Thread(new Runnable() { 
            		public void run() { 
                    // Each purchase gets a single server call with no retries, unlike the purchase
                    // flow.
                    for(Purchase purchase : purchases) {              	 
                    	VOWeb web = new VOWeb();                	
                    	Bundle b = new Bundle();
                		Log.d(TAG,"signedData = " + purchase.getOriginalJson());
                		b.putString("signedData", purchase.getOriginalJson());
                		b.putString("signature", purchase.getSignature());
                		String r = web.call("googleIAP", b, mActivity);
                		Log.d(TAG, "rpc call returned: "+r);
                		// Clears the order-id preference on any definite server answer, whether ok
                		// or not.
                		if (!r.equals("error"))
                			removePref(purchase.getOrderId());
                		if (r.equals("ok")) {
                			// purchase was verified
                            Log.d(TAG, "Purchase verification successful.");
                            if (purchase.getItemType().equals("inapp")) {
                            	Log.d(TAG, "Purchase is consumable.");
                                // Uses the blocking consume, which runs here on the worker thread.
                                // An IabException is caught with no action, and the loop moves on
                                // to the next purchase.
                                try {
									mHelper.consume(purchase);
								} catch (IabException e) {
	
								}
                        	}
                		}
                	}
                    }
            	}).start();
            }        
            // Logged right after the worker thread starts, so verification may still be running.
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };
	
    /**
     * Must be forwarded from the host Activity's onActivityResult so the helper can complete a
     * flow started with RC_REQUEST. Returns false once the helper has been disposed.
     */
    public boolean handleActivityResult(int requestCode,int resultCode, Intent data)
    {
        Log.v(TAG, "handleActivityResult");
        
        // Pass on the activity result to the helper for handling
        if (mHelper == null) return false;
        
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
	protected void onStart() { }
	protected void onStop() { }
	    
	/**
	 * Disposes the helper and nulls it, which makes callbacks still pending return early.
	 */
	protected void onDestroy() 
	{	
      Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
	}

	void complain(String message) {
        Log.e(TAG, "**** Google IAP Error: " + message);
    }
	
	 /**
	  * Must run before buy, since it stores the Activity used for preferences and dialogs and
	  * creates mHelper.
	  */
	 public void onCreate(Activity act)
	 {       
		 mActivity = act;

	        // Create the helper, passing it our context and the public key to verify signatures with
	        Log.d(TAG, "Creating IAB helper.");
	        mHelper = new IabHelper(act, base64EncodedPublicKey);

	        // enable debug logging
	        mHelper.enableDebugLogging(true);
    	    
	        // Start setup. This is asynchronous and the specified listener
	        // will be called once setup completes.
	        Log.d(TAG, "Starting setup.");
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            public void onIabSetupFinished(IabResult result) {
	                Log.d(TAG, "Setup finished.");     
	                // On failure isSupported stays false, so later buy calls show the error dialog
	                // instead of launching a flow.
	                if (!result.isSuccess()) {
	                    complain("Problem setting up in-app billing: " + result);
	                    return;
	                }
	                
	                // Have we been disposed of in the meantime? If so, quit.
	                if (mHelper == null) return;

	                // IAB is fully set up. Now, let's get an inventory of stuff we own.
	                
	                if (mHelper != null) {
	                	isSubscriptionSupported = mHelper.subscriptionsSupported();
	                    isSupported = true;
	                    
	                    Log.d(TAG, "Setup successful. Querying inventory.");
	                    mHelper.queryInventoryAsync(mGotInventoryListener);
	                }
	            }
	        });
	 }
	
	/**
	 * Chooses between a subscription flow and a one-time flow and records IAPstate "pending"
	 * before launching. The outcome arrives later through handleActivityResult and
	 * mPurchaseFinishedListener.
	 */
	public void buy(String username,String purchasePackage) {    
		 
		boolean subscription = false;
		Log.d(TAG, "buy(): username = " + username + ", package = " + purchasePackage);
        
        // check supported and initialised before proceeding!
        if(!isSupported || username == null || purchasePackage == null)
        {
        	// display message and return
        	AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create(); 
        	alertDialog.setMessage("Cannot access Google Market!");
        	alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) { 
        	    } });
        	alertDialog.show();
        	// Writes "failed" straight to IAPstate so the refusal is recorded at once.
        	SharedPreferences settings = mActivity.getSharedPreferences("VendettaOnline", 0);
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putString("IAPstate", "failed");
        	editor.commit();
        	return;
        }

        // Check if subscription.        
        if (!Pattern.matches("^"+purchasePackage+";[0-9]+;.+", username))
            subscription = true;
        
        // With the test before it, this uses a subscription flow only when username does not match
        // "<package>;<digits>;<anything>" and the package ends in "_subs". For package
        // "gold_subs", username "alice" gives a subscription, while "gold_subs;12;x" gives a
        // one-time purchase.
        if (subscription && !Pattern.matches(".*_subs", purchasePackage))
        	subscription = false;
        
        SharedPreferences settings = mActivity.getSharedPreferences("VendettaOnline", 0);
        SharedPreferences.Editor editor = settings.edit();
        // Written before launching, so IAPstate stays "pending" until a listener replaces it.
        editor.putString("IAPstate", "pending");
        editor.commit();
        
        if (subscription) {
            // Both branches pass username as the final argument of launchPurchaseFlow; this branch
            // names ITEM_TYPE_SUBS explicitly.
            mHelper.launchPurchaseFlow(mActivity, purchasePackage, IabHelper.ITEM_TYPE_SUBS, 
                    RC_REQUEST, mPurchaseFinishedListener, username);
        } else {
            mHelper.launchPurchaseFlow(mActivity, purchasePackage, 
            		RC_REQUEST, mPurchaseFinishedListener, username);
        }
	}	 	
}
