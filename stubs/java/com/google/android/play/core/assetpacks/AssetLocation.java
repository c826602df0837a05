// Stand-in for Play Asset Delivery, which no registry serves here: packs are folders under the
// app's files dir, assetpacks/<pack>/assets, and none is there unless a run puts one there.
package com.google.android.play.core.assetpacks;

public final class AssetLocation {
  private final String path;
  private final long size;

  AssetLocation(String path, long size) {
    this.path = path;
    this.size = size;
  }

  public String path() {
    return path;
  }

  public long offset() {
    // Always 0, since each asset is a whole file.
    return 0;
  }

  public long size() {
    return size;
  }
}
