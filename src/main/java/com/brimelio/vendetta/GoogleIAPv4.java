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
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Drives Play Billing purchases. Each purchase is sent to the "googleIAP" server call for
 * verification, then consumed or acknowledged. Progress is reported through the "IAPstate" pref.
 */
public class GoogleIAPv4 implements
		PurchasesUpdatedListener,
		PurchasesResponseListener,
		ConsumeResponseListener,
		AcknowledgePurchaseResponseListener
{
	private static final String TAG = "GoogleIAPv4";
	// Does the Google Play Service support in-app billing?
	public boolean isSupported = false;
	public boolean isSubscriptionSupported = false;

	// The Google Play billing client
	private BillingClient billingClient = null;
	String purchasingSku;

	// The type of query last issued
	String querySku;

	/**
	 * While this is false, every Log call is skipped. Those calls would otherwise print purchase
	 * JSON and payloads.
	 */
	private static final Boolean doLogging = false;

	private Activity mActivity = null;

	private String getPref( String key ) {
		SharedPreferences prefs;
		prefs = mActivity.getSharedPreferences( "VendettaOnline", Context.MODE_PRIVATE );
		// Returns "unknown" when the key is absent.
		return prefs.getString( key, "unknown" );
	}
	private void setPref( String key, String val ) {
		SharedPreferences.Editor ed = mActivity.getSharedPreferences( "VendettaOnline", Context.MODE_PRIVATE ).edit();
		if (doLogging) {
			Log.v(TAG, "setPref(" + key + "," + val + ")");
		}
		ed.putString( key, val );
		// commit() writes synchronously. These prefs are also written from the verification
		// threads.
		ed.commit();
	}

	private void removePref( String key ) {
		SharedPreferences.Editor ed = mActivity.getSharedPreferences( "VendettaOnline", Context.MODE_PRIVATE ).edit();
		if (doLogging) {
			Log.v(TAG, "removePref(" + key + ")");
		}
		ed.remove( key );
		ed.commit();
	}

	/**
	 * Called when a purchase flow has finished.
	 * @param result what is the result code
	 * @param info purchasing data
	 */
	public void onIabPurchaseFinished(BillingResult result, final Purchase info) {
		if (doLogging) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + info);
		}

		int resultCode = result.getResponseCode();

		// if we were disposed of in the meantime, quit.
		if ( billingClient == null ) return;

		if ( resultCode == BillingClient.BillingResponseCode.OK ) {
			Handler handler = new Handler();
			// Verification runs on its own thread because the retry loop can block for minutes.
			// The consume or acknowledge step is started from this thread too.
			Thread rpc = new Thread( new Runnable() {

				@Override
				public void run() {
					// we need to verify the purchase
					VOWeb vow = new VOWeb();
					Bundle data = new Bundle();

					if (doLogging) {
						Log.d(TAG, "signedData = " + info.getOriginalJson());
					}
					data.putString( "signedData", info.getOriginalJson() );
					data.putString( "signature", info.getSignature() );
					String result = null;
					// Up to 30 attempts, retrying only while the server call answers "error". Each
					// failure sleeps 5000 + i*500 ms, so 5 s after the first and 19.5 s after the
					// thirtieth. A full run of failures waits about 367.5 s in total.
					for ( int i = 0; i < 30; i++ ) {
						result = vow.call( "googleIAP", data, mActivity );
						if (doLogging) {
							Log.d(TAG, "rpc call returned: " + result);
						}
						if ( !result.equals("error") ) break;
						try {
							// Error? wait and try again
							Thread.sleep( 5000 + (i * 500));
						} catch ( InterruptedException ex ) {
						}
					}
					if ( result.equals( "ok" ) ) {
						String sku = info.getSkus().get(0);
						if (doLogging) {
							Log.d(TAG, "Purchase successful.");
							Log.v(TAG, "sku = " + sku);
						}
						String payload = new String(Base64.decode(info.getAccountIdentifiers().getObfuscatedProfileId(), Base64.DEFAULT));
						if (doLogging) {
							Log.v(TAG, "payload = " + payload);
						}
						// A payload of the form "^" + SKU + ";[0-9]+;.+" marks a consumable item.
						// Only a subscription (SKU ending with "_subs") whose payload isn't
						// of that form is acknowledged instead of consumed.
						boolean consumable = Pattern.matches("^" + sku + ";[0-9]+;.+", payload);
						// This must classify purchases the same way buy() does. Otherwise a
						// subscription queried as SUBS would be consumed, or an in-app item would
						// be acknowledged.
						if (!consumable && Pattern.matches(".*_subs", sku)) {
							if (doLogging) {
								Log.d(TAG, "Purchase needs to be acknowledged.");
							}
							acknowledgePurchase(info.getPurchaseToken());
						} else {
							if (doLogging) {
								Log.d(TAG, "Purchase is consumable.");
							}
							// Consume the purchase, setting the pref for in game feedback
							consumePurchase(info.getPurchaseToken());
						}
					} else {
						String sku = info.getSkus().get(0);
					    if (doLogging) {
					        Log.d(TAG, "Purchase signature verification FAILED for sku " + sku + ", response: " + result);
					    }
					    complain("Error purchasing. Authenticity verification failed.");
					    setPref( "IAPstate", "failed" );
						// Unless the server couldn't be reached, drop the pending purchase data.
						if ( !result.equals("error") ) removePref( info.getOrderId() );
                    }
			    }
			} );
			rpc.start();
		}
		else if ( resultCode == BillingClient.BillingResponseCode.USER_CANCELED ) {
			complain("Error purchasing: " + result.getDebugMessage());
			setPref( "IAPstate", "cancelled" );
		}
		else {
			complain("Error purchasing: " + result.getDebugMessage());
			setPref( "IAPstate", "failed" );
		}
	}

	@Override
	public void onConsumeResponse(BillingResult result, String purchaseToken) {
		if (doLogging) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchaseToken + ", result: " + result.getDebugMessage());
		}

		// if we were disposed of in the meantime, quit.
		if ( billingClient == null ) return;

		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			if (doLogging) {
				Log.d(TAG, "Consumption successful. Provisioning.");
			}
		}
		else {
			complain("Error while consuming: " + result.getDebugMessage());
		}
		// IAPstate becomes "finished" even when consuming failed. Only complain() distinguishes
		// the two cases.
		setPref( "IAPstate", "finished" );

		if (doLogging) {
			Log.d(TAG, "End consumption flow.");
		}
	}

	void consumePurchase(String purchaseToken) {
		ConsumeParams consumeParams =
				ConsumeParams.newBuilder()
						.setPurchaseToken(purchaseToken)
						.build();

		billingClient.consumeAsync(consumeParams, this);
	}

	@Override
	public void onAcknowledgePurchaseResponse(BillingResult result) {
		if (doLogging) {
			Log.d(TAG, "Acknowledge finished. result: " + result.getDebugMessage());
		}
		// The acknowledge result code is not checked; IAPstate is "finished" either way.
		setPref( "IAPstate", "finished" );
	}

	void acknowledgePurchase(String purchaseToken) {
		AcknowledgePurchaseParams acknowledgePurchaseParams =
				AcknowledgePurchaseParams.newBuilder()
						.setPurchaseToken(purchaseToken)
						.build();
		billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
	}



	/**
	 * Callback for when an inventory query (or purchase inventory) is finished.
	 * @param result what is the resultant code
	 * @param purchases the purchases found
	 */
	public void onQueryInventoryFinished(BillingResult result, final List<Purchase> purchases) {
		if (doLogging) {
			Log.d(TAG, "Query inventory finished.");
		}

		// Have we been disposed of in the meantime? If so, quit
		if (billingClient == null) return;


		int resultCode = result.getResponseCode();

		// Is the query successful?
		if ( resultCode != BillingClient.BillingResponseCode.OK ) {
			complain("Failed to query inventory: " + result.getDebugMessage());
			return;
		}

		if (doLogging) {
			Log.d(TAG, "Query inventory was successful.");
		}

		// An empty list starts no thread, so querySku is left unchanged.
		if ( !purchases.isEmpty() ) {
			// The query type is read now: the chain moves querySku on to "subs" before this
			// thread's verification answers.
			final String queried = querySku;

			Thread rpc = new Thread( new Runnable() {
				@Override
				public void run() {
					// we need to verify all the purchases
					for ( Purchase info : purchases ) {
						VOWeb vow = new VOWeb();
						Bundle data = new Bundle();

						if (doLogging) {
							Log.d(TAG, "signedData = " + info.getOriginalJson());
						}
						data.putString( "signedData", info.getOriginalJson() );
						data.putString( "signature", info.getSignature() );

						String result = vow.call( "googleIAP", data, mActivity );
						if (doLogging) {
							Log.d(TAG, "rpc call returned: " + result);
						}

						// Any server answer other than "error", including a rejection, clears the
						// stored pending data for this order.
						if ( !result.equals("error") ) {
							// The server answered, so the pending purchase data is no longer needed
							removePref( info.getOrderId() ); // remove the pending purchase data
						}

						if ( result.equals( "ok" ) ) {
							// The server verified the purchase; consume it
							// if it came from the in-app (not subscription) query
							if (doLogging) {
								Log.d(TAG, "Purchase verification successful.");
							}
							// Only purchases from the in-app query are consumed. Verified
							// subscriptions found by the subs query are left as they are.
							if ( queried.equals( "inapp" ) ) {
								if (doLogging) {
									Log.d(TAG, "Purchase is consumable.");
								}
								try {
									// Exceptions are swallowed so that one failed consume does not
									// stop verification of the remaining purchases.
									consumePurchase(info.getPurchaseToken());
								} catch (Exception ex) {
								}
							}
							querySku = null;
						}
					}
				}
			} );
			rpc.start();
		}

		if (doLogging) {
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	}

	void complain(String message) {
		if (doLogging) {
			Log.e(TAG, "**** Google IAP Error: " + message);
		}
	}

	@Override
	public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
		onQueryInventoryFinished(result, purchases);
		// Purchases are queried as a chain: in-app first, then subscriptions. Switching querySku
		// to "subs" stops the chain after the second response.
		if ( querySku != null && querySku.equals( "inapp" ) ) {
			if (doLogging) {
				Log.d(TAG, "queryPurchases: SUBS");
			}
			querySku = "subs";
			billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, this);
		}
	}

	void queryPurchases() {
		if (!billingClient.isReady()) {
			if (doLogging) {
				Log.e(TAG, "queryPurchases: BillingClient is not ready");
			}
		}
		if (doLogging) {
			Log.d(TAG, "queryPurchases: INAPP");
		}
		// querySku is set before the asynchronous call so the response handlers know which
		// purchase type came back.
		querySku = "inapp";
		billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
	}

	/**
	 * Initialize the Google Play Billing client.
	 * This is called when running in a Google Play activity
	 * in order to start the billing handshake.
	 * @param activity the starting activity
	 */
	public void onCreate( Activity activity ) {
		mActivity = activity;

		if (doLogging) {
			Log.d(TAG, "Starting startConnection.");
		}

		// The Billing library requires enablePendingPurchases before build() succeeds.
		billingClient = BillingClient.newBuilder(mActivity)
			.setListener(this)
			.enablePendingPurchases()
			.build();

		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (doLogging) {
					Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());
				}
				if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
					if (doLogging) {
						Log.d(TAG, "Setup finished.");
					}

					// Have we been disposed of in the meantime? If so, quit.
					if ( billingClient == null ) return;

					// Both flags are set only on successful setup. buy() refuses to start while
					// isSupported is false.
					isSubscriptionSupported = true;
					isSupported = true;

					// Once connected, purchases owned but not yet verified are processed.
					queryPurchases();

				} else {
					if (doLogging) {
						Log.d(TAG, "Setup failed. result: " + billingResult);
					}
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				if (doLogging) {
					Log.d(TAG, "onBillingServiceDisconnected.");
				}
			}
		});
	}

	public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList, final String dataPayload, final boolean inVRMode) {
		if ( doLogging ) {
			Log.i(TAG, "onSkuDetailsResponse: " + "billingResult: " + billingResult + ", skuDetailsList: " + skuDetailsList);
		}
		if (billingResult == null) {
			if (doLogging) {
				Log.e(TAG, "onSkuDetailsResponse: null BillingResult");
			}
			return;
		}
		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		switch (responseCode) {
			case BillingClient.BillingResponseCode.OK:
				// buy() queries a single sku, so the first entry is the requested item.
				final SkuDetails skuDetails = skuDetailsList.get(0);
				// We have a SkuDetails object, use it to start the purchase flow
				try {
					// The same Base64 text of dataPayload is stored as both account and profile
					// id. Only the profile id is decoded back in onIabPurchaseFinished.
					BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
							.setSkuDetails(skuDetails)
							.setObfuscatedAccountId(Base64.encodeToString(dataPayload.getBytes("UTF-8"), Base64.DEFAULT))
							.setObfuscatedProfileId(Base64.encodeToString(dataPayload.getBytes("UTF-8"), Base64.DEFAULT))
							.build();

					billingClient.launchBillingFlow(mActivity, billingFlowParams);
				} catch ( Exception e ) {
					if ( doLogging ) {
						Log.e( TAG, "launchBillingFlow caught exception " + e );
					}
				}
				// Returning here skips the "failed" write below. Only the non-OK response codes
				// fall through to it.
				return;
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
			case BillingClient.BillingResponseCode.ERROR:
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
				if (doLogging) {
					Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " "  + debugMessage);
				}
				break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				if (doLogging) {
					Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " "  + debugMessage);
				}
				break;
			// These response codes are not expected.
			default:
				if (doLogging) {
					Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " "  + debugMessage);
				}
				break;
		}
		{
			// failed.. clear to retry
			SharedPreferences.Editor ed = mActivity.getSharedPreferences( "VendettaOnline", Context.MODE_PRIVATE ).edit();
			ed.putString( "IAPstate", "failed" );
			ed.commit();
		}
	}

	/**
	 * This method will launch the google play purchase mechanism
	 * @param dataPayload the users's username or a UUID for this purchase
	 * @param sku the item to buy
	 * @param inVRMode passed on to onSkuDetailsResponse
	 */
	public void buy( final String dataPayload, final String sku, final boolean inVRMode ) {
		if (doLogging) {
			Log.d(TAG, "buy(): username = " + dataPayload + ", package = " + sku);
		}

		// When billing is not available, the user is shown a dialog and IAPstate is set to
		// "failed" so the purchase can be retried.
		if ( dataPayload == null || sku == null || !isSupported ) {
			final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
			//noinspection deprecation
			alertDialog.setMessage( "Cannot access Google Play Store!" );
			// FIXME: resources!
			//noinspection deprecation
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();
			// failed.. clear to retry
			SharedPreferences.Editor ed = mActivity.getSharedPreferences( "VendettaOnline", Context.MODE_PRIVATE ).edit();
			ed.putString( "IAPstate", "failed" );
			ed.commit();
			return;
		}

		// A sku ending in _subs whose payload is not in the format
		// "^" + sku + ";[0-9]+;.+" - is a subscription
		boolean uses_subscription = !Pattern.matches( "^" + sku + ";[0-9]+;.+", dataPayload );
		if ( uses_subscription ) {
			if ( !Pattern.matches( ".*_subs", sku )) uses_subscription = false;
		}

		// Record that we're waiting on the purchase request.
		SharedPreferences.Editor ed = mActivity.getSharedPreferences( "VendettaOnline", Context.MODE_PRIVATE ).edit();
		// IAPstate is set to "pending" before the asynchronous query. Later callbacks replace it
		// with "failed", "cancelled" or "finished".
		ed.putString( "IAPstate", "pending" );
		ed.commit();

		// queries sku details
		List<String> skuList = new ArrayList<String>();
		skuList.add(sku);
		SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
				GoogleIAPv4.this.onSkuDetailsResponse(result, skuDetailsList, dataPayload, inVRMode);
			}
		};

		SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
		if ( uses_subscription ) {
			builder.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
		} else {
			builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		}

		billingClient.querySkuDetailsAsync(builder.build(), listener);
	}


	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

		// Always returns false, because purchase results arrive through onPurchasesUpdated.
		return false;
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			if (doLogging) {
				Log.v(TAG, "handle onPurchasesUpdated responseCode " + billingResult + " with " + purchases + " purchase(s)");
			}
			int responseCode = billingResult.getResponseCode();
			// Codes not listed here leave IAPstate as it was.
			switch (responseCode) {
				case BillingClient.BillingResponseCode.OK:
					// Only the first purchase in the list is passed on.
					if (purchases != null) {
						// Fire off its own asynchronous message, requesting to consume the purchase.
						onIabPurchaseFinished(billingResult, purchases.get(0));
					} else {
						if (doLogging) {
							Log.e(TAG, "onPurchasesUpdated: null purchases list!");
						}
					}
					break;
				case BillingClient.BillingResponseCode.USER_CANCELED:
					// A null purchase is fine here, because onIabPurchaseFinished reads it only
					// when the code is OK.
					onIabPurchaseFinished(billingResult, null);
					break;
				case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
					// ITEM_ALREADY_OWNED reaches the final branch of onIabPurchaseFinished, which
					// sets IAPstate to "failed".
					onIabPurchaseFinished(billingResult, null);
					break;
				case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
					if (doLogging) {
						Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
								"does not recognize the configuration. If you are just getting started, " +
								"make sure you have configured the application correctly in the " +
								"Google Play Console. The SKU product ID must match and the APK you " +
								"are using must be signed with release keys."
						);
					}
					onIabPurchaseFinished(billingResult, null);
					break;
			}
		}

	protected void onStart() {
	}

	protected void onStop() {
	}

	/**
	 * Querying again on resume picks up purchases completed while the activity was in the
	 * background.
	 */
	protected void onResume() {
		// Query inventory to see what is owned
		queryPurchases();
	}

	/**
	 * Cleanup when this activity is destroyed.
	 */
	protected void onDestroy() {
		// The connection is ended only while the client is ready.
		if (billingClient.isReady()) {
			billingClient.endConnection();
		}
	}

	public void onConsumeMultiFinished(List<Purchase> purchases, List<BillingResult> results) {

	}
}
