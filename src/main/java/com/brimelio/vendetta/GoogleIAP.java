/*
 * Connects an activity to Google in-app billing. onCreate builds a handler, an observer and a
 * billing service, registers the observer and asks whether billing and subscriptions are
 * supported. The observer's callbacks set the two support flags and write each purchase outcome to
 * the "IAPstate" string in the "VendettaOnline" shared preferences; buy sets that string to
 * "pending" once a request is accepted. onCreate must run before buy or the other lifecycle
 * methods, because they use the fields it assigns.
 */
package com.brimelio.vendetta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.brimelio.vendetta.GoogleIAPConsts.PurchaseState;
import com.brimelio.vendetta.GoogleIAPConsts.ResponseCode;
import com.brimelio.vendetta.GoogleIAPService.RequestPurchase;
import com.brimelio.vendetta.GoogleIAPService.RestoreTransactions;

public class GoogleIAP {
	private static final String TAG = "GoogleIAP";
	private Activity mActivity;
	/**
	 * Starts false and becomes true only when the observer reports support, so buy refuses every
	 * purchase until that callback has arrived.
	 */
	public boolean isSupported = false;
	public boolean isSubscriptionSupported = false;

	private Handler mHandler;
	private GoogleIAPService mBillingService;
	private PurchaseObserver mPurchaseObserver;

	private class PurchaseObserver extends GoogleIAPPurchaseObserver {
		public PurchaseObserver(Handler handler) {
			// The superclass receives mActivity, so the observer must be built after onCreate has
			// assigned the activity.
			super(mActivity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			Log.i(TAG, "supported: " + supported);
			isSupported = supported;
		}

		@Override
		public void onBillingSubscriptionSupported(boolean supported) {
			Log.i(TAG, "subscriptions supported: " + supported);
			isSubscriptionSupported = supported;
		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " "
					+ purchaseState + ": " + developerPayload);
			// Maps purchase states to IAPstate: PURCHASED becomes "finished", ERROR becomes
			// "failed" and SUBSCRIPTION_EXPIRED becomes "expired"; any other state leaves the
			// stored value unchanged.
			if (purchaseState == PurchaseState.PURCHASED) {
				SharedPreferences settings = mActivity.getSharedPreferences("VendettaOnline", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("IAPstate", "finished");
				editor.commit();
			} else if (purchaseState == PurchaseState.ERROR) {
				SharedPreferences settings = mActivity.getSharedPreferences("VendettaOnline", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("IAPstate", "failed");
				editor.commit();
			} else if (purchaseState == PurchaseState.SUBSCRIPTION_EXPIRED) {
				SharedPreferences settings = mActivity.getSharedPreferences("VendettaOnline", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("IAPstate", "expired");
				editor.commit();

			}
		}

		@Override
		public void onRequestPurchaseResponse(RequestPurchase request,
				ResponseCode responseCode) {
			Log.d(TAG, request.mProductId + ": " + responseCode);
			// RESULT_OK only means the request was accepted, so IAPstate stays "pending" until
			// onPurchaseStateChange reports the outcome.
			if (responseCode == ResponseCode.RESULT_OK) {
				Log.i(TAG, "purchase was successfully sent to server");
			} else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
				Log.i(TAG, "user canceled purchase");
				SharedPreferences settings = mActivity.getSharedPreferences("VendettaOnline", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("IAPstate", "cancelled");
				editor.commit();
			} else {
				// Every code other than OK or user-cancel lands here and is recorded as "failed".
				Log.i(TAG, "purchase failed");
				SharedPreferences settings = mActivity.getSharedPreferences("VendettaOnline", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("IAPstate", "failed");
				editor.commit();
			}
		}

		@Override
		public void onRestoreTransactionsResponse(RestoreTransactions request,
				ResponseCode responseCode) {
			// Only logs the result and never changes IAPstate.
			if (responseCode == ResponseCode.RESULT_OK) {
				Log.d(TAG, "completed RestoreTransactions request");
			} else {
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	public void onCreate(Activity act) {
		Log.d(TAG, "onCreate");
		// mActivity is assigned before the observer is created, because its constructor reads the
		// field. The observer is registered before the two support checks are issued.
		mActivity = act;
		mHandler = new Handler();
		mPurchaseObserver = new PurchaseObserver(mHandler);
		mBillingService = new GoogleIAPService();
		mBillingService.setContext(act);

		GoogleIAPResponseHandler.register(mPurchaseObserver);
		mBillingService.checkBillingSupported();

		mBillingService.checkBillingSubscriptionSupported();
	}

	public void buy(String username, String purchasePackage) {
		// Stays false unless both arguments are non-null, billing is supported and requestPurchase
		// returns true; in every other case the alert below is shown.
		boolean ok = false;
		Log.i(TAG, "buy(): username = " + username);
		if (username != null) {
			if (purchasePackage != null) {
				if (isSupported) {
					ok = mBillingService.requestPurchase(purchasePackage, username);

					if (ok) {
						SharedPreferences settings = mActivity.getSharedPreferences("VendettaOnline", 0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("IAPstate", "pending");
						editor.commit();
					}
				}
			}
		}

		if (!ok) {
			AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
			alertDialog.setMessage("Cannot access Google Market!");
			// The OK listener does nothing, so the button only dismisses the dialog.
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();
		}
	}

	protected void onStart() {
		Log.d(TAG, "onStart");
		// Registers the observer again on each start; onCreate has already registered it once.
		GoogleIAPResponseHandler.register(mPurchaseObserver);
	}

	/**
	 * Called when the activity is no longer visible.
	 */
	protected void onStop() {
		Log.d(TAG, "onStop");
	}

	/**
	 * Called before the activity is destroyed.
	 */
	protected void onDestroy() {
		// The observer is unregistered before the service is unbound.
		GoogleIAPResponseHandler.unregister(mPurchaseObserver);
		mBillingService.unbind();

	}
}
