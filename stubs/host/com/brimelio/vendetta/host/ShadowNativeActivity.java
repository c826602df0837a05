// Stand-in for Android's native-activity glue, which Robolectric does not have: NativeActivity's
// onCreate casts the class loader to dalvik's and loads the game's native library; here it runs
// Activity.onCreate in its place.
package com.brimelio.vendetta.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
  @RealObject
  private NativeActivity realActivity;

  @Implementation
  protected void onCreate(Bundle savedInstanceState) {
    reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
  }

  @ForType(Activity.class)
  interface ActivityReflector {
    @Direct
    void onCreate(Bundle savedInstanceState);
  }
}
