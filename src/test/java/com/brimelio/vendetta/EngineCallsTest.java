/*
 * The engine calls reach the game activity directly, and each effect is read back through
 * Robolectric shadows or the app's preferences. The effects cover the clipboard, preferences,
 * permission requests and their results, device queries, wake lock and haptics, pointer capture,
 * dialogs, lifecycle handling of purchases, and raw resources. Native calls are read from
 * GameEngine.calls, a list recording each call in order. Every test uses a freshly set up game
 * whose controller is kept so lifecycle steps can be driven.
 */
package com.brimelio.vendetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.brimelio.vendetta.host.GameEngine;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** What the engine asks of the game activity, besides speech. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
  private ActivityController<VONativeActivity> controller;
  private VONativeActivity game;

  @Before
  public void setUp() {
    Launcher.freshProcess();
    controller = Launcher.game(true, false);
    game = controller.get();
  }

  @Test
  public void clipboardHoldsPlainTextOnly() {
    assertFalse(game.HasClipboardText());
    assertNull(game.GetClipboardText());
    game.SetClipboardText("target locked", false);
    assertTrue(game.HasClipboardText());
    assertEquals("target locked", game.GetClipboardText());
    ClipboardManager cm = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
    // A clip that holds an Intent has no text, so the activity reports none and returns null.
    cm.setPrimaryClip(ClipData.newIntent("intent", new Intent("x")));
    assertFalse(game.HasClipboardText());
    assertNull(game.GetClipboardText());
  }

  @Test
  public void enginePrefsLiveInTheMainPreferencesFile() {
    assertFalse(game.containsPrefString("pilot"));
    assertEquals("none", game.getPrefString("pilot", "none"));
    game.setPrefString("pilot", "ace");
    // Engine prefs are written to the VendettaOnline preferences file, where they can be read
    // without the activity's helpers.
    assertEquals("ace", game.getSharedPreferences("VendettaOnline", 0).getString("pilot", null));
    assertTrue(game.containsPrefString("pilot"));
    game.removePrefString("pilot");
    assertFalse(game.containsPrefString("pilot"));
  }

  @Test
  public void permissionRequestsAndResults() {
    ShadowActivity shadow = shadowOf(game);
    // "all" asks for write and read external storage together.
    assertTrue(game.requestPermission("all", 7));
    assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
        Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions));
    game.requestPermission(Manifest.permission.RECORD_AUDIO, 8);
    assertEquals(8, shadow.getLastRequestedPermission().requestCode);

    game.onRequestPermissionsResult(8, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
    // The outcome is stored as "granted <code>" or "denied <code>" under PermissionResult. Empty
    // result arrays, as when a request is cancelled, count as denied.
    assertEquals("granted 8", game.getPrefString("PermissionResult", null));
    game.onRequestPermissionsResult(8, new String[0], new int[0]);
    assertEquals("denied 8", game.getPrefString("PermissionResult", null));

    String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    game.onRequestPermissionsResult(1234, storage, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals("granted 1234", game.getPrefString("PermissionResult", null));
    // A refusal of 1234 asks the user: Try Again asks the system again, Exit records the denial.
    game.onRequestPermissionsResult(1234, storage, new int[] {PackageManager.PERMISSION_DENIED});
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Try Again", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    assertEquals("Exit", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    Launcher.click(ask, AlertDialog.BUTTON_POSITIVE);
    assertEquals(1234, shadow.getLastRequestedPermission().requestCode);
    game.onRequestPermissionsResult(1234, storage, new int[] {PackageManager.PERMISSION_DENIED});
    Launcher.click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
    assertEquals("denied 1234", game.getPrefString("PermissionResult", null));

    // In this setup, phone state and storage are expected as granted and audio recording as
    // denied.
    assertEquals(PackageManager.PERMISSION_GRANTED, game.checkPermission(Manifest.permission.READ_PHONE_STATE));
    assertEquals(PackageManager.PERMISSION_GRANTED, game.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    assertEquals(PackageManager.PERMISSION_DENIED, game.checkPermission(Manifest.permission.RECORD_AUDIO));
  }

  @Test
  public void deviceAndWindowQueries() {
    assertTrue(game.getScreenSize() > 0);
    assertTrue(game.isLayoutSizeAtLeast(1));
    assertFalse(game.isLayoutSizeAtLeast(4));
    // Orientation 0 and the window's own width and height are what the engine gets back.
    assertEquals(0, game.getDeviceOrientation());
    assertEquals(game.getWindow().getAttributes().width, game.getNativeWidth());
    assertEquals(game.getWindow().getAttributes().height, game.getNativeHeight());
    // The -1 device id still maps keycodes. With META_SHIFT_ON the same key gives 'A'.
    assertEquals('a', game.getUnicodeChar(-1, KeyEvent.KEYCODE_A, 0));
    assertEquals('A', game.getUnicodeChar(-1, KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON));
    assertFalse(game.isHardKeyboardVisible());
    assertEquals(game.getFilesDir().getAbsolutePath(), game.getFilesDirectory());
    assertEquals(VOUtils.getBaseDir(game).getAbsolutePath(), game.getExternalStorageDirectory());
    assertEquals(game.getApplicationInfo().nativeLibraryDir, game.getNativeLibraryDirectory());
    assertFalse(game.hasLibrary("com.example.nothing"));
    // The game was set up in demo mode without the demo loop.
    assertTrue(game.isDemoMode());
    assertFalse(game.isDemoLoop());
  }

  @Test
  public void hapticsWakeLockAndPointerCapture() {
    // Haptic feedback follows the wake lock: acquiring enables it and releasing disables it again.
    game.acquireWakeLock();
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(game.getWindow().getDecorView().isHapticFeedbackEnabled());
    game.performHapticFeedback(0);
    game.releaseWakeLock();
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertFalse(game.getWindow().getDecorView().isHapticFeedbackEnabled());

    game.requestPointerCapture();
    // pointerCaptured follows the requests, and after a release the view no longer reports
    // capture.
    assertTrue(game.pointerCaptured);
    game.releasePointerCapture();
    assertFalse(game.pointerCaptured);
    assertFalse(game.hasPointerCapture());
  }

  @Test
  public void fatalErrorShowsItsMessageAndOkFinishes() {
    game.fatalError("Engine failure", "Out of video memory");
    // The dialog is posted to the main looper, so it only exists once the looper runs.
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog d = Launcher.showing("Out of video memory");
    assertEquals("Engine failure", String.valueOf(shadowOf(d).getTitle()));
    Launcher.click(d, AlertDialog.BUTTON_POSITIVE);
    // OK on the fatal error dialog finishes the activity.
    assertTrue(game.isFinishing());
  }

  @Test
  public void openBrowserAsksForTheWebPage() {
    game.openBrowser("https://www.example.com/help");
    Intent view = shadowOf(game).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://www.example.com/help", view.getDataString());
    // The page is sent as ACTION_VIEW with the URL and the type text/html.
    assertEquals("text/html", view.getType());
  }

  @Test
  public void inputDevicesAndTrimMemoryReachTheEngine() {
    // Startup already records calls, so only the entries added after this point are compared, in
    // call order.
    int before = GameEngine.calls.size();
    game.onInputDeviceAdded(5);
    game.onInputDeviceChanged(5);
    game.onInputDeviceRemoved(5);
    game.onTrimMemory(15);
    assertEquals(Arrays.asList("nativeOnInputDeviceAdded 5", "nativeOnInputDeviceChanged 5", "nativeOnInputDeviceRemoved 5",
        "onTrimMemoryNative 15"), GameEngine.calls.subList(before, GameEngine.calls.size()));
  }

  @Test
  public void pauseArmsTheBackgroundTimerAndResumeTurnsAStartedPurchaseUnfinished() throws Exception {
    // backgroundTimer is private, so it is read by reflection.
    java.lang.reflect.Field timer = VONativeActivity.class.getDeclaredField("backgroundTimer");
    timer.setAccessible(true);
    controller.pause();
    // Pausing arms the timer and resuming clears it.
    assertTrue(timer.get(game) != null);
    game.setPrefString("IAPstate", "started");
    game.getSharedPreferences("VODispatcher", 0).edit().putBoolean("purchaseStarted", true).commit();
    controller.resume();
    assertNull(timer.get(game));
    // A purchase marked started, with the purchaseStarted flag in the VODispatcher prefs, is
    // turned into "unfinished" on resume, and the flag is removed.
    assertEquals("unfinished", game.getPrefString("IAPstate", null));
    assertFalse(game.getSharedPreferences("VODispatcher", 0).contains("purchaseStarted"));

    game.setPrefString("IAPstate", "finished");
    controller.pause().resume();
    // A finished purchase is left as it is across pause and resume.
    assertEquals("finished", game.getPrefString("IAPstate", null));
  }

  @Test
  public void rawResourcesTheAppShips() {
    // The fd is 0 for an unknown name. For a known one, the length matches the shipped file in
    // res/raw, and the offset is at least 0.
    int fd = game.GetRawResourceFd("isrgrootx1");
    assertNotEquals(0, fd);
    assertEquals(new File("src/main/res/raw/isrgrootx1.crt").length(), game.GetRawResourceLength());
    assertTrue(game.GetRawResourceOffset() >= 0);
    assertEquals(0, game.GetRawResourceFd("no_such_resource"));
  }
}
