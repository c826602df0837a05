/*
 * Pulls a tp_uid value out of the "referrer" extra of a received broadcast and saves it under the
 * key "tp_uid" in the "VOUpdater" preferences.
 */
package com.brimelio.vendetta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

public class ReferrerReceiver extends BroadcastReceiver {

  private final static String TAG = "ReferrerReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {

    Bundle extras = intent.getExtras();
    String referrerString = extras.getString("referrer");
    android.util.Log.v(TAG, "referrerString:" + referrerString);

    // Prefixing a dummy http URL lets Uri parse the referrer as a query string: a referrer
    // "tp_uid=123&x=y" yields tp_uid "123".
    Uri uri = Uri.parse("http://bla.com?" + referrerString);
    android.util.Log.v(TAG, "uri:" + uri);
    String tp_uid = uri.getQueryParameter("tp_uid");
    android.util.Log.v(TAG, "tp_uid:" + tp_uid);

    // Without tp_uid nothing is written, so any value stored earlier is kept.
    if (tp_uid != null) {
      SharedPreferences sp = context.getSharedPreferences("VOUpdater", Context.MODE_PRIVATE);
      SharedPreferences.Editor ed = sp.edit();
      ed.putString("tp_uid", tp_uid);
      ed.commit();
      android.util.Log.v(TAG, "tp_uid written");
    }
  }

}
