// Stand-in for Play Games services (play-services-games), which no registry serves here. Its
// client is a real GmsClient of the served Play services library, so connecting goes through the
// library's own availability check, and with no Play services here sign-in fails.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class Games {
  private static final String TAG = "Games";
  private static final Api.ClientKey<GamesClient> CLIENT_KEY = new Api.ClientKey<>();

  public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

  public static final Api<GamesOptions> API = new Api<>("Games.API",
      new Api.AbstractClientBuilder<GamesClient, GamesOptions>() {
        @Override
        public GamesClient buildClient(Context context, Looper looper, ClientSettings settings, GamesOptions options,
            GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failed) {
          return new GamesClient(context, looper, settings, callbacks, failed);
        }
      }, CLIENT_KEY);

  public static final class GamesOptions implements Api.ApiOptions.HasOptions {
    public final boolean showConnectingPopup;

    private GamesOptions(boolean showConnectingPopup) {
      this.showConnectingPopup = showConnectingPopup;
    }

    public static Builder builder() {
      return new Builder();
    }

    public static final class Builder {
      private boolean showConnectingPopup = true;

      public Builder setShowConnectingPopup(boolean show) {
        showConnectingPopup = show;
        return this;
      }

      public GamesOptions build() {
        return new GamesOptions(showConnectingPopup);
      }
    }
  }

  public static final class Achievements {
    private Achievements() {
    }

    public static void unlock(GoogleApiClient client, String id) {
      Log.i(TAG, "unlock " + id + " connected=" + client.isConnected());
    }

    public static Intent getAchievementsIntent(GoogleApiClient client) {
      return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
  }

  public static final class Players {
    private Players() {
    }

    /** No player is signed in without the games service. */
    public static Player getCurrentPlayer(GoogleApiClient client) {
      return null;
    }
  }

  public static void signOut(GoogleApiClient client) {
    Log.i(TAG, "signOut");
  }

  static final class GamesClient extends GmsClient<IInterface> {
    GamesClient(Context context, Looper looper, ClientSettings settings,
        GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failed) {
      super(context, looper, 1, settings, callbacks, failed);
    }

    @Override
    protected IInterface createServiceInterface(IBinder binder) {
      return null;
    }

    @Override
    protected String getServiceDescriptor() {
      return "com.google.android.gms.games.internal.IGamesService";
    }

    @Override
    protected String getStartServiceAction() {
      return "com.google.android.gms.games.service.START";
    }
  }

  private Games() {
  }
}
