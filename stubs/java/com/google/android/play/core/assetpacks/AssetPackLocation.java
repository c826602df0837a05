// Stand-in for Play Asset Delivery, which no registry serves here: packs are folders under the
// app's files dir, assetpacks/<pack>/assets, and none is there unless a run puts one there.
package com.google.android.play.core.assetpacks;

public final class AssetPackLocation {
  private final String assetsPath;

  AssetPackLocation(String assetsPath) {
    this.assetsPath = assetsPath;
  }

  public String assetsPath() {
    return assetsPath;
  }

  /** Always files on disk (STORAGE_FILES). */
  public int packStorageMethod() {
    return 0;
  }

  @Override
  public String toString() {
    return "AssetPackLocation{assetsPath=" + assetsPath + "}";
  }
}
