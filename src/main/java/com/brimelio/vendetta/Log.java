/*
 * Mirrors each message to Android's logcat. After Initialize has set a path, it also appends the
 * message with a timestamp, level and tag to that file; Close stops the file copy.
 */
package com.brimelio.vendetta;

import java.io.FileWriter;
import java.util.Date;

public class Log {
  private static String logname = null;
  private static final Boolean doLogging = true;

  public static void Initialize(String fn) {
    logname = fn;
  }

  public static void Close() {
    logname = null;
  }

  /**
   * Opens the file in append mode for every message and closes it at once; write failures are
   * swallowed, so logging never throws into the caller.
   */
  private static void write(String level, String tag, String msg) {
    if(doLogging && logname != null) {
      try (FileWriter o = new FileWriter(logname,true)) {
        o.write("["+(new Date().toString())+"] "+level+" : "+tag+" : "+msg+"\n");
      } catch (Exception e) {
      }
    }
  }

  /**
   * Each method returns logcat's own result, so callers see the same value as with
   * android.util.Log.
   */
  public static int e(String tag, String msg, Throwable tr) {
    write("e",tag,msg);
    return android.util.Log.e(tag,msg, tr);
  }

  public static int e(String tag, String msg) {
    write("e",tag,msg);
    return android.util.Log.e(tag,msg);
  }

  public static int w(String tag, String msg) {
    write("w", tag, msg);
    return android.util.Log.w(tag,msg);
  }

  public static int i(String tag, String msg) {
    write("i",tag,msg);
    return android.util.Log.i(tag,msg);
  }

  public static int d(String tag, String msg) {
    write("d",tag,msg);
    return android.util.Log.d(tag,msg);
  }

  public static int v(String tag, String msg) {
    write("v",tag,msg);
    return android.util.Log.v(tag,msg);
  }

}
