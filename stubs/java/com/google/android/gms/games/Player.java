// Stand-in for Play Games services (play-services-games), which no registry serves here. Its
// client is a real GmsClient of the served Play services library, so connecting goes through the
// library's own availability check, and with no Play services here sign-in fails.
package com.google.android.gms.games;

public interface Player {
  String getPlayerId();

  String getDisplayName();
}
