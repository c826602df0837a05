/*
 * Tests the launcher activity's paths a user can meet, under Robolectric. Each test starts from a
 * reset process state, then shapes the device: the network, storage block counts, package
 * features, files in the data folder or the update client's script. It then starts VOUpdater and
 * waits, through the Launcher helpers, for a dialog or for the next activity start. Finally it
 * clicks buttons and checks the started intent, preferences, status lines, config.ini or that the
 * process asked to exit. Private VOUpdater fields and methods are reached by reflection where a
 * path needs a state the test device cannot produce.
 */
package com.brimelio.vendetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;

import com.brimelio.vendetta.host.GameServers;
import com.brimelio.vendetta.host.UpdateClient;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** The launcher's paths a user can meet, with their dialogs and buttons. */
@RunWith(RobolectricTestRunner.class)
public class LauncherPathsTest {
  /**
   * The Robolectric application, used for system services and for the launcher's base folder.
   */
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * The launcher's base folder, from VOUtils.getBaseDir. Tests put files in it, register storage
   * stats against its path and read config.ini from it.
   */
  private File data;

  @Before
  public void setUp() {
    // This must run before the launcher classes are used. The first call records their static
    // fields and later calls put them back, so a dialog, flag or oemid set by one test never
    // reaches the next.
    Launcher.freshProcess();
    // Cleared so that only a test that sets a script gets one; tearDown clears it again after each
    // test.
    UpdateClient.script = null;
    data = VOUtils.getBaseDir(context);
  }

  @After
  public void tearDown() {
    UpdateClient.script = null;
  }

  /**
   * Reads a private AlertDialog field of this launcher instance by name. An unknown name throws
   * NoSuchFieldException, and a field of another type fails the cast.
   */
  private static AlertDialog dialogField(VOUpdater launcher, String name) throws Exception {
    Field f = VOUpdater.class.getDeclaredField(name);
    f.setAccessible(true);
    return (AlertDialog) f.get(launcher);
  }

