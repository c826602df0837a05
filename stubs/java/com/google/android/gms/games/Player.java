// Stand-in for Play Games services (play-services-games), which no registry serves here: the
// signed-in player that Games.Players gives.
package com.google.android.gms.games;

/**
 * Only the display name; the real interface has far more.
 */
public interface Player {
  String getDisplayName();
}
