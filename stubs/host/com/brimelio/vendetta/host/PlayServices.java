// Stand-in for the presence of Google Play services on the device, which Robolectric does not
// have: the availability check that the game services make answers SUCCESS. Sign-in itself still
// goes through the served libraries (and the Play Games stand-in).
package com.brimelio.vendetta.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtil.class)
public class PlayServices {
  @Implementation
  protected static int isGooglePlayServicesAvailable(Context context) {
    // Always SUCCESS here, unlike the real check, which inspects the device.
    return ConnectionResult.SUCCESS;
  }
}
