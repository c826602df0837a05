// Stand-in for the game's native engine, which is not here: VONativeActivity's native methods
// record and log each call they receive, so that a run shows what reached the engine.
package com.brimelio.vendetta.host;

import android.util.Log;

import com.brimelio.vendetta.VONativeActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VONativeActivity.class)
public class GameEngine extends ShadowNativeActivity {
  /** Every call that reached the engine, in order, as "name arg, arg". */
  public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

  private static void record(String name, Object... args) {
    StringBuilder sb = new StringBuilder(name);
    for (int i = 0; i < args.length; i++) {
      sb.append(i == 0 ? " " : ", ").append(args[i]);
    }
    calls.add(sb.toString());
    Log.i("GameEngine", sb.toString());
  }

  @Implementation
  protected void onTrimMemoryNative(int level) {
    record("onTrimMemoryNative", level);
  }

  @Implementation
  protected void onContentRectChangedNative(int x, int y, int w, int h) {
    record("onContentRectChangedNative", x, y, w, h);
  }

  @Implementation
  protected void STTonRmsChanged(float rmsdB) {
    record("STTonRmsChanged", rmsdB);
  }

  @Implementation
  protected void STTonBeginningOfSpeech() {
    record("STTonBeginningOfSpeech");
  }

  @Implementation
  protected void STTonReadyForSpeech() {
    record("STTonReadyForSpeech");
  }

  @Implementation
  protected void STTonEndOfSpeech() {
    record("STTonEndOfSpeech");
  }

  @Implementation
  protected void STTonError(int error) {
    record("STTonError", error);
  }

  @Implementation
  protected void STTonResults(String resultband) {
    record("STTonResults", resultband);
  }

  @Implementation
  protected void nativeAnalytic(String eventName, float value) {
    record("nativeAnalytic", eventName, value);
  }

  @Implementation
  protected void nativeOnInputDeviceAdded(int deviceId) {
    record("nativeOnInputDeviceAdded", deviceId);
  }

  @Implementation
  protected void nativeOnInputDeviceChanged(int deviceId) {
    record("nativeOnInputDeviceChanged", deviceId);
  }

  @Implementation
  protected void nativeOnInputDeviceRemoved(int deviceId) {
    record("nativeOnInputDeviceRemoved", deviceId);
  }

  @Implementation
  protected void offscreenPenEvent(int deviceId, int screen, int action, float x, float y, float distance,
      float azimuth, float altitude, float pressure, int buttonState) {
    record("offscreenPenEvent", deviceId, screen, action, x, y, distance, azimuth, altitude, pressure, buttonState);
  }
}
