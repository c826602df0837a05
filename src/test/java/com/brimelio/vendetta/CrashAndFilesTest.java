/*
 * Several app paths are checked from trigger to visible effect. A native crash starts the
 * watchdog, whose report reaches a local server. The install referrer feeds the UID that the game
 * encodes for its signup page. oem.ini decides the platform number. Asset packs and expansion
 * files are found under fixed folders, with an app-bundle flag that switches expansion files off.
 * Each test starts from Launcher.freshProcess because tests here set statics such as isAppBundle
 * and VODispatcher.forceDemoLoop.
 */
package com.brimelio.vendetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.brimelio.vendetta.host.GameServers;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Crash reports, the install referrer and UID, asset packs, expansion files and the ini helpers. */
@RunWith(RobolectricTestRunner.class)
public class CrashAndFilesTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    Launcher.freshProcess();
  }

  @Test
  public void aNativeCrashStartsTheWatchdogWhichReportsIt() throws Exception {
    try (GameServers servers = new GameServers(tmp.newFolder("server")).useForTheApp()) {
      VONativeActivity game = Launcher.game(false, false).get();
      // Robolectric only records the service start, so the test builds the watchdog from that
      // recorded Intent and runs onStartCommand itself.
      game.nativeCrashed();
      Intent watchdog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
      assertEquals(WatchdogService.class.getName(), watchdog.getComponent().getClassName());
      WatchdogService service = Robolectric.buildService(WatchdogService.class, watchdog).create().startCommand(0, 1).get();
      Field fed = WatchdogService.class.getDeclaredField("watchdogFed");
      fed.setAccessible(true);
      // Once started, the watchdog counts as fed.
      assertEquals(true, fed.get(service));
      // The report is uploaded asynchronously, so the test waits until the server has received
      // one.
      Launcher.runUntil("the crash report", () -> !servers.reports.isEmpty());
      assertTrue(servers.reports.get(0).contains("************** Device Info **************"));
    }
  }

  /** The developer activity: a class that its debug APK lacks leaves it running, and it pauses as Android requires. */
  @Test
  public void theDelegatorWithoutItsClassStillPauses() {
    // The delegate class name names no class, and the activity must still get through setup and
    // onPause without throwing.
    Intent intent = new Intent().setClassName(context, VODelegator.class.getName()).putExtra("delegateClassName", "Missing");
    Robolectric.buildActivity(VODelegator.class, intent).setup().pause();
  }

  /** The store's install referrer broadcast, to the receiver that the manifest registers. */
  private void sendReferrer(String referrer) {
    // Setting the package makes the broadcast go only to this app's receiver.
    context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName()).putExtra("referrer", referrer));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void theUidCarriesTheReferrersThirdPartyIdAndOneGuid() throws Exception {
    sendReferrer("utm_source=partner");
    // A referrer without tp_uid stores nothing under that key.
    assertFalse("a referrer without a uid stores none", context.getSharedPreferences("VOUpdater", 0).contains("tp_uid"));
    sendReferrer("utm_source=partner&tp_uid=partner42");
    VOUID uid = new VOUID();
    String first = uid.makeUID(context);
    // The tp_uid from the second referrer appears as the tp field of the UID.
    assertTrue(first, first.contains("'tp='partner42'3133" + 7));
    // This keeps only the value between guid=' and the next quote.
    String guid = first.replaceAll(".*guid='([^']*)'.*", "$1");
    assertTrue(guid.startsWith("G"));
    assertTrue("one guid across calls", uid.makeUID(context).contains("guid='" + guid + "'"));
    // A stored ouid takes over from the third-party id: the UID then carries ouid and has no tp
    // field.
    context.getSharedPreferences("VOUpdater", 0).edit().putString("ouid", "outlaw7").commit();
    String withOuid = uid.makeUID(context);
    assertTrue(withOuid, withOuid.contains("'ouid='outlaw7'3133") && !withOuid.contains("tp="));

    VONativeActivity game = Launcher.game(false, false).get();
    String encoded = game.getUID();
    // getUID returns a URL-encoded string: decoding it and encoding it again gives it back
    // unchanged.
    assertEquals(encoded, java.net.URLEncoder.encode(URLDecoder.decode(encoded, "UTF-8")));
    // Decoded, it is one character longer than makeUID's output, the same growth that
    // sepulchreKeepsItsForm checks.
    assertEquals(withOuid.length() + 1, URLDecoder.decode(encoded, "UTF-8").length());
    game.openSignupPage();
    Intent page = shadowOf(game).getNextStartedActivity();
    // Other activities may have started first, so these are skipped until the browser's
    // ACTION_VIEW.
    while (page != null && !Intent.ACTION_VIEW.equals(page.getAction())) {
      page = shadowOf(game).getNextStartedActivity();
    }
    assertTrue(page.getDataString().startsWith("https://www.game.example/x/newacct?uid="));
  }

  @Test
  public void platformComesFromOemIni() throws Exception {
    VOUID uid = new VOUID();
    File oem = new File(VOUtils.getBaseDir(context), "oem.ini");
    // Without oem.ini the platform is 7, and makeOemIniFile writes that same 7.
    assertEquals(7, uid.getPlatform(context));
    VOUtils.makeOemIniFile(context);
    assertEquals("7", VOUtils.getIniValue(oem.getPath(), "oem", "oemid"));
    VOUtils.setIniValue(oem.getPath(), "oem", "oemid", "24");
    // An oemid of 24 is taken as written, while 11 and the non-numeric x both fall back to 7.
    assertEquals(24, uid.getPlatform(context));
    VOUtils.setIniValue(oem.getPath(), "oem", "oemid", "11");
    assertEquals(7, uid.getPlatform(context));
    VOUtils.setIniValue(oem.getPath(), "oem", "oemid", "x");
    assertEquals(7, uid.getPlatform(context));
    VOUtils.makeOemIniFile(context);
    assertEquals("an existing oem.ini is kept", "x", VOUtils.getIniValue(oem.getPath(), "oem", "oemid"));
    // An ini file that is not there gives null.
    assertNull(VOUtils.getIniValue(new File(oem.getParent(), "none.ini").getPath(), "oem", "oemid"));
  }

  @Test
  public void sepulchreKeepsItsForm() {
    VOUID uid = new VOUID();
    String in = "mac='x'aid='y'guid='G1'tp='z'31337";
    String out = uid.sepulchre(in);
    // The output is one character longer than its input, and its first character is below 127.
    assertEquals(in.length() + 1, out.length());
    assertTrue(out.charAt(0) < 127);
    assertNotEquals(in, out.substring(1));
    // Both strings are runs of 'a', built by replacing the NUL chars of a new array. 200
    // characters are accepted, while 201 give "fail".
    assertNotEquals("fail", uid.sepulchre(new String(new char[200]).replace('\0', 'a')));
    assertEquals("fail", uid.sepulchre(new String(new char[201]).replace('\0', 'a')));
  }

  @Test
  public void assetPacksAndExpansionFilesForTheEngine() throws Exception {
    VONativeActivity game = Launcher.game(false, false).get();
    assertFalse(game.IsOBBBypassed());
    // With no pack installed, both pack names are null, the location is empty, and offset and size
    // are 0.
    assertNull(game.GetAssetPackName(0));
    assertNull(game.GetAssetPackName(1));
    assertEquals("", game.GetAssetPackAssetLocation("assetpack0", "game/media.rlb"));
    assertEquals(0, game.GetAssetPackAssetOffset("assetpack0", "game/media.rlb"));
    assertEquals(0, game.GetAssetPackAssetSize("assetpack0", "game/media.rlb"));

    // A pack's asset sits at files/assetpacks/<pack>/assets/<path>. The engine gets that absolute
    // path, offset 0 and the file's length, 1234.
    File media = new File(context.getFilesDir(), "assetpacks/assetpack0/assets/game/media.rlb");
    media.getParentFile().mkdirs();
    Files.write(media.toPath(), new byte[1234]);
    assertEquals(media.getAbsolutePath(), game.GetAssetPackAssetLocation("assetpack0", "game/media.rlb"));
    assertEquals(0, game.GetAssetPackAssetOffset("assetpack0", "game/media.rlb"));
    assertEquals(1234, game.GetAssetPackAssetSize("assetpack0", "game/media.rlb"));

    assertNull(game.getFullExpansionFileName(true, 0));
    // The name follows VODownloaderActivity's pattern with 304 as the version for offset 0. That
    // is why offset 1, like the patch file, finds nothing.
    File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.brimelio.vendetta/main.304.com.brimelio.vendetta.obb");
    obb.getParentFile().mkdirs();
    obb.createNewFile();
    assertEquals(obb.getAbsolutePath(), game.getFullExpansionFileName(true, 0));
    assertNull("no patch file", game.getFullExpansionFileName(false, 0));
    assertNull("another version", game.getFullExpansionFileName(true, 1));
    Field bundle = VONativeActivity.class.getDeclaredField("isAppBundle");
    bundle.setAccessible(true);
    // isAppBundle is a static, so setting it on null changes it for the whole class. With it set,
    // no expansion file is named and the OBB counts as bypassed.
    bundle.set(null, true);
    assertNull("an app bundle has no expansion file", game.getFullExpansionFileName(true, 0));
    assertTrue(game.IsOBBBypassed());
  }

  @Test
  public void theLauncherNamesTheExpansionFileOrGivesEmpty() throws Exception {
    VOUpdater launcher = Robolectric.buildActivity(VOUpdater.class).get();
    // The launcher gives an empty string where the game gives null. As an app bundle it names
    // media.rlb instead.
    assertEquals("", launcher.getFullExpansionFileName(true, 0));
    Field bundle = VOUpdater.class.getDeclaredField("isAppBundle");
    bundle.setAccessible(true);
    bundle.set(null, true);
    assertEquals("media.rlb", launcher.getFullExpansionFileName(true, 0));
  }

  @Test
  public void theBaseDirIsTheAppsExternalFolderOrTheLegacyOne() {
    File base = VOUtils.getBaseDir(context);
    // The legacy folder is used whenever it exists, except in the demo loop, which always keeps
    // the app's external files folder.
    assertEquals(context.getExternalFilesDir(null), base);
    File legacy = new File(Environment.getExternalStorageDirectory(), "VendettaOnline");
    legacy.mkdirs();
    assertEquals(legacy, VOUtils.getBaseDir(context));
    VODispatcher.forceDemoLoop = true;
    assertEquals("the demo loop never uses the legacy folder", context.getExternalFilesDir(null), VOUtils.getBaseDir(context));
  }

  @Test
  public void theAlarmStartsTheDownloaderWhoseLicenceCheckRefuses() throws Exception {
    new VODownloaderAlarmReceiver().onReceive(context, new Intent());
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(VODownloaderService.class.getName(), started.getComponent().getClassName());
    // The downloader's licence check refuses, so the service stops itself, and no expansion file
    // exists afterwards.
    VODownloaderService service = Robolectric.buildService(VODownloaderService.class, started).create().startCommand(0, 1).get();
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertNull(VODownloaderActivity.getFullExpansionFileNameAndPath(true, 0, context));

    File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.brimelio.vendetta/main.304.com.brimelio.vendetta.obb");
    obb.getParentFile().mkdirs();
    // With a main expansion file of the expected name already there, the alarm starts no service.
    Files.write(obb.toPath(), new byte[] {1});
    new VODownloaderAlarmReceiver().onReceive(context, new Intent());
    assertNull("with the file there no download starts", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
  }
}
