/*
 * Runs the app's web RPC, bug report and metrics code against local HTTPS and UDP servers, and
 * checks what those servers receive. setUp starts a GameServers on a fresh temporary folder and
 * points the app at it through system properties. tearDown closes the servers. Each test queues
 * answers or writes files, triggers a VOWeb, WatchdogService, VOSSLSocketFactory or VOUtils call,
 * and then reads the servers' recorded calls, reports or metrics, or the prefs the app wrote.
 */
package com.brimelio.vendetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.brimelio.vendetta.host.GameServers;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web RPC, bug report and metrics jobs against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
  /**
   * The rule gives each test a new, empty folder for the update server to list and serve.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private GameServers servers;
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    // useForTheApp sets the game.* system properties to this server's random port, so it has to
    // run before any app code reads them.
    servers = new GameServers(tmp.newFolder("server")).useForTheApp();
  }

  @After
  public void tearDown() {
    // Stops the HTTPS server and closes the UDP socket, which also ends the metrics collector
    // thread's receive loop.
    servers.close();
  }

  /**
   * The server records each call as "cmd body", so the user value arrives form-encoded, with the
   * space as '+'.
   */
  private String call() {
    Bundle params = new Bundle();
    params.putString("user", "pilot one");
    return new VOWeb().call("googleIAP", params, context);
  }

  private SharedPreferences prefs() {
    return context.getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
  }

  @Test
  public void rpcIsOkOnlyWhenTheServerEchoesTheEol() {
    // One "accept" is queued, so the first call gets its own eol echoed back and yields "ok". The
    // queue is then empty, so the second call is answered "refused" and yields "failed".
    servers.rpcAnswers.add("accept");
    assertEquals("ok", call());
    assertEquals("googleIAP user=pilot+one", servers.rpcCalls.get(0));
    assertEquals("failed", call());
  }

  @Test
  public void rpcErrorsAreKeptInThePrefs() {
    // "503" is sent as the HTTP status, so VOWeb answers "error" and keeps both the code and its
    // reason phrase.
    servers.rpcAnswers.add("503");
    assertEquals("error", call());
    assertEquals("503", prefs().getString("httperrorcode", null));
    assertEquals("Service Unavailable", prefs().getString("httperrorstring", null));

    // The .invalid domain never resolves, so no HTTP status exists. The property stays changed
    // only until the next setUp calls useForTheApp again.
    System.setProperty("game.webURL", "https://no-such-host.invalid/x/");
    assertEquals("error", call());
    assertEquals("2", prefs().getString("httperrorcode", null));
    assertTrue(prefs().getString("httperrorstring", "").contains("UnknownHostException"));
  }

  /** The factory VOWeb.call gives HTTPS below SDK 21: the client's layered socket keeps the default suites. */
  @Test
  public void theOlderPlatformsSocketFactoryEnablesOnlyTheDefaultSuites() throws Exception {
    SSLSocketFactory platform = SSLContext.getDefault().getSocketFactory();
    // Port 0 picks a free port, and the connection completes in the listener's backlog without
    // accept(). No handshake runs, because only the enabled suites are read.
    try (ServerSocket listener = new ServerSocket(0);
        Socket plain = new Socket("127.0.0.1", listener.getLocalPort());
        SSLSocket tls = new VOSSLSocketFactory(platform).createSocket(plain, "127.0.0.1", listener.getLocalPort(), true)) {
      List<String> enabled = Arrays.asList(tls.getEnabledCipherSuites());
      assertTrue(enabled.toString(), Arrays.asList(platform.getDefaultCipherSuites()).containsAll(enabled));
    }
  }

  @Test
  public void sendLogPostsTheTextWithTheDeviceLines() {
    WatchdogService.sendLog_async("pilot one", "something broke");
    // The report is read without waiting, so the post has finished by the time sendLog_async
    // returns here. A report is the query line, a newline, then the body.
    String report = servers.reports.get(0);
    assertTrue(report, report.startsWith("username=pilot+one&platform=Android\nsomething broke\n"));
    assertTrue(report, report.contains("android.os.Build.VERSION.SDK_INT = 35"));
  }

  @Test
  public void theWatchdogServiceSendsOneBugReportWithTheUserAndTheLogs() throws Exception {
    File base = VOUtils.getBaseDir(context);
    base.mkdirs();
    // The service takes the user name from config.ini, which gives "username=pilot" in the query.
    Files.write(new File(base, "config.ini").toPath(), "[Vendetta]\nUsername = pilot\n".getBytes());
    Files.write(new File(base, "crash2.log").toPath(), "the crash trace".getBytes());
    Robolectric.setupService(WatchdogService.class);
    // runUntil keeps running tasks until the report arrives, because the service sends it from
    // background work.
    Launcher.runUntil("the bug report", () -> !servers.reports.isEmpty());
    String report = servers.reports.get(0);
    assertTrue(report, report.startsWith("username=pilot&platform=Android\n"));
    assertTrue(report, report.contains("************** crash2.log **************\nthe crash trace"));
    assertTrue(report, report.contains("apk version = 369"));
    assertFalse("the crash log is reported once", new File(base, "crash2.log").exists());
  }

  @Test
  public void aBugReportWhoseLogcatOutlastsTheTimeoutGoesWithoutIt() throws Exception {
    Robolectric.setupService(WatchdogService.class);
    Thread.sleep(5500); // the main thread is busy past the 5 s timeout, so the logcat task is cancelled
    Launcher.runUntil("the bug report", () -> !servers.reports.isEmpty());
    assertTrue(servers.reports.get(0), servers.reports.get(0).contains("\nlogcat didn't finish in time.\n"));
  }

  @Test
  public void analyticsGoToTheCollectorAsPrefixNameValueTime() {
    VOUtils.SendAnalytic("fps", 59.5f);
    Launcher.runUntil("the metric", () -> !servers.metrics.isEmpty());
    // trim drops any line end before the split into prefix.name, value and time.
    String[] parts = servers.metrics.get(0).trim().split(" ");
    assertEquals("vometrics.client.platform.android_arm.fps", parts[0]);
    assertEquals("59.5", parts[1]);
    assertEquals(3, parts.length);
    // Throws, and so fails the test, unless the third field is a whole number.
    Long.parseLong(parts[2]);
  }
}
