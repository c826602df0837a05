// Stand-in for Play Asset Delivery, which no registry serves here: packs are folders under the
// app's files dir, assetpacks/<pack>/assets, and none is there unless a run puts one there.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
  void onStateUpdate(AssetPackState state);
}
