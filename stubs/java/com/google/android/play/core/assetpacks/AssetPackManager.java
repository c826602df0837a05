// Stand-in for Play Asset Delivery, which no registry serves here: packs are folders under the
// app's files dir, assetpacks/<pack>/assets, and none is there unless a run puts one there.
// Nothing is downloaded: fetch reports each pack as it lies on disk.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetPackManager {
  private final File root;
  private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();

  AssetPackManager(Context context) {
    root = new File(context.getFilesDir(), "assetpacks");
  }

  private File assetsDir(String pack) {
    return new File(new File(root, pack), "assets");
  }

  public AssetPackLocation getPackLocation(String pack) {
    File dir = assetsDir(pack);
    return dir.isDirectory() ? new AssetPackLocation(dir.getAbsolutePath()) : null;
  }

  public AssetLocation getAssetLocation(String pack, String asset) {
    File f = new File(assetsDir(pack), asset);
    return f.isFile() ? new AssetLocation(f.getAbsolutePath(), f.length()) : null;
  }

  public Task<AssetPackStates> fetch(List<String> packs) {
    Map<String, AssetPackState> states = new HashMap<>();
    for (String pack : packs) {
      int status = getPackLocation(pack) != null ? AssetPackStatus.COMPLETED : AssetPackStatus.NOT_INSTALLED;
      AssetPackState state = new AssetPackState(pack, status, 0);
      states.put(pack, state);
      // Listeners hear each state at once, before the task is returned; a real fetch reports
      // later.
      for (AssetPackStateUpdateListener l : new ArrayList<>(listeners)) {
        l.onStateUpdate(state);
      }
    }
    return Tasks.forResult(new AssetPackStates(states));
  }

  public void registerListener(AssetPackStateUpdateListener listener) {
    listeners.add(listener);
  }

  public void unregisterListener(AssetPackStateUpdateListener listener) {
    listeners.remove(listener);
  }

  /** No cellular-data dialog here: the user is taken to have declined. */
  public Task<Integer> showCellularDataConfirmation(Activity activity) {
    return Tasks.forResult(Activity.RESULT_CANCELED);
  }
}
