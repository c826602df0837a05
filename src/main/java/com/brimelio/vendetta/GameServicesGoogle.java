package com.brimelio.vendetta;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

/**
 * Wraps a GoogleApiClient for Play Games achievements; every call before init leaves the client
 * null and is skipped or reports not signed in.
 */
public class GameServicesGoogle
	implements GoogleApiClient.ConnectionCallbacks,
						 GoogleApiClient.OnConnectionFailedListener
{
	protected static final String TAG = "VO_GameServicesGoogle";

	public boolean enabled = false;

	public boolean inVRMode = false; // no sign-in resolution dialogue is started while in VR

	public boolean shouldUse()
	{
		return true;
	}

	private GoogleApiClient mGoogleApiClient;

	protected Activity mActivity;

	private final int RC_SIGN_IN = 9001;
	/**
	 * Whether a connection failure resolution is already in progress.
	 * This prevents the system from stacking multiple dialogs, one for each call to
	 * onConnectionFailed().
	 * Static, so the in-progress flag and the attempt count are shared by all instances and
	 * survive a recreated object.
	 */
	private static boolean mResolvingConnectionFailure = false;
	/**
	 * Never reset, so after two resolution attempts no further sign-in dialog is shown for the
	 * life of the process.
	 */
	private static int mResolutionAttemptCount = 0;


	protected boolean signing_in = false;
	private String playerId = "";


  protected ConnectionResult mConnectionResult;



  protected boolean isSignedIn()
	{
    boolean signedIn = false;
    if (mGoogleApiClient !=null)
		{
      signedIn = mGoogleApiClient.isConnected();
    }
    Log.v(TAG, "isSignedIn: "+mGoogleApiClient+": " + signedIn);
    return signedIn;

	}

  protected void beginUserInitiatedSignIn()
	{
    // Start the sign-in flow:
    if (!signing_in && mGoogleApiClient != null)
		{
      signing_in = true;
    Log.v(TAG, "beginUserInitiatedSignIn");
      mGoogleApiClient.connect();
	  }
  }

	protected boolean hasSignInError()
	{
		Log.v(TAG, "hasSignInError");
    return mConnectionResult != null;
  }

	protected String getSignInError()
	{
    Log.v(TAG, "getSignInError");

		return mConnectionResult == null ? "no error" : mConnectionResult.toString();
  }

	/**
	 * Request codes passed to startActivityForResult must differ from the other codes used by the
	 * same Activity.
	 */
	final int RC_RESOLVE               = 5000;  // arbitrary but must be unique within the   Activity
	final int RC_UNUSED                = 5001;

	public void give(String achievementId)
	{
		if(isSignedIn())
		{
			Log.v(TAG, "give:" + achievementId);
			// Unlocking only happens when connected; otherwise a sign-in starts and this
			// achievement is not queued for later.
			Games.Achievements.unlock(mGoogleApiClient, achievementId);
		}
		else
		{
			beginUserInitiatedSignIn();
		}
	}

	public void openOverlay()
	{
		if(isSignedIn())
		{
			mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), RC_UNUSED);
		}
		else
		{
			beginUserInitiatedSignIn();
			Log.e(TAG, "openOverlay not signed in!");
		}
	}

	public boolean isInstalled(Activity activity)
	{
		int rv = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		Log.v(TAG, "isInstalled - isGooglePlayServicesAvailable returned "+rv+" SUCCESS:"+ConnectionResult.SUCCESS);
		if (rv == ConnectionResult.SUCCESS)
			return true;
		return false;
	}

	public boolean isEnabled()
	{
		return true;
	}

	//true if the player is logged in to the game service.
	public boolean isLoggedIn()
	{
		Log.v(TAG, "isLoggedIn");

		return isSignedIn();
	}

	public String getPlayerId()
	{
		Log.v(TAG, "getPlayerId");

		return playerId;
	}

	public String getAlias()
	{
		// There is no separate alias; the display name stored as playerId is returned.
		return playerId;
	}

  public void onSignInFailed()
	{
		signing_in = false;

		Log.e(TAG, "onSignInFailed err:" + getSignInError());

		playerId = "";
		if (hasSignInError())
			Log.e(TAG,"onSignInFailed err:" + getSignInError());
  }

  public void onSignInSucceeded()
	{

    Log.v(TAG, "onSignInSucceeded");
    signing_in = false;
    Player p = Games.Players.getCurrentPlayer(mGoogleApiClient);
    if (p == null)
		{
      Log.w(TAG, "mGamesClient.getCurrentPlayer() is NULL!");
		// Placeholder so the id stays non-empty after a sign-in with no current player.
		playerId = "???";
    }
    else
		{
      playerId = p.getDisplayName();
			Log.v(TAG, "onSignInSucceeded playerId:" + playerId);
		}
  }


	protected void signOut()
	{
    Log.v(TAG, "signOut");

    Games.signOut(mGoogleApiClient);
  }

	public void onStart()
	{
		/*
			connects the Google Play Games Services library's client to the associated service
		*/
		// Connect the client.
		if (mGoogleApiClient !=null)
		{
			if(!mGoogleApiClient.isConnected())
			{
				Log.d(TAG, "Connecting client.");
				mGoogleApiClient.connect();
			}
			else
			{
				Log.w(TAG,"GameHelper: client was already connected on onStart()");
			}
		}
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		Log.v(TAG,"onActivityResult mGoogleApiClient="+mGoogleApiClient);

		if (mGoogleApiClient != null)
		{
			//sign_in case
			if (requestCode == RC_SIGN_IN)
			{

				Log.d(TAG, "onActivityResult with requestCode " +
									 "== RC_SIGN_IN, responseCode=" + responseCode +
									 ", intent=" + intent);
				// Cleared on any result, including cancel, so a later failure may start another
				// resolution if attempts remain.
				mResolvingConnectionFailure = false;

				if (responseCode == Activity.RESULT_OK)
				{
					// Reconnect only when the user completed the resolution; a cancelled dialog
					// leaves the client disconnected and ends the sign-in as failed.
					mGoogleApiClient.connect();
				}
				else
				{
					((GameHelperListener) mActivity).onSignInFailed();
				}
			}
		}
	}

	public void init(Activity mainActivity)
	{
		Log.v(TAG, "init mainActivity:" + mainActivity);

		mActivity = mainActivity;
		Games.GamesOptions gameOptions = Games.GamesOptions.builder().setShowConnectingPopup(false).build();

		// Create the Google API Client with access to the Play Games services

		// invisible view used for the service popups
		View view = new View(mActivity);
		view.setVisibility(View.INVISIBLE);
		mGoogleApiClient = new GoogleApiClient.Builder(mainActivity)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(Games.API, gameOptions).addScope(Games.SCOPE_GAMES)
			.setViewForPopups(view)
			.build();

	}


	/**
	 * Called when we are connected to the API.
	 */
	@Override
	public void onConnected(Bundle connectionHint)
	{
		Log.d(TAG, "onConnected() called. Sign in successful!");
		Log.d(TAG, "Sign-in succeeded.");
		((GameHelperListener) mActivity).onSignInSucceeded();
	}

	/**
	 * Called when we are disconnected from the API.
	 */
	@Override
	public void onConnectionSuspended(int cause)
	{
		Log.d(TAG, "onConnectionSuspended() called. Trying to reconnect.");
		// Reconnects right away on every suspension, with no limit.
		mGoogleApiClient.connect();
	}

	/**
	 * Called when we get an invalid connection response from the API.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		Log.d(TAG, "onConnectionFailed() called, result: " + result);

		// Stored before the early return, so hasSignInError reflects the latest failure even while
		// a resolution is already showing.
		mConnectionResult = result;

		if (mResolvingConnectionFailure)
		{
			Log.d(TAG, "onConnectionFailed() ignoring connection failure; already resolving.");
			return;
		}

		if (result.hasResolution() == true)
		{
			Log.d(TAG, "PlayGamesDialogActivity.onConnectionFailed:" +
								 "Connection result " + result.toString() +
								 "has resolution.");

			// limit the number of resolution attempts; none while in VR, and VR uses up none
			if (!inVRMode && ++mResolutionAttemptCount < 3)
			{
				try {
					Log.d(TAG, "starting resolution for result.");
					// Set before starting the resolution, so failures reported while the dialog is
					// open are ignored instead of stacking dialogs.
					mResolvingConnectionFailure = true;
					result.startResolutionForResult(mActivity, RC_SIGN_IN) ;
				} catch (IntentSender.SendIntentException e) {
					Log.d(TAG, "SendIntentException: " + e);
					mResolvingConnectionFailure = false;
					((GameHelperListener) mActivity).onSignInFailed();
				}
			}
			else
			{
				// no resolution dialog is shown, so the sign-in has failed
				((GameHelperListener) mActivity).onSignInFailed();
			}
		}
		else
		{
			Log.e(TAG, "PlayGamesDialogActivity.onConnectionFailed: no resolution intent");
			((GameHelperListener) mActivity).onSignInFailed();

		}
	}

	public void onStop()
	{
	}
}
