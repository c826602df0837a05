/*
 * Tests the launcher's asset download against a local GameServers instance that the app is pointed
 * at. setUp gives each test a reset process state, a data folder holding an old media.rlb and
 * ample free blocks, so the launcher checks the server's manifest for new assets. Each test puts
 * files on the server with serve and may add extra manifest lines. downloadNow answers the
 * new-assets question and records every status line. The tests then check the files on disk, the
 * servers' request and error-report logs, and the dialogs.
 */
package com.brimelio.vendetta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;

import com.brimelio.vendetta.host.GameServers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The launcher's media download from the update server's manifest, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaDownloadTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private GameServers servers;
  private File data;
  /**
   * Every text the static status line takes after downloadNow attaches its listener, in order.
   */
  private final List<String> statusLines = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    Launcher.freshProcess();
    servers = new GameServers(tmp.newFolder("server")).useForTheApp();
    data = VOUtils.getBaseDir(RuntimeEnvironment.getApplication());
    data.mkdirs();
    // An earlier install: media.rlb makes the launcher check the manifest for new assets.
    Files.write(new File(data, "media.rlb").toPath(), new byte[] {1});
    // 900,000 free blocks are far above the 122,070 at which the launcher stops asking for space,
    // so no space question comes between the launcher and the download.
    ShadowStatFs.registerStats(data, 1_000_000, 900_000, 900_000);
  }

  @After
  public void tearDown() {
    servers.close();
  }

  /**
   * Writes random bytes seeded with the size, so the same size always gives the same content. It
   * creates parent folders for nested names and returns the bytes to compare with what lands
   * locally.
   */
  private byte[] serve(String name, int size) throws IOException {
    byte[] bytes = new byte[size];
    new Random(size).nextBytes(bytes);
    File f = new File(servers.files, name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), bytes);
    return bytes;
  }

  /**
   * Starts the launcher, answers the new-assets question with Download Now, and records the
   * status line. The lines given join the manifest for the download, after the check.
   */
  private VOUpdater downloadNow(String... lines) {
    VOUpdater launcher = Launcher.start();
    AlertDialog question = Launcher.dialog("Improved graphics assets are available");
    // The extra lines are added only after the question shows, so the check that raised it saw
    // only the served files; the download then meets these lines too.
    servers.extraLines.addAll(Arrays.asList(lines));
    // Attached before the click so the first status of the download is already recorded.
    VOUpdater.statline.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int a, int b, int c) {
      }

      public void onTextChanged(CharSequence s, int a, int b, int c) {
      }

      public void afterTextChanged(Editable s) {
        statusLines.add(s.toString());
      }
    });
    Launcher.click(question, AlertDialog.BUTTON_POSITIVE);
    return launcher;
  }

  @Test
  public void everyListedFileLandsAndTheStatusCountsThem() throws Exception {
    byte[] media10 = serve("media10.rlb", 300_000);
    byte[] lib = serve("drivers/libgkvc.so", 20_000);
    // Two files are served, so the status counts to two.
    VOUpdater launcher = downloadNow();
    Intent game = Launcher.nextStarted(launcher);

    assertEquals(VONativeActivity.class.getName(), game.getComponent().getClassName());
    assertArrayEquals(media10, Files.readAllBytes(new File(data, "media10.rlb").toPath()));
    assertArrayEquals(lib, Files.readAllBytes(new File(data, "drivers/libgkvc.so").toPath()));
    assertTrue(statusLines.toString(), statusLines.contains("Downloading assets (1/2)..."));
    assertTrue(statusLines.toString(), statusLines.contains("Downloading assets (2/2)..."));
    // The progress bar is left at 100 when every file has landed.
    assertEquals(100, VOUpdater.progbar.getProgress());
    assertFalse("the manifest is removed when done", new File(data, "manifest").exists());
  }

  @Test
  public void aPartialRlbFileResumes() throws Exception {
    byte[] media10 = serve("media10.rlb", 100_000);
    // The first 40,000 bytes are already local, so the launcher asks for the rest with a range
    // beginning at 40000.
    Files.write(new File(data, "media10.rlb").toPath(), Arrays.copyOf(media10, 40_000));
    Launcher.nextStarted(downloadNow());
    assertArrayEquals(media10, Files.readAllBytes(new File(data, "media10.rlb").toPath()));
    assertTrue(servers.requests.toString(), servers.requests.contains("GET /files/media10.rlb bytes=40000-"));
  }

  @Test
  public void anEntryOutsideTheDataFolderIsRefused() throws Exception {
    serve("media10.rlb", 1000);
    // Manifest lines are name|url. This name would land in the parent of the data folder, so the
    // entry is refused without fetching its URL, while media10.rlb is still downloaded.
    Launcher.nextStarted(downloadNow("../outside.rlb|" + servers.url() + "files/elsewhere.rlb"));
    assertFalse(new File(data.getParentFile(), "outside.rlb").exists());
    assertTrue(new File(data, "media10.rlb").exists());
    assertEquals(servers.requests.toString(), 0, servers.requests.stream().filter(r -> r.startsWith("GET /files/elsewhere.rlb")).count());
  }

  @Test
  public void fiveShortTriesThenTheFallbackHostThenTheFailureDialog() throws Exception {
    serve("media10.rlb", 1000);
    // The first host of this entry cannot be reached. Five tries there are followed by five at the
    // fallback host with the same file name, and then the failure dialog.
    downloadNow("gone.rlb|http://download.nvidia.com/tegrazone/payload/vendettaonline/gone.rlb");
    AlertDialog failed = Launcher.dialog("Download Failure");
    assertNotNull(failed);
    // Error reports can still arrive after the dialog shows, so the test waits for all ten before
    // counting them.
    Launcher.runUntil("ten error reports", () -> servers.reports.size() >= 10);
    List<String> reports = new ArrayList<>(servers.reports);
    assertEquals(5, reports.stream().filter(r -> r.contains("from http://download.nvidia.com/")).count());
    assertEquals(5, reports.stream().filter(r -> r.contains("from https://download.mirror-host.example/gone.rlb")).count());
    assertTrue("OK ends the launcher", Launcher.exits(() -> Launcher.click(failed, AlertDialog.BUTTON_POSITIVE)));
  }

  @Test
  public void checkOnlyModeAsksOnlyWhenEveryListedFileIsOnTheServer() throws Exception {
    serve("media10.rlb", 1000);
    // This line is added before the launcher starts, so the check sees a file the server does not
    // have.
    servers.extraLines.add("missing.rlb|" + servers.url() + "files/missing.rlb");
    VOUpdater launcher = Launcher.start();
    // The missing file fails the check: no question, the update goes on to the game.
    Launcher.nextStarted(launcher);
    assertEquals(null, Launcher.showing("Improved graphics assets are available"));
    assertTrue(servers.requests.toString(), servers.requests.contains("GET /files/missing.rlb"));
    // Without the question nothing is fetched, not even the file that is served.
    assertFalse("nothing was downloaded", new File(data, "media10.rlb").exists());
  }
}
