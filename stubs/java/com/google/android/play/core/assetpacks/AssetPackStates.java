// Stand-in for Play Asset Delivery, which no registry serves here: packs are folders under the
// app's files dir, assetpacks/<pack>/assets, and none is there unless a run puts one there.
package com.google.android.play.core.assetpacks;

import java.util.Map;

public final class AssetPackStates {
  private final Map<String, AssetPackState> states;

  AssetPackStates(Map<String, AssetPackState> states) {
    this.states = states;
  }

  public Map<String, AssetPackState> packStates() {
    return states;
  }
}
