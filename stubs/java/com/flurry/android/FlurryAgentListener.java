// Stand-in for the Flurry analytics SDK, which no registry serves here.
package com.flurry.android;

public interface FlurryAgentListener {
  void onSessionStarted();
}
