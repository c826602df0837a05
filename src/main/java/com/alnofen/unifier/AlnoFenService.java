/*
 * Bridges an Android game to a remote controller service over AIDL and turns the service's
 * callbacks into calls on four abstract hooks that a subclass implements. BindService starts the
 * binding. When the connection arrives, the callback object is registered, autoconnect is
 * requested and the current bindings are queried; the answers come back as status events that fill
 * a map from controller ID to player. Controller events then pass through an optional code remap,
 * are split by code range into button or analog handling, and reach the subclass only for
 * controllers present in that map. UnbindService undoes the registration and the binding.
 */
package com.alnofen.unifier;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.alnofen.gcs.api.ControllerEvent;
import com.alnofen.gcs.api.ControllerEvent.AnalogDataType;
import com.alnofen.gcs.api.ControllerEvent.CommonCodes;
import com.alnofen.gcs.api.ControllerInfo;
import com.alnofen.gcs.api.IGTController;
import com.alnofen.gcs.api.IGTControllerCallback;
import com.alnofen.gcs.api.ServiceStatusEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AlnoFenService {

	//Service Bindings
	boolean mIsBound = false;
	/**
	 * Set only by the ServiceConnection callbacks; unlike mIsBound it turns false when the service
	 * process goes away while the binding itself stays.
	 */
	boolean m_serviceIsConnected = false;
	/**
	 * Client proxy for the remote service, null until onServiceConnected and again after
	 * onServiceDisconnected; every call made on it below is guarded by a null check.
	 */
	IGTController mService = null;
	
	//Player Bindings
	public Map<String, ControllerPlayer> m_boundPlayerControllers = new HashMap<String, ControllerPlayer>();
	
	/**
	 * Maps an incoming common code to the code reported instead, for example
	 * LEFT_ANALOG_AS_DPAD_UP to DPAD_UP; while the map is empty every event passes unchanged.
	 */
	private Map<ControllerEvent.CommonCodes, CommonCodes> simpleCodeRemap = null;
	//Constructor
	public AlnoFenService()
	{
		// The service's callbacks read it on binder threads while the game changes it.
		simpleCodeRemap = new ConcurrentHashMap<CommonCodes, CommonCodes>();
	}
	///////////////////////////////////////////////////////////////////////////
	// Service Message Handler
	///////////////////////////////////////////////////////////////////////////
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. We are communicating with our
			// service through an IDL interface, so get a client-side
			// representation of that from the raw service object.
			mService = IGTController.Stub.asInterface(service);

			try {
				// Registering before the autoconnect request and the binding query matters,
				// because their results are delivered only through mCallback; if registration
				// throws, the connection is still marked as up.
				mService.registerCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			m_serviceIsConnected = true;
			ServiceStatus(true);
			Log.d("AlnoFenService", "Connected to service successfully");
			
			// Both calls pass their mIsBound guard here because bindService has already returned
			// true and set the flag before this callback runs.
			doStartAutoconnect();
			queryCurrentBindings();
			
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			mService = null;
			// mIsBound and the player map are left as they are, so the binding is kept and a later
			// BindService call will not bind a second time.
			m_serviceIsConnected = false;
			ServiceStatus(false);
			Log.d("AlnoFenService", "Disconnected from Service");
		}
	};
	///////////////////////////////////////////////////////////////////////////
	// AlnoFen Service Message Handler
	///////////////////////////////////////////////////////////////////////////
	private IGTControllerCallback mCallback = new IGTControllerCallback.Stub() {

		// Acknowledgements from the service are ignored.
		public void commandAck(String arg0, String arg1) throws RemoteException {
			
		}

		// Methods of this stub run on binder threads of this process, so the abstract hooks
		// reached from them are called off the main thread.
		public void controllerEvent(ControllerEvent event)
				throws RemoteException {
			handleControllerEvent(event);
		}

		public void serviceStatusUpdateEvent(ServiceStatusEvent event)
				throws RemoteException {
			handleServiceStatusEvent(event);
			
		}

		public void controllerInfo(ControllerInfo[] controllerInfoData)
				throws RemoteException {
			handleControllerInfoMessage(controllerInfoData);
			
		}
	};
	
	///////////////////////////////////////////////////////////////////////////
	// Connect to the system Service
	///////////////////////////////////////////////////////////////////////////
	public void BindService(Activity srcActivity) {
		if(!mIsBound)
		{
			// The interface name serves as the intent action; mIsBound stores the result, so a
			// refused bind lets a later call try again.
			mIsBound = srcActivity.bindService(new Intent(IGTController.class.getName()),
					mConnection, Context.BIND_AUTO_CREATE);
		}
	}
	///////////////////////////////////////////////////////////////////////////
	// UNBind the service
	///////////////////////////////////////////////////////////////////////////
	public void UnbindService(Activity srcActivity)
	{
		if(mIsBound)
		{
			if(mService != null)
			{
				try {
					// Unregistering first stops the service from calling into mCallback once the
					// binding is gone; a failure is ignored because unbinding goes ahead either
					// way.
					mService.unregisterCallback(mCallback);
				} catch (RemoteException e) {
					
				}
			}
			srcActivity.unbindService(mConnection);
			mIsBound = false;
		}
				
	}
	///////////////////////////////////////////////////////////////////////////
	// Interface for us to implement
	///////////////////////////////////////////////////////////////////////////
	protected abstract void AnalogEvent(ControllerPlayer PlayerNumber, CommonCodes Analog,
			float X, float Y);
	protected abstract void ButtonAction(ControllerPlayer PlayerNumber, CommonCodes Button,
			boolean isDown);
	protected abstract void ControllerAction(ControllerPlayer PlayerNumber,boolean connect);
	/**
	 * Called with true after the callback is registered and before autoconnect is requested, and
	 * with false when the service disconnects.
	 */
	protected abstract void ServiceStatus(boolean isConnected);

	///////////////////////////////////////////////////////////////////////////
	// Hide the system UI where the platform supports it
	///////////////////////////////////////////////////////////////////////////
	public void hideSystemUI(Activity srcActivity) {
		// On platforms where setSystemUiVisibility does not exist the call raises
		// NoSuchMethodError, which is caught and only logged, so callers need no version check.
		try {
			srcActivity
					.getWindow()
					.getDecorView()
					.getRootView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LOW_PROFILE
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} catch (NoSuchMethodError e) {
			Log.i("AlnoFenService", "We are not ICS");
		}
	}
	///////////////////////////////////////////////////////////////////////////
	// Ask the Service to give us a callback of all the bound Players
	///////////////////////////////////////////////////////////////////////////
	public void queryCurrentBindings()
	{
		if (mIsBound && mService != null) {
			try {
				Log.d("AlnoFenService", "queryCurrentBindings start");
				// The reply arrives later as QUERY_BOUND_CONTROLLERS_VALUE status events, which
				// handleServiceStatusEvent treats exactly like a fresh connection.
				mService.queryCurrentBindings();
			} catch (RemoteException e) {
				// There is nothing special we need to do if the service has
				// crashed.
			}
		}
	}
	///////////////////////////////////////////////////////////////////////////
	// This function configures the left stick to remap analog motions in
	// DPAD motions
	///////////////////////////////////////////////////////////////////////////
	public void addLeftRemap()
	{
		//Default our left stick mappings
		if(!simpleCodeRemap.containsKey(CommonCodes.LEFT_ANALOG_AS_DPAD_DOWN))
		{
			// Checking only the DOWN key stands for all four entries, which holds because they are
			// always added and removed together.
			simpleCodeRemap.put(CommonCodes.LEFT_ANALOG_AS_DPAD_DOWN, CommonCodes.DPAD_DOWN);
			simpleCodeRemap.put(CommonCodes.LEFT_ANALOG_AS_DPAD_LEFT, CommonCodes.DPAD_LEFT);
			simpleCodeRemap.put(CommonCodes.LEFT_ANALOG_AS_DPAD_UP, CommonCodes.DPAD_UP);
			simpleCodeRemap.put(CommonCodes.LEFT_ANALOG_AS_DPAD_RIGHT, CommonCodes.DPAD_RIGHT);
		}
	}
	public void removeLeftRemap()
	{
		// Removing absent keys is harmless, so this can be called whether or not addLeftRemap ran.
		simpleCodeRemap.remove(CommonCodes.LEFT_ANALOG_AS_DPAD_DOWN);
		simpleCodeRemap.remove(CommonCodes.LEFT_ANALOG_AS_DPAD_LEFT);
		simpleCodeRemap.remove(CommonCodes.LEFT_ANALOG_AS_DPAD_UP);
		simpleCodeRemap.remove(CommonCodes.LEFT_ANALOG_AS_DPAD_RIGHT);
	}
	public void addRightRemap()
	{
		//Default our right stick mappings
		if(!simpleCodeRemap.containsKey(CommonCodes.RIGHT_ANALOG_AS_DPAD_DOWN))
		{
			// The right stick's directions become face buttons: down gives A, left X, up Y and
			// right B.
			simpleCodeRemap.put(CommonCodes.RIGHT_ANALOG_AS_DPAD_DOWN, CommonCodes.A_BUTTON);
			simpleCodeRemap.put(CommonCodes.RIGHT_ANALOG_AS_DPAD_LEFT, CommonCodes.X_BUTTON);
			simpleCodeRemap.put(CommonCodes.RIGHT_ANALOG_AS_DPAD_UP, CommonCodes.Y_BUTTON);
			simpleCodeRemap.put(CommonCodes.RIGHT_ANALOG_AS_DPAD_RIGHT, CommonCodes.B_BUTTON);
		}
	}
	public void removeRightRemap()
	{
		simpleCodeRemap.remove(CommonCodes.RIGHT_ANALOG_AS_DPAD_DOWN);
		simpleCodeRemap.remove(CommonCodes.RIGHT_ANALOG_AS_DPAD_LEFT);
		simpleCodeRemap.remove(CommonCodes.RIGHT_ANALOG_AS_DPAD_UP);
		simpleCodeRemap.remove(CommonCodes.RIGHT_ANALOG_AS_DPAD_RIGHT);
	}
	///////////////////////////////////////////////////////////////////////////
	// Ask service to start automatically connect to all available devices
	///////////////////////////////////////////////////////////////////////////
	private void doStartAutoconnect()
	{
		// Guarded like queryCurrentBindings; with no service the request is silently skipped and
		// nothing retries it later.
		if(mIsBound && mService != null)
		{
			try {
				Log.d("AlnoFenService", "Starting autoconnect");
				mService.startAutoconnect();
			} catch(RemoteException e) {
			}
		}
	}
	///////////////////////////////////////////////////////////////////////////
	// HandleService Event And Straight into Controller Binding
	///////////////////////////////////////////////////////////////////////////
	private void handleServiceStatusEvent(ServiceStatusEvent event) {
		
		if(event == null)
			return;
		// Codes other than the three handled here are only logged.
		switch(event.code())
		{
		case CONTROLLER_DISCONNECTED:
			Log.d("AlnoFenService", "controller disconnect: " + (event.encodedData() != null ? event.encodedData() : "(null)"));
			// The disconnect string is used whole as the map key, so it has to equal the part
			// before '=' that controllerConnected stored.
			controllerDisconnected(event.encodedData());
			break;
		// Both codes are handled with the same mapping string format, so a queried binding and a
		// new connection register a player the same way.
		case CONTROLLER_CONNECTED:
		case QUERY_BOUND_CONTROLLERS_VALUE:
			Log.i("AlnoFenService", "mapping received: " + (event.encodedData() != null? event.encodedData() : "(null)"));
			controllerConnected(event.encodedData());
			break;
		default:
			Log.w("AlnoFenService", "unhandled code: [" + event.toString() + "]");
			break;	
		}
		
	}
	///////////////////////////////////////////////////////////////////////////
	// Handle Controller Connect/Disconnect Message
	///////////////////////////////////////////////////////////////////////////
	private void controllerConnected(String controllerString) {
		// Parses strings of the form ID=prefix_N: "AA=port_2" splits into ID "AA" and ["port",
		// "2"], giving player 2. The string must be non-null; a second part without '_' or with a
		// non-numeric N throws, and extra '=' parts are ignored.
		if(controllerString.contains("="))
		{
			String splitString[] = controllerString.split("=");
			String bluetoothID = splitString[0];
			String portDetails[] = splitString[1].split("_");
			int playerNumber = Integer.parseInt(portDetails[1]);
			
			ControllerPlayer cPlayer = new ControllerPlayer(playerNumber);
			// A repeated ID replaces its earlier entry, and ControllerAction is called again
			// without a matching disconnect.
			m_boundPlayerControllers.put(bluetoothID, cPlayer.bindControllerToMe(bluetoothID));
			ControllerAction(cPlayer, true);
			
		}
		else
		{
			Log.e("AlnoFenService", "controllerConnected invalid controller string " + controllerString);
		}
		
	}
	private void controllerDisconnected(String deviceString) {

		// Unknown or already removed IDs return null here, so a repeated disconnect fires no hook.
		ControllerPlayer player = m_boundPlayerControllers.remove(deviceString);
		if(player != null)
		{
			ControllerAction(player, false);
		}
	}
	/*
	 * Echo out controller info messages 
	 */
	private void handleControllerInfoMessage(ControllerInfo[] controllerInfoData) 
	{
		Log.i("AlnoFenService", "message received from service...controller info data follows:");
		
		// Diagnostics only: info messages change no state and reach no hook.
		if(controllerInfoData == null)
		{
			Log.w("AlnoFenService", "ControllerInfo array is null!");
			return;
		}
		if(controllerInfoData.length == 0)
		{
			Log.w("AlnoFenService", "ControllerInfo array length is 0");
			return;
		}
		
		for(ControllerInfo x : controllerInfoData)
		{
			Log.i("AlnoFenService", "controller bt address = " + x.btAddress() +
				      " controller name = " + (x.name()==null?"(null)":x.name()) +
				      " controller cname = " + (x.sysCName()==null?"(null)":x.sysCName()) +
				      " status = " + x.state().toString());
		}
		Log.i("AlnoFenService", "(no more controller info objects in message)");
		
	}
	///////////////////////////////////////////////////////////////////////////
	// Handle Generic Controller Event
	///////////////////////////////////////////////////////////////////////////
	private void handleControllerEvent(ControllerEvent event) {
		if(event == null)
			return;
		
		// remap changes the event in place, so the code read next, and cCode() in the handlers
		// below, already carry the substituted value.
		event = remap(event);
		int mappedCode = event.code();
		
		// Analog-as-DPAD codes are routed together with buttons as digital presses; codes outside
		// every range tested here are dropped without a log.
		if((mappedCode >= CommonCodes.__DPAD_BEGIN__.v() && mappedCode <= CommonCodes.__DPAD_END__.v()) ||
			(mappedCode >= CommonCodes.__BUTTONS_BEGIN__.v() && mappedCode <= CommonCodes.__BUTTONS_END__.v()) ||
			(mappedCode >= CommonCodes.__ANALOG_DPAD_BEGIN__.v() && mappedCode <= CommonCodes.__ANALOG_DPAD_END__.v()))
		{
			controllerButtonEvent(event);
		}
		else if(mappedCode >= CommonCodes.__ANALOG_BEGIN__.v() && mappedCode <= CommonCodes.__ANALOG_END__.v())
		{
			controllerAnalogEvent(event);
		}
		
	}
	
	// Apply the active stick remappings to the event's code
	private ControllerEvent remap(ControllerEvent event) {

		// Events without a common code pass through untouched, which also keeps a null key away
		// from the ConcurrentHashMap lookup, where it would throw.
		if(event.cCode() == null)
			return event;
		
		CommonCodes mappedCode = simpleCodeRemap.get(event.cCode());
		if(mappedCode != null)
		{
			
			event.changeCommonCode(mappedCode);
		}
		
		return event;
	}
	///////////////////////////////////////////////////////////////////////////
	// Generic Analog Event
	///////////////////////////////////////////////////////////////////////////
	private void controllerAnalogEvent(ControllerEvent event) {
		
		// Events from controllers with no binding yet are logged and dropped, so input that
		// arrives before the mapping message is lost.
		ControllerPlayer controller = m_boundPlayerControllers.get(event.id());
		
		if(controller == null)
		{
			Log.i("AlnoFenService", "no player for this event: " + event.toString());
			return;
		}
		
		HashMap<AnalogDataType, Double> analogData = event.analogData();
		
		// Y stays 0 for triggers, and codes other than the four listed report 0 for both axes.
		float x_data = 0;
		float y_data = 0;
		switch(event.cCode())
		{
		case LEFT_ANALOG:
		case RIGHT_ANALOG:
			x_data = (float)analogData.get(AnalogDataType.X_DATA).doubleValue();
			y_data = (float)analogData.get(AnalogDataType.Y_DATA).doubleValue();
			break;
		// Triggers are one-axis, so only X is read; for example X_DATA 0.5 on R2 gives
		// AnalogEvent(player, R2_ANALOG, 0.5, 0).
		case L2_ANALOG:
		case R2_ANALOG:
			x_data = (float)analogData.get(AnalogDataType.X_DATA).doubleValue();
			break;
		default:
			break;
		}
		AnalogEvent(controller, event.cCode(), x_data, y_data);
		
	}
	///////////////////////////////////////////////////////////////////////////
	// Generic Button Event
	///////////////////////////////////////////////////////////////////////////
	private void controllerButtonEvent(ControllerEvent event) {
		ControllerPlayer controller = m_boundPlayerControllers.get(event.id());
		
		if(controller == null)
		{
			Log.i("AlnoFenService", "no player for this event: " + event.toString());
			return;
		}
		
		// Only press and release reach the hook; any other action is dropped here.
		if(!event.action().equals(ControllerEvent.Action.ACTION_DOWN) &&
			!event.action().equals(ControllerEvent.Action.ACTION_UP))
			return;
		
		boolean isDown = (event.action().equals(ControllerEvent.Action.ACTION_DOWN));
		
		ButtonAction(controller, event.cCode(), isDown);
		
	}

}
