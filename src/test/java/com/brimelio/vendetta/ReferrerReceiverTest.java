package com.brimelio.vendetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private void sendReferrer(String referrer) {
    Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName());
    intent.putExtra("referrer", referrer);
    context.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void installReferrerStoresTheThirdPartyUid() {
    sendReferrer("utm_source=partner&tp_uid=abc123");
    assertEquals("abc123", context.getSharedPreferences("VOUpdater", 0).getString("tp_uid", null));
  }

  @Test
  public void referrerWithoutUidStoresNothing() {
    sendReferrer("utm_source=partner");
    assertFalse(context.getSharedPreferences("VOUpdater", 0).contains("tp_uid"));
  }
}
