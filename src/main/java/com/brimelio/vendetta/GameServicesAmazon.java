/*
 * Amazon game-service calls mirroring the Google class's interface; release and give only log, and
 * login status depends on whether a player id is known.
 */
package com.brimelio.vendetta;

import android.app.Activity;
import android.util.Log;

public class GameServicesAmazon
{
	protected static final String TAG = "VO_GameServicesAmazon";

	public boolean enabled = false;

	private String playerId = "";
	private String alias = "";

	public void release()
	{
		Log.v(TAG, "release()");
	}

	public void give(String achievementId)
	{
		Log.v(TAG, "give(" + achievementId + ")");
	}

	public void init(Activity mainActivity)
	{
	}


	public void openOverlay()
	{
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public boolean isLoggedIn()
	{
		// An empty player id counts as not logged in, and each such check requests the profile
		// again before returning false.
		if (playerId.equals(""))
		{
			// no player known yet, request the profile again
			getPlayerProfile();
			Log.v(TAG, "isLoggedIn returning false");
			return false;
		}

		Log.v(TAG, "isLoggedIn returning true");
		return true;
	}

	public String getPlayerId()
	{
		return playerId;
	}

	public String getAlias()
	{
		return alias;
	}

		void getPlayerProfile()
		{
		}
}
