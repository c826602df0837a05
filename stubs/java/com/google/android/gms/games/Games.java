// Stand-in for Play Games services (play-services-games), which no registry serves here, and for
// the device's Play Games sign-in. Its client is a GmsClient of the served Play services library
// that answers the connection itself: nobody is signed in (the connection fails with
// SIGN_IN_REQUIRED and no resolution) unless a test's own call signs a player in; then it connects,
// gives that player, and records the achievements unlocked for that player.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class Games {
  private static final String TAG = "Games";
  private static final Api.ClientKey<GamesClient> CLIENT_KEY = new Api.ClientKey<>();

  /** The signed-in player's display name, or null: only a test's own call signs one in. */
  private static volatile String signedIn;
  /** Each achievement unlocked, as "player/id". */
  public static final List<String> unlocked = Collections.synchronizedList(new ArrayList<>());

  /** Signs a player with this display name in to the device's Play Games, or nobody with null (a test's own call). */
  public static void signPlayerIn(String displayName) {
    signedIn = displayName;
  }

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
    private GamesOptions() {
    }

    public static Builder builder() {
      return new Builder();
    }

    public static final class Builder {
      public Builder setShowConnectingPopup(boolean show) {
        return this;
      }

      public GamesOptions build() {
        return new GamesOptions();
      }
    }
  }

  public static final class Achievements {
    private Achievements() {
    }

    public static void unlock(GoogleApiClient client, String id) {
      // Records even when nobody is signed in, as "null/id"; the real call needs a connected
      // client.
      Log.i(TAG, "unlock " + id + " for " + signedIn);
      unlocked.add(signedIn + "/" + id);
    }

    public static Intent getAchievementsIntent(GoogleApiClient client) {
      return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
  }

  public static final class Players {
    private Players() {
    }

    public static Player getCurrentPlayer(GoogleApiClient client) {
      String name = signedIn;
      return name == null ? null : () -> name;
    }
  }

  public static void signOut(GoogleApiClient client) {
    // Only logs; the signed-in player stays, unlike a real sign-out.
    Log.i(TAG, "signOut");
  }

  /** Answers the connection on its own looper, as the games service would. */
  static final class GamesClient extends GmsClient<IInterface> {
    private final GoogleApiClient.ConnectionCallbacks callbacks;
    private final Handler handler;
    private volatile boolean connected;

    GamesClient(Context context, Looper looper, ClientSettings settings,
        GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failed) {
      super(context, looper, 1, settings, callbacks, failed);
      this.callbacks = callbacks;
      this.handler = new Handler(looper);
    }

    @Override
    public void connect(ConnectionProgressReportCallbacks report) {
      int code = signedIn == null ? ConnectionResult.SIGN_IN_REQUIRED : ConnectionResult.SUCCESS;
      Log.i(TAG, "connect: " + (signedIn == null ? "nobody is signed in" : signedIn));
      handler.post(() -> report.onReportServiceBinding(new ConnectionResult(code)));
    }

    @Override
    public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
      handler.post(() -> {
        connected = true;
        callbacks.onConnected(null);
      });
    }

    @Override
    public boolean isConnected() {
      return connected;
    }

    @Override
    public boolean requiresGooglePlayServices() {
      return false;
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
