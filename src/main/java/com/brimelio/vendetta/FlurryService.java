/*
 * Runs Flurry analytics inside a bound Android service. Clients bind, receive mMessenger's binder
 * from onBind and send Messages whose what field is one of the MSG_ codes, with the event name, a
 * nested "params" bundle or the user id in the message data. IncomingHandler turns each message
 * into a FlurryAgent call. MSG_START_FLURRY builds the agent and opens the session that
 * MSG_END_FLURRY closes.
 */
package com.brimelio.vendetta;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;

public class FlurryService extends Service implements FlurryAgentListener  {
	
	/**
	 * Message codes shared with the clients that send them; senders must use the same numbers.
	 */
	static final int MSG_START_FLURRY = 1;
	static final int MSG_END_FLURRY = 2;
	static final int MSG_LOG_EVENT = 3;
	static final int MSG_LOG_TIMED_EVENT = 4;
	static final int MSG_LOG_EVENT_WITH_PARAMS = 5;
	static final int MSG_LOG_TIMED_EVENT_WITH_PARAMS = 6;
	static final int MSG_END_TIMED_EVENT = 7;
	static final int MSG_END_TIMED_EVENT_WITH_PARAMS = 8;
	static final int MSG_SET_USERID = 9;
	static final int MSG_LOG_PAYMENT = 10;

	/**
	 * Controls only this class's own Log.i output, not Flurry's logging.
	 */
	private static final Boolean doLogging = true;
	
    private static final String TAG = "FlurryService";

	class IncomingHandler extends Handler {
		private FlurryService owner;
		/**
		 * Guards onEndSession so that an end message with no session open does nothing.
		 */
		private boolean isStarted = false;
		IncomingHandler(FlurryService _owner) {
			owner = _owner;
			isStarted = false;
		}
		@Override
		public void handleMessage(Message msg) {
			if (doLogging) Log.i(TAG, "Received msg " + msg.what);
			switch (msg.what) {
			case MSG_START_FLURRY: {
				try {
		            // If the version lookup fails, the exception is ignored and the agent is built
		            // without a version name.
		            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		            String version = pInfo.versionName;
		            FlurryAgent.setVersionName(version);
		      	} catch (Exception e) {
		    	}
		      	// The service acts as both context and listener, so onSessionStarted below
		      	// receives the session callback.
		      	new FlurryAgent.Builder()
		        .withListener(owner)
		        .withLogEnabled(false)
		        .withCaptureUncaughtExceptions(false)
		        .build(owner, "YOUR_FLURRY_API_KEY");
				FlurryAgent.setLogEvents(true);
				FlurryAgent.onStartSession(owner);
				isStarted = true;
				break;
			}
			case MSG_END_FLURRY: {
				if (isStarted) {
					FlurryAgent.onEndSession(owner);
				}
				isStarted = false;
				break;
			}
			case MSG_LOG_EVENT: {
				Bundle data = msg.getData();
				FlurryAgent.logEvent(data.getString("event"));
				break;
			}
			case MSG_LOG_TIMED_EVENT: {
				Bundle data = msg.getData();
				FlurryAgent.logEvent(data.getString("event"),true);
				break;
			}
			case MSG_LOG_EVENT_WITH_PARAMS: {
				Bundle bundle = msg.getData();
				Bundle _params = bundle.getBundle("params");
				// Values are read with getString, so only String entries in the params bundle
				// arrive with a value.
				HashMap<String,String> params = new HashMap<String, String>();
				for (String key : _params.keySet()) {
					String value = _params.getString(key);
					params.put(key, value);
				}
				FlurryAgent.logEvent(bundle.getString("event"),params);
				break;
			}
			case MSG_LOG_TIMED_EVENT_WITH_PARAMS: {
				Bundle bundle = msg.getData();
				Bundle _params = bundle.getBundle("params");
				HashMap<String,String> params = new HashMap<String, String>();
				for (String key : _params.keySet()) {
					String value = _params.getString(key);
					params.put(key, value);
				}
				FlurryAgent.logEvent(bundle.getString("event"),params,true);
				break;
			}
			case MSG_END_TIMED_EVENT_WITH_PARAMS: {
				Bundle bundle = msg.getData();
				Bundle _params = bundle.getBundle("params");
				HashMap<String,String> params = new HashMap<String, String>();
				for (String key : _params.keySet()) {
					String value = _params.getString(key);
					params.put(key, value);
				}
				FlurryAgent.endTimedEvent(bundle.getString("event"),params);
				break;
			}
			case MSG_END_TIMED_EVENT: {
				Bundle bundle = msg.getData();
				FlurryAgent.endTimedEvent(bundle.getString("event"));
				break;
			}
			case MSG_SET_USERID: {
				Bundle bundle = msg.getData();
				FlurryAgent.setUserId(bundle.getString("userid"));
				break;
			}
			case MSG_LOG_PAYMENT: {
				// Takes the result code from arg1 and the Intent from obj; a null Intent is
				// ignored, and the payment is logged with an empty parameter map.
				int resultCode = msg.arg1;
				Intent data = (Intent) msg.obj;
				
				if (data != null) {
					if (doLogging) Log.i(TAG, "Received intent "+data.toString());
					if (doLogging && data.getExtras() != null) 
						Log.i(TAG, "Received intent extras "+data.getExtras().toString());
					HashMap<String, String> params = new HashMap<String,String>(); 
					FlurryAgent.logPayment(resultCode, data, params);
				}	
				break;
			}
			default: {
				// Codes outside the list are passed to Handler's default handling.
				super.handleMessage(msg);
			}
    	}
	}
	}

	@Override
	public void onSessionStarted() {
		if (doLogging) Log.i(TAG, "onSessionStarted");
	}

	@Override
	public void onCreate() {
		if (doLogging) Log.i(TAG, "onCreate");
	}

	@Override
	public void onDestroy() {
		if (doLogging) Log.i(TAG, "onDestroy");
	}

	// clients talk to the service through this messenger
	final Messenger mMessenger = new Messenger(new IncomingHandler(this));
	/**
	 * Every bind returns the same messenger, so all clients share one handler and its isStarted
	 * flag.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
}
