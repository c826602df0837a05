// Stand-in for the game's servers, on 127.0.0.1 only: the update server (a manifest for a folder
// of files, and the files themselves with Range support), the web RPC server, the bug report
// server, all over HTTPS with the key store in stubs/server, and the UDP metrics collector. Plain:
// no game logic. useForTheApp() points the app's server settings (README) at it.
package com.brimelio.vendetta.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GameServers implements AutoCloseable {
  private static final String KEY_STORE = "stubs/server/server.p12";
  private static final char[] PASSWORD = "stand-in".toCharArray();

  /** The folder whose files the update server lists and serves. */
  public final File files;
  /** Lines the manifest lists after the folder's files, as "relative/path|URL". */
  public final List<String> extraLines = Collections.synchronizedList(new ArrayList<>());
  /**
   * RPC answers to give, in order: "accept" (the request's eol), "refuse", or an HTTP status. With
   * none queued it refuses: the app's RPCs are purchase checks, and only a test's own call accepts one.
   */
  public final Deque<String> rpcAnswers = new ConcurrentLinkedDeque<>();
  /** Each request as "METHOD path?query [Range]". */
  public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  /** Each RPC call as "cmd body". */
  public final List<String> rpcCalls = Collections.synchronizedList(new ArrayList<>());
  /** Each bug report as "query\nbody". */
  public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
  /** Each metric line received. */
  public final List<String> metrics = Collections.synchronizedList(new ArrayList<>());

  private final HttpsServer https;
  private final DatagramSocket udp;

  public GameServers(File files) throws Exception {
    this.files = files;
    InetAddress local = InetAddress.getByName("127.0.0.1");
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(KEY_STORE)) {
      ks.load(in, PASSWORD);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, PASSWORD);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    https = HttpsServer.create(new InetSocketAddress(local, 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    https.createContext("/x/manifest/", this::manifest);
    https.createContext("/files/", this::file);
    https.createContext("/rpc/", this::rpc);
    https.createContext("/bug/", this::bug);
    https.setExecutor(Executors.newCachedThreadPool());
    https.start();
    udp = new DatagramSocket(0, local);
    Thread collector = new Thread(this::collect, "metrics collector");
    collector.setDaemon(true);
    collector.start();
  }

  public String url() {
    return "https://127.0.0.1:" + https.getAddress().getPort() + "/";
  }

  /** Points the app's server settings at this stand-in. */
  public GameServers useForTheApp() {
    System.setProperty("game.updateURL", url() + "x/");
    System.setProperty("game.webURL", url() + "rpc/");
    System.setProperty("game.bugURL", url() + "bug/");
    System.setProperty("game.metricsHost", "127.0.0.1");
    System.setProperty("game.metricsPort", String.valueOf(udp.getLocalPort()));
    return this;
  }

  private List<Path> listFiles() throws IOException {
    if (!files.isDirectory()) {
      return Collections.emptyList();
    }
    try (Stream<Path> s = Files.walk(files.toPath())) {
      return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
    }
  }

  /** First line the byte total, then "relative/path|URL" a file. */
  private void manifest(HttpExchange ex) throws IOException {
    record(ex);
    StringBuilder lines = new StringBuilder();
    long total = 0;
    for (Path p : listFiles()) {
      String rel = files.toPath().relativize(p).toString().replace(File.separatorChar, '/');
      total += Files.size(p);
      lines.append(rel).append('|').append(url()).append("files/").append(rel).append('\n');
    }
    for (String line : extraLines) {
      lines.append(line).append('\n');
    }
    send(ex, 200, total + "\n" + lines);
  }

  private void file(HttpExchange ex) throws IOException {
    record(ex);
    File f = new File(files, ex.getRequestURI().getPath().substring("/files/".length()));
    if (!f.isFile()) {
      send(ex, 404, "not found");
      return;
    }
    long length = f.length();
    long from = 0;
    String range = ex.getRequestHeaders().getFirst("Range");
    if (range != null && range.startsWith("bytes=")) {
      from = Long.parseLong(range.substring(6, range.indexOf('-')));
      if (from >= length) {
        send(ex, 416, "");
        return;
      }
      ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
    }
    ex.sendResponseHeaders(range != null ? 206 : 200, length - from);
    try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
      in.seek(from);
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
      }
    }
  }

  private void rpc(HttpExchange ex) throws IOException {
    record(ex);
    String cmd = ex.getRequestURI().getPath().substring("/rpc/".length());
    rpcCalls.add(cmd + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String query = ex.getRequestURI().getQuery();
    String eol = query != null && query.startsWith("eol=") ? query.substring(4) : "";
    String answer = rpcAnswers.isEmpty() ? "refuse" : rpcAnswers.poll();
    if (answer.equals("accept")) {
      send(ex, 200, eol);
    } else if (answer.equals("refuse")) {
      send(ex, 200, "refused");
    } else {
      send(ex, Integer.parseInt(answer), "error");
    }
  }

  private void bug(HttpExchange ex) throws IOException {
    record(ex);
    reports.add(ex.getRequestURI().getQuery() + "\n" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    send(ex, 200, "thanks");
  }

  private void collect() {
    byte[] buf = new byte[4096];
    while (!udp.isClosed()) {
      DatagramPacket p = new DatagramPacket(buf, buf.length);
      try {
        udp.receive(p);
        metrics.add(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
      } catch (IOException e) {
        return;
      }
    }
  }

  private void record(HttpExchange ex) {
    String range = ex.getRequestHeaders().getFirst("Range");
    requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + (range == null ? "" : " " + range));
  }

  private static void send(HttpExchange ex, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    https.stop(0);
    udp.close();
  }
}