  /**
   * Marks both the mobile and the Wi-Fi network disconnected and leaves no active network, so
   * whichever of these the launcher queries through ConnectivityManager, it finds no connection.
   * Call it before Launcher.start.
   */
  private void offline() {
    ShadowConnectivityManager cm =
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
      cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
          type, 0, true, NetworkInfo.State.DISCONNECTED));
    }
    cm.setActiveNetworkInfo(null);
  }

  /**
   * AlertDialog creates its buttons only when it is first shown, so the dialog must have been
   * shown before this is called.
   */
  private static String positive(AlertDialog d) {
    return d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString();
  }

  /**
   * Requires both that the button exists and that it is VISIBLE, since AlertDialog keeps a button
   * it was given no text for but hides it.
   */
  private static boolean shows(AlertDialog d, int which) {
    return d.getButton(which) != null && d.getButton(which).getVisibility() == View.VISIBLE;
  }

  @Test
  public void offlineWithDataYesStartsTheTrainingSimulator() {
    // The network is cut before the launcher starts, so its first check already sees no
    // connection.
    offline();
    VOUpdater launcher = Launcher.start();
    AlertDialog d = Launcher.dialog("Internet Not Detected");
    assertTrue(shadowOf(d).getMessage().toString().contains("Offline Training Simulator"));
    Launcher.click(d, AlertDialog.BUTTON_POSITIVE);
    Intent game = Launcher.nextStarted(launcher);
    // Yes starts the game in the demo loop and not in the single demo.
    assertTrue(game.getBooleanExtra("runDemoLoop", false));
    assertFalse(game.getBooleanExtra("runDemo", true));
  }

  @Test
  public void offlineNoQuitsAndOemid24OffersOnlyOk() throws Exception {
    offline();
    VOUpdater launcher = Launcher.start();
    AlertDialog d = Launcher.dialog("Internet Not Detected");
    // No on the warning asks to end the process, and exits turns that request into a true result.
    assertTrue(Launcher.exits(() -> Launcher.click(d, AlertDialog.BUTTON_NEGATIVE)));

    Field oemid = VOUpdater.class.getDeclaredField("oemid");
    oemid.setAccessible(true);
    // oemid is static and is set on the class, so it changes the dialog built next; freshProcess
    // restores it for the following test.
    oemid.set(null, 24);
    Method make = VOUpdater.class.getDeclaredMethod("makeNoWifiWarningDialog");
    make.setAccessible(true);
    // The builder is called directly so the oemid 24 form can be checked without a second launch.
    AlertDialog ok = (AlertDialog) make.invoke(launcher);
    // Shown by hand so its buttons exist before they are read.
    ok.show();
    assertEquals("OK", positive(ok));
    // With oemid 24 there is only OK: the negative button is hidden, and the message no longer
    // offers the simulator.
    assertFalse(shows(ok, AlertDialog.BUTTON_NEGATIVE));
    assertFalse(shadowOf(ok).getMessage().toString().contains("Simulator"));
    assertTrue(Launcher.exits(() -> Launcher.click(ok, AlertDialog.BUTTON_POSITIVE)));
  }

  @Test
  public void tooLittleFreeSpaceAsksAndInstallAnywaysGoesOn() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // 500,000,000 bytes in 4096-byte blocks is 122070 blocks, rounded down: one block short asks.
    ShadowStatFs.registerStats(data, 1_000_000, 122_069, 122_069);
    VOUpdater launcher = Launcher.start();
    AlertDialog d = Launcher.dialog("requires 500 Megabytes free");
    // The message repeats the available block count as it was registered.
    assertTrue(shadowOf(d).getMessage().toString().contains("Available blocks: 122069"));
    assertEquals("Install anyways!", positive(d));
    // Install anyways! lets the launcher carry on, so an activity start follows.
    Launcher.click(d, AlertDialog.BUTTON_POSITIVE);
    assertNotNull(Launcher.nextStarted(launcher));
  }

  @Test
  public void exactlyEnoughFreeSpaceDoesNotAsk() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // 122,070 blocks of 4096 bytes is 499,998,720 bytes, a little under 500,000,000, yet no
    // question is asked, because the requirement is counted in whole blocks: 500,000,000 / 4096 =
    // 122,070.3, which rounds down to 122,070.
    ShadowStatFs.registerStats(data, 1_000_000, 122_070, 122_070);
    VOUpdater launcher = Launcher.start();
    assertNotNull(Launcher.nextStarted(launcher));
    assertNull(Launcher.showing("requires 500 Megabytes free"));
  }

  /**
   * Counts the UpdateClient log lines that begin with InitUpdateClient2. ShadowLog keeps the logs
   * of the whole test, so this counts runs across both launcher starts.
   */
  private static long updateRuns() {
    return ShadowLog.getLogsForTag("UpdateClient").stream().filter(l -> l.msg.startsWith("InitUpdateClient2")).count();
  }

  @Test
  public void spaceFreedWhileTheQuestionShowsCountsWhenTheLauncherIsStartedAgain() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowStatFs.registerStats(data, 1_000_000, 122_069, 122_069);
    // The first launcher is left waiting on the space question and never answered.
    Launcher.start();
    Launcher.dialog("requires 500 Megabytes free");
    // Registering stats again for the same path replaces the earlier figures, so the second start
    // sees exactly enough space.
    ShadowStatFs.registerStats(data, 1_000_000, 122_070, 122_070);
    VOUpdater again = Launcher.start();
    assertNotNull(Launcher.nextStarted(again));
    // The unanswered question of the first launcher must not start a second update alongside the
    // one the second launcher runs.
    assertEquals("the update runs once", 1, updateRuns());
  }

  @Test
  public void theSignupPageWithNoBrowserSaysSo() {
    VOUpdater launcher = Launcher.start();
    // Waits for the launcher's own start first, so the dialog below can only come from the signup
    // click.
    Launcher.nextStarted(launcher);
    // With checkActivities on, startActivity throws when no activity resolves the intent, as on a
    // device without a browser; the launcher must turn that into the dialog.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    launcher.onSignupClick(null);
    assertNotNull(Launcher.dialog("Unable to find application to view this content."));
  }

  @Test
  public void lowMemoryContinueGoesOnAndCancelQuits() throws Exception {
    offline();
    VOUpdater launcher = Launcher.start();
    Launcher.dialog("Internet Not Detected");
    // On this host the memory check does not raise the low-memory dialog, so the test shows the
    // already built dialog by hand. This assertion records that premise.
    assertTrue("this machine has more than 250000 kB", launcher.getMemTotal() > 250000L);
    AlertDialog mem = dialogField(launcher, "availablememD");
    mem.show();
    assertEquals("Continue", positive(mem));
    Launcher.click(mem, AlertDialog.BUTTON_POSITIVE);
    // Continue lets the update carry on to the game even though the device is offline.
    assertNotNull("the update goes on to the game", Launcher.nextStarted(launcher));
    // The same dialog instance is shown again to test its other button.
    mem.show();
    assertTrue(Launcher.exits(() -> Launcher.click(mem, AlertDialog.BUTTON_NEGATIVE)));
  }

  @Test
  public void aTvIsAskedOnceAndTheAnswerWritten() {
    // A device reporting the television feature is asked about TV mode.
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEVISION, true);
    VOUpdater launcher = Launcher.start();
    AlertDialog tv = Launcher.dialog("connected to a TV");
    Launcher.click(tv, AlertDialog.BUTTON_POSITIVE);
    // Yes writes mode 1 to config.ini in the data folder.
    assertEquals(1, VOUpdater.getTVMode(data + "/config.ini"));
    assertNotNull(Launcher.nextStarted(launcher));
    // The second play goes straight to an activity start, because the answer is read back from
    // config.ini rather than asked again.
    launcher.onPlayClick(null);
    assertNotNull("no second question", Launcher.nextStarted(launcher));
  }

  @Test
  public void aConsoleGetsTvModeWithoutAsking() {
    // Without a touchscreen the launcher writes TV mode 1 itself and shows no question.
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
    VOUpdater launcher = Launcher.start();
    assertNotNull(Launcher.nextStarted(launcher));
    assertNull(Launcher.showing("connected to a TV"));
    assertEquals(1, VOUpdater.getTVMode(data + "/config.ini"));
  }

  @Test
  public void newAssetsSkipKeepsTheOldOnes() throws Exception {
    // useForTheApp points the app at these servers, and try-with-resources closes them when the
    // test ends.
    try (GameServers servers =
        new GameServers(Files.createTempDirectory("server").toFile()).useForTheApp()) {
      // A media10.rlb on the server, with a media.rlb already in the data folder, makes the
      // launcher ask about new assets.
      Files.write(new File(servers.files, "media10.rlb").toPath(), new byte[100]);
      data.mkdirs();
      Files.write(new File(data, "media.rlb").toPath(), new byte[] {1});
      VOUpdater launcher = Launcher.start();
      AlertDialog d = Launcher.dialog("Improved graphics assets are available");
      assertEquals("Skip until Later", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
      Launcher.click(d, AlertDialog.BUTTON_NEGATIVE);
      assertNotNull(Launcher.nextStarted(launcher));
      // Skip until Later leaves the old assets in place: media10.rlb is never fetched.
      assertFalse(new File(data, "media10.rlb").exists());
    }
  }

  @Test
  public void aFailedUpdaterConnectionOffersTheSimulatorOrQuits() {
    // The scripted update client reports a failed connection as its only status.
    UpdateClient.script = new String[] {"status:Connection failed"};
    VOUpdater launcher = Launcher.start();
    AlertDialog d = Launcher.dialog("Update Failure");
    // The update flag is already down when the failure dialog shows, so nothing else is left
    // running.
    assertFalse("the update task stopped", VOUpdater.updateOngoing);
    Launcher.click(d, AlertDialog.BUTTON_POSITIVE);
    // The positive answer starts the game in the demo loop, as in the offline case.
    assertTrue(Launcher.nextStarted(launcher).getBooleanExtra("runDemoLoop", false));
    d.show();
    assertTrue(Launcher.exits(() -> Launcher.click(d, AlertDialog.BUTTON_NEGATIVE)));
    // The status line reads Download failed. once the failure has been handled.
    assertEquals("Download failed.", VOUpdater.statline.getText().toString());
  }

  @Test
  public void aTimedOutUpdaterConnectionQuitsOnOk() {
    // A timed-out connection gets its own dialog, which offers only quitting and no simulator.
    UpdateClient.script = new String[] {"status:Connection timed out"};
    Launcher.start();
    AlertDialog d = Launcher.dialog("Update Timed Out");
    assertTrue(Launcher.exits(() -> Launcher.click(d, AlertDialog.BUTTON_POSITIVE)));
    assertEquals("Download timed out.", VOUpdater.statline.getText().toString());
  }

  @Test
  public void aNewerLauncherApkSendsAStoreBuildToTheStore() throws Exception {
    data.mkdirs();
    // With this APK in the data folder under the launcher's debug name, the launcher asks the user
    // to install from the Play Store instead.
    Files.copy(getClass().getResourceAsStream("/newer-launcher.apk"), new File(data, "VendettaOnline-debug.apk").toPath());
    VOUpdater launcher = Launcher.start();
    AlertDialog d = Launcher.dialog("install the latest version from the Google Play Store");
    Launcher.click(d, AlertDialog.BUTTON_POSITIVE);
    assertNotNull("OK goes on to play", Launcher.nextStarted(launcher));
  }

  @Test
  public void installFailuresAreCountedAndReportedAfterTwo() throws Exception {
    data.mkdirs();
    Files.copy(getClass().getResourceAsStream("/newer-launcher.apk"), new File(data, "VendettaOnline-debug.apk").toPath());
    VOUpdater launcher = Launcher.start();
    Launcher.dialog("Google Play Store");
    // The three private methods are driven directly: recordIntentionTo raises the apk_install
    // flag, checkForAPKFailure sees that flag and counts a failure, and failureAlerts shows the
    // alert once the count is high enough.
    Method record = VOUpdater.class.getDeclaredMethod("recordIntentionTo", String.class);
    Method check = VOUpdater.class.getDeclaredMethod("checkForAPKFailure", String.class);
    Method alerts = VOUpdater.class.getDeclaredMethod("failureAlerts");
    for (Method m : new Method[] {record, check, alerts}) {
      m.setAccessible(true);
    }
    // Each record and check pair adds one to apk_install_failures and lowers the flag again,
    // giving 1 and then 2.
    for (int i = 1; i <= 2; i++) {
      record.invoke(launcher, "apk_install");
      check.invoke(launcher, "apk_install");
      assertEquals(i, launcher.getPreferences(0).getInt("apk_install_failures", 0));
      assertFalse("each attempt counts once", launcher.getPreferences(0).getBoolean("apk_install", true));
    }
    // A check with no record before it finds the flag down and leaves the count at 2.
    check.invoke(launcher, "apk_install");
    assertEquals(2, launcher.getPreferences(0).getInt("apk_install_failures", 0));
    alerts.invoke(launcher);
    AlertDialog twice = Launcher.dialog("failed twice in a row");
    Launcher.click(twice, AlertDialog.BUTTON_POSITIVE);
    // The count was 2 before the alert; OK adds one more, giving 3.
    assertEquals("OK counts past the alert", 3, launcher.getPreferences(0).getInt("apk_install_failures", 0));

  }

  @Test
  public void anInstallThatTookEffectStartsTheCountAgain() throws Exception {
    VOUpdater launcher = Launcher.start();
    Launcher.nextStarted(launcher);
    // One earlier failure is stored before a record and check pair runs.
    launcher.getPreferences(0).edit().putInt("apk_install_failures", 1).commit();
    Method record = VOUpdater.class.getDeclaredMethod("recordIntentionTo", String.class);
    Method check = VOUpdater.class.getDeclaredMethod("checkForAPKFailure", String.class);
    record.setAccessible(true);
    check.setAccessible(true);
    record.invoke(launcher, "apk_install");
    check.invoke(launcher, "apk_install");
    // Without the newer APK in the data folder, the same pair resets the count to 0 instead of
    // adding to it. The default of -1 makes a missing key fail the assertion rather than read as
    // 0.
    assertEquals(0, launcher.getPreferences(0).getInt("apk_install_failures", -1));
  }

  @Test
  public void cancelAndBackEndTheProcess() {
    VOUpdater launcher = Launcher.start();
    // Waits for the launcher's normal start so that cancel and back act on a launcher that has
    // finished launching.
    Launcher.nextStarted(launcher);
    assertTrue(Launcher.exits(() -> launcher.onCancelClick(null)));
    // Cancel sets the static cancel flag as well as asking to exit.
    assertTrue(VOUpdater.cancel);
    assertTrue(Launcher.exits(launcher::onBackPressed));
  }

  @Test
  public void pubProgShowsProgressMessagesAndForwardsTheRestToTheRunningUpdate() {
    // The script sends a progress message and then a final status, so the status line ends at
    // Patching.
    UpdateClient.script = new String[] {"progmsg:Checking: 3 files", "status:Patching"};
    VOUpdater launcher = Launcher.start();
    Launcher.nextStarted(launcher);
    assertEquals("Patching", VOUpdater.statline.getText().toString());
    launcher.pubProg("progmsg:a:b");
    // Only the text after the first colon is shown; later colons stay part of the message.
    assertEquals("a:b", VOUpdater.statline2.getText().toString());
    launcher.pubProg("status:ignored once the update is done");
    // Once the update is done, a status message no longer changes the status line.
    assertEquals("Patching", VOUpdater.statline.getText().toString());
  }
}
