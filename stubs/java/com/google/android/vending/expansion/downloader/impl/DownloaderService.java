// Stand-in for the APK expansion downloader library, which no registry serves here. Its licence
// check always refuses, so nothing is ever downloaded.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service {
  public abstract String getPublicKey();

  public abstract byte[] getSALT();

  public abstract String getAlarmReceiverClassName();

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The licence server is not here: the check refuses, and nothing is downloaded.
    Log.i("DownloaderService", "licence check for " + getPackageName() + " refused; alarm receiver "
        + getAlarmReceiverClassName());
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding gives null here; the library returns a messenger binder.
    return null;
  }
}
