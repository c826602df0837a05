/*
 * The engine's analytics calls are checked where they leave the app. Facebook and Firebase loggers
 * are swapped for Mockito spies held in VONativeActivity's static fields, and each call is
 * verified with the converted event name and Bundle. Permission requests are checked as metric
 * lines that reach a local GameServers collector. The Flurry service is driven through its
 * Messenger one message type at a time, and its effect is read back from the FlurryAgent log tag.
 */
package com.brimelio.vendetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.brimelio.vendetta.host.GameServers;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The engine's analytics: Facebook, Firebase, the UDP metrics and the Flurry service. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
  /**
   * Each test gets a fresh folder for the local servers.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * This wraps whatever the private static field holds at that moment and stores the spy back in
   * the field. Real logging still happens, and verify can then inspect the calls. It is called
   * after Launcher.game so that the field already holds the game's logger.
   */
  @SuppressWarnings("unchecked")
  private static <T> T spyOnStatic(String name) throws Exception {
    Field f = VONativeActivity.class.getDeclaredField(name);
    f.setAccessible(true);
    T spy = spy((T) f.get(null));
    f.set(null, spy);
    return spy;
  }

  /**
   * The arguments are key, value pairs, so an odd count fails on kv[i + 1].
   */
  private static VONativeActivity.FlurryParamMap params(String... kv) {
    VONativeActivity.FlurryParamMap map = VONativeActivity.makeHashMap();
    for (int i = 0; i < kv.length; i += 2) {
      VONativeActivity.addToHashMap(kv[i], kv[i + 1], map);
    }
    return map;
  }

  @Test
  public void facebookAndFirebaseGetTheEventsWithTheirParameters() throws Exception {
    Launcher.game(false, false);
    AppEventsLogger fb = spyOnStatic("FBlogger");
    FirebaseAnalytics gfa = spyOnStatic("mFirebaseAnalytics");

    VONativeActivity.FBLogEvent("level up");
    verify(fb).logEvent("level up");
    VONativeActivity.FBLogEventValue("level up", 2.5);
    verify(fb).logEvent("level up", 2.5);
    VONativeActivity.FBLogEventWithParams("buy", params("fb_num_items", "3", "item", "laser"));
    // The value "3" under fb_num_items arrives in the Bundle as the int 3, while item stays a
    // String.
    verify(fb).logEvent(eq("buy"), argThat((Bundle b) -> b.getInt("fb_num_items") == 3 && "laser".equals(b.getString("item"))));

    VONativeActivity.GFALogEvent("level up");
    // Firebase gets spaces turned into underscores, so "level up" becomes level_up. An event with
    // no value passes a null Bundle.
    verify(gfa).logEvent(eq("level_up"), isNull());
    VONativeActivity.GFALogEventValue("level up", 2.5);
    // The value goes into the Bundle as the double under the key "value".
    verify(gfa).logEvent(eq("level_up"), argThat((Bundle b) -> b != null && b.getDouble("value") == 2.5));
    VONativeActivity.GFALogEventValueWithParams("got item", 1.0, params("item name", "laser", "fb_success", "1"));
    // Keys are converted too: "item name" becomes item_name. The string "1" under fb_success
    // becomes the int 1, next to value 1.0.
    verify(gfa).logEvent(eq("got_item"), argThat((Bundle b) -> b != null && "laser".equals(b.getString("item_name"))
        && b.getInt("fb_success") == 1 && b.getDouble("value") == 1.0));
  }

  @Test
  public void aNonNumericValueForAnIntegerKeyStopsTheBundleWhereItIs() throws Exception {
    Launcher.game(false, false);
    FirebaseAnalytics gfa = spyOnStatic("mFirebaseAnalytics");
    // The map's own iteration order decides which keys come before the bad entry, whatever order
    // they were added in.
    VONativeActivity.FlurryParamMap map = params("a", "1", "b", "2", "fb_max_rating_value", "five", "c", "3", "d", "4");
    List<String> before = new ArrayList<>();
    // The keys met before fb_max_rating_value are gathered in that same order. For example, if the
    // order is a, b, fb_max_rating_value, c, d, the Bundle must hold exactly a and b: "five"
    // cannot become a number, so neither it nor any later key is added.
    for (Map.Entry<String, String> e : map.entrySet()) {
      if (e.getKey().equals("fb_max_rating_value")) {
        break;
      }
      before.add(e.getKey());
    }
    VONativeActivity.GFALogEventWithParams("rated", map);
    verify(gfa).logEvent(eq("rated"), argThat((Bundle b) -> b != null && b.keySet().equals(new HashSet<>(before))));
  }

  @Test
  public void permissionRequestsAreCountedAtTheMetricsCollector() throws Exception {
    // Try-with-resources stops the servers even when an assertion fails.
    try (GameServers servers = new GameServers(tmp.newFolder("server")).useForTheApp()) {
      VONativeActivity game = Launcher.game(false, false).get();
      // The pseudo-permission "all" is counted as a storage request, and RECORD_AUDIO as
      // recordaudio.
      game.requestPermission("all", 1234);
      game.requestPermission(android.Manifest.permission.RECORD_AUDIO, 5);
      // Metrics reach the collector asynchronously, so the test waits until at least two lines
      // have arrived before reading them.
      Launcher.runUntil("two metrics", () -> servers.metrics.size() >= 2);
      List<String> names = new ArrayList<>();
      for (String line : servers.metrics) {
        // Each collected line starts with the metric name, followed by a space.
        names.add(line.split(" ")[0]);
      }
      assertTrue(names.toString(), names.contains("vometrics.client.platform.android_arm.game.permissions.storage.request.count"));
      assertTrue(names.toString(), names.contains("vometrics.client.platform.android_arm.game.permissions.recordaudio.request.count"));
    }
  }

  /**
   * Idling the main looper runs the service's handler before the caller makes its assertions.
   */
  private static void send(Messenger m, int what, Bundle data) throws Exception {
    Message msg = Message.obtain(null, what);
    msg.setData(data);
    m.send(msg);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The params key is left out when params is null, which is the case the last check in the Flurry
   * test needs.
   */
  private static Bundle event(String name, Bundle params) {
    Bundle b = new Bundle();
    b.putString("event", name);
    if (params != null) {
      b.putBundle("params", params);
    }
    return b;
  }

  /**
   * This needs an exact match with a message under the FlurryAgent tag.
   */
  private static boolean flurryLogged(String msg) {
    return ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.equals(msg));
  }

  @Test
  public void flurryServiceMessagesReachTheAgent() throws Exception {
    FlurryService service = Robolectric.setupService(FlurryService.class);
    // The service's binder is wrapped in a Messenger, so messages go through its handler as they
    // would from a client.
    Messenger m = new Messenger((IBinder) service.onBind(null));
    send(m, FlurryService.MSG_START_FLURRY, new Bundle());
    assertTrue(flurryLogged("onStartSession"));
    assertTrue(ShadowLog.getLogsForTag("FlurryService").stream().anyMatch(l -> l.msg.equals("onSessionStarted")));
    send(m, FlurryService.MSG_LOG_EVENT, event("dock", null));
    assertTrue(flurryLogged("logEvent dock"));
    send(m, FlurryService.MSG_LOG_TIMED_EVENT, event("flight", null));
    assertTrue(flurryLogged("logEvent flight timed=true"));
    Bundle p = new Bundle();
    p.putString("sector", "B-8");
    send(m, FlurryService.MSG_LOG_EVENT_WITH_PARAMS, event("jump", p));
    assertTrue(flurryLogged("logEvent jump {sector=B-8}"));
    send(m, FlurryService.MSG_LOG_TIMED_EVENT_WITH_PARAMS, event("mine", p));
    assertTrue(flurryLogged("logEvent mine {sector=B-8} timed=true"));
    send(m, FlurryService.MSG_END_TIMED_EVENT_WITH_PARAMS, event("mine", p));
    assertTrue(flurryLogged("endTimedEvent mine {sector=B-8}"));
    send(m, FlurryService.MSG_END_TIMED_EVENT, event("flight", null));
    assertTrue(flurryLogged("endTimedEvent flight"));
    Bundle user = new Bundle();
    user.putString("userid", "pilot");
    send(m, FlurryService.MSG_SET_USERID, user);
    assertTrue(flurryLogged("setUserId pilot"));
    // A payment message carries its amount in arg1 and an Intent in obj rather than a data bundle,
    // so it is sent here directly instead of through send.
    Message pay = Message.obtain(null, FlurryService.MSG_LOG_PAYMENT, 5, 0, new Intent("paid"));
    m.send(pay);
    shadowOf(Looper.getMainLooper()).idle();
    // The Intent's toString has more after the action, so only the start of the message is
    // compared.
    assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.startsWith("logPayment 5 Intent { act=paid")));
    send(m, FlurryService.MSG_END_FLURRY, new Bundle());
    assertTrue(flurryLogged("onEndSession"));

    // A params message must carry its params bundle: without it the handler throws.
    try {
      send(m, FlurryService.MSG_LOG_EVENT_WITH_PARAMS, event("jump", null));
      fail("a params message without params is refused");
    } catch (NullPointerException expected) {
      // The failed message must leave no log entry for that event.
      assertFalse(flurryLogged("logEvent jump null"));
    }
  }
}
