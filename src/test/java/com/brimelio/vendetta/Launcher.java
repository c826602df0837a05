package com.brimelio.vendetta;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives the launcher as a user's device would: the main looper runs while its background tasks work. */
final class Launcher {
  private Launcher() {
  }

  /**
   * Each static field of the three classes, with its value on the first call. Empty means nothing
   * has been recorded yet.
   */
  private static final Map<Field, Object> FIRST = new HashMap<>();

  /**
   * Gives the app's classes their static state as a new process has it: the first call records
   * it, later calls put it back, so each test of a class starts the launcher as on a new launch.
   */
  static void freshProcess() {
    try {
      if (FIRST.isEmpty()) {
        for (Class<?> c : new Class<?>[] {VOUpdater.class, VONativeActivity.class, VODispatcher.class}) {
          for (Field f : c.getDeclaredFields()) {
            // Finals are left out because reflection cannot set a static final field, and a new
            // process has the same values for them anyway.
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
              // Private fields need this before get and set.
              f.setAccessible(true);
              FIRST.put(f, f.get(null));
            }
          }
        }
      } else {
        for (Map.Entry<Field, Object> e : FIRST.entrySet()) {
          e.getKey().set(null, e.getValue());
        }
      }
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Created once and reused by every later call.
   */
  private static SecurityManager guard;

  /** Runs what should end the process, and tells whether it asked to: the exit becomes an exception. */
  @SuppressWarnings("removal")
  static boolean exits(Runnable r) {
    try {
      if (guard == null) {
        // A relative path, so tests must run with the module root as the working directory.
        URL classes = new File("target/test-classes").toURI().toURL();
        // ExitGuard is loaded again from the compiled test classes by a loader whose parent is the
        // platform loader, not by the loader running this test.
        ClassLoader plain = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader());
        guard = (SecurityManager) plain.loadClass(ExitGuard.class.getName()).getDeclaredConstructor().newInstance();
      }
    } catch (ReflectiveOperationException | MalformedURLException e) {
      throw new AssertionError(e);
    }
    System.setSecurityManager(guard);
    try {
      r.run();
      return false;
    } catch (SecurityException e) {
      // Only exceptions whose message starts with "exit " count as an exit request. Any other
      // SecurityException from the code under test is rethrown.
      if (e.getMessage() != null && e.getMessage().startsWith("exit ")) {
        return true;
      }
      throw e;
    } finally {
      // Removed even when r throws, so the rest of the test runs without the guard.
      System.setSecurityManager(null);
    }
  }

  /**
   * Up to 1200 rounds with a 25 ms sleep each: about 30 s of sleep, plus idle time, before it
   * fails. The looper is idled before each check so that tasks the background work posted have
   * run.
   */
  static void runUntil(String what, BooleanSupplier done) {
    for (int i = 0; i < 1200; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        return;
      }
      try {
        Thread.sleep(25);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("timed out waiting for " + what);
  }

  static VOUpdater start() {
    return Robolectric.buildActivity(VOUpdater.class, new Intent()).setup().get();
  }

  /** The game activity, started with the launcher's extras. */
  static ActivityController<VONativeActivity> game(boolean runDemo, boolean runDemoLoop) {
    Intent i = new Intent().setClassName("com.brimelio.vendetta", VONativeActivity.class.getName());
    i.putExtra("runDemo", runDemo);
    i.putExtra("runDemoLoop", runDemoLoop);
    return Robolectric.buildActivity(VONativeActivity.class, i).setup();
  }

  /** The next activity the launcher starts, once it starts one. */
  static Intent nextStarted(VOUpdater launcher) {
    Intent[] next = new Intent[1];
    // getNextStartedActivity removes the intent it returns, so it is kept in the array rather than
    // fetched twice.
    runUntil("an activity start", () -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
    return next[0];
  }

  /** The dialog showing with this text in its title or message, once it shows. */
  static AlertDialog dialog(String text) {
    runUntil("a dialog with \"" + text + "\"", () -> showing(text) != null);
    // Looked up again after the wait, because the lambda keeps no result.
    return showing(text);
  }

  static AlertDialog showing(String text) {
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d instanceof AlertDialog && d.isShowing()) {
        // String.valueOf gives "null" for a missing title or message instead of throwing.
        String title = String.valueOf(shadowOf(d).getTitle());
        String message = String.valueOf(shadowOf((AlertDialog) d).getMessage());
        if (title.contains(text) || message.contains(text)) {
          return (AlertDialog) d;
        }
      }
    }
    return null;
  }

  static void click(AlertDialog d, int which) {
    d.getButton(which).performClick();
    // Runs what the click posted to the main looper before the caller checks its effects.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
