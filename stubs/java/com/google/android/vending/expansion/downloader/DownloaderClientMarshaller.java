// Stand-in for the APK expansion downloader library, which no registry serves here. Its licence
// check always refuses, so nothing is ever downloaded.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class DownloaderClientMarshaller {
  public static final int NO_DOWNLOAD_REQUIRED = 0;
  public static final int LVL_CHECK_REQUIRED = 1;

  /**
   * Starts the download service when the app's main expansion file is missing from its OBB folder.
   */
  public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
      throws PackageManager.NameNotFoundException {
    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    String suffix = "." + context.getPackageName() + ".obb";
    File obbDir = new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + context.getPackageName());
    String[] names = obbDir.list();
    if (names != null) {
      for (String name : names) {
        if (name.startsWith("main.") && name.endsWith(suffix) && new File(obbDir, name).length() > 0) {
          return NO_DOWNLOAD_REQUIRED;
        }
      }
    }
    // This stub ignores notificationClient; the library hands it to the started service.
    context.startService(new Intent(context, serviceClass));
    return LVL_CHECK_REQUIRED;
  }
}
