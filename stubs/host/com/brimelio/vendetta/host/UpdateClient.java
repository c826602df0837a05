// Stand-in for the game's native update client (libwgafupdwrapper), which is not here: it keeps
// the data folder it is given, accepts every connection, and its NetworkLoop reports back through
// the launcher's own pubProg, as the real client does, then returns. The native calls it does not
// name here (reload, close, shutdown, the VR display) do nothing, as Robolectric leaves them.
package com.brimelio.vendetta.host;

import android.util.Log;

import com.brimelio.vendetta.VOUpdater;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(VOUpdater.class)
public class UpdateClient extends ShadowActivity {
  private static final String TAG = "UpdateClient";

  @RealObject
  private VOUpdater updater;

  private String dataFolder;

  /** What NetworkLoop reports instead of its usual words, when a run sets it (a failing server, say). */
  public static volatile String[] script;

  @Implementation
  protected void InitUpdateClient2(String userdownloaddirectory) {
    Log.i(TAG, "InitUpdateClient2 " + userdownloaddirectory);
    dataFolder = userdownloaddirectory;
  }

  @Implementation
  protected int EstablishUpdateClientUpdater() {
    Log.i(TAG, "EstablishUpdateClientUpdater");
    return 1;
  }

  @Implementation
  protected int EstablishUpdateClientGame() {
    Log.i(TAG, "EstablishUpdateClientGame");
    return 1;
  }

  @Implementation
  protected int EstablishUpdateClientGameGeneric(String flavour) {
    Log.i(TAG, "EstablishUpdateClientGameGeneric " + flavour);
    return 1;
  }

  @Implementation
  protected void NetworkLoop() {
    if (script != null) {
      for (String word : script) {
        report(word);
      }
      return;
    }
    String[] names = dataFolder == null ? null : new File(dataFolder).list();
    int files = names == null ? 0 : names.length;
    report("status:Connected");
    report("motd:Update client stand-in: no update server here.");
    report("prog:50");
    report("progmsg:" + files + " files in " + dataFolder);
    report("prog:100");
    report("status:Up to date");
  }

  private void report(String word) {
    Log.i(TAG, "pubProg " + word);
    updater.pubProg(word);
  }

  /** This machine's ABI, coded as GetCurrentUpdaterABI reads it. */
  @Implementation
  protected int GetUpdaterABI() {
    String arch = System.getProperty("os.arch");
    switch (arch) {
      case "aarch64":
        return 0x05;
      case "amd64":
      case "x86_64":
        return 0x04;
      case "x86":
      case "i386":
        return 0x02;
      case "mips":
        return 0x03;
      default:
        return 0x01;
    }
  }
}
