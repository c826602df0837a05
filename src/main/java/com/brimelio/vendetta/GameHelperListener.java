package com.brimelio.vendetta;

/**
 * Told by GameServicesGoogle when its Play Games sign-in succeeds or fails.
 */
public interface GameHelperListener {
    /**
     * Called when a sign-in attempt ends without a signed-in player.
     */
    void onSignInFailed();

    /**
     * Called once the player is signed in.
     */
    void onSignInSucceeded();
}
