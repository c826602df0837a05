// Stand-in for Play Asset Delivery, which no registry serves here: packs are folders under the
// app's files dir, assetpacks/<pack>/assets, and none is there unless a run puts one there.
package com.google.android.play.core.assetpacks;

public final class AssetPackState {
  private final String name;
  private final int status;
  private final long size;

  AssetPackState(String name, int status, long size) {
    this.name = name;
    this.status = status;
    this.size = size;
  }

  public int status() {
    return status;
  }

  public int errorCode() {
    return 0;
  }

  public long bytesDownloaded() {
    return size;
  }

  public long totalBytesToDownload() {
    return size;
  }

  @Override
  public String toString() {
    return "AssetPackState{name=" + name + ", status=" + status + "}";
  }
}
