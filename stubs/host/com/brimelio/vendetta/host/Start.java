// The start command (README): runs the manifest's launcher activity in Robolectric with the
// stand-ins of stubs/, follows each activity it starts to the next, prints what each screen shows
// and saves a PNG of it. The app's data and the launcher's data folder (the app's external files
// folder) are kept in target/start-state, so a second start takes the later-run path.
package com.brimelio.vendetta.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimelio.vendetta.VOUpdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  private static final File STATE = new File("target/start-state");
  private static final File SHOTS = new File("target/start");
  private static final Set<String> STAND_INS = Set.of(
      "UpdateClient", "GameEngine", "FirebaseAnalytics", "FlurryAgent", "Games", "VO_GameServicesGoogle", "DownloaderService");

  @Test
  public void start() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    File data = app.getDataDir();
    File external = app.getExternalFilesDir(null);
    boolean later = STATE.isDirectory();
    System.out.println(later ? "== later start (state kept in " + STATE + ")" : "== first start");
    copy(new File(STATE, "data"), data);
    copy(new File(STATE, "external"), external);
    SHOTS.mkdirs();
    GameServers servers = new GameServers(new File("target/start-server")).useForTheApp();
    System.out.println("the game's servers (stand-in): " + servers.url());

    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
    Intent next = launch.setClassName(app, launcher.activityInfo.name);
    for (int screen = 1; next != null; screen++) {
      Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
      System.out.println("\n== screen " + screen + ": " + cls.getSimpleName() + " " + next.getExtras());
      Activity a = Robolectric.buildActivity(cls, next).setup().get();
      next = runUntilNextOrDialog(a);
      show(a, screen);
      if (a instanceof VOUpdater) {
        System.out.println("  first install: " + VOUpdater.firstInstall);
      }
      if (next != null && !next.getComponent().getClassName().startsWith(app.getPackageName() + ".")) {
        System.out.println("  starts " + next.getComponent().getClassName() + " (not the app's own: not followed)");
        next = null;
      }
    }
    System.out.println("\n== the stand-ins' log and the game services' (GameEngine: what reached the engine)");
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      if (STAND_INS.contains(item.tag)) {
        System.out.println("  " + item.tag + ": " + item.msg);
      }
    }
    servers.close();
    copy(data, new File(STATE, "data"));
    copy(external, new File(STATE, "external"));
  }

  /** Runs the main looper while the background tasks work, until the activity starts another or shows a dialog. */
  private static Intent runUntilNextOrDialog(Activity a) throws InterruptedException {
    for (int i = 0; i < 400; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent next = shadowOf(a).getNextStartedActivity();
      if (next != null) {
        return next;
      }
      Dialog d = ShadowDialog.getLatestDialog();
      if (d != null && d.isShowing() && i > 20) {
        return null;
      }
      Thread.sleep(50);
    }
    return null;
  }

  private static void show(Activity a, int screen) throws IOException {
    print(a.getWindow().getDecorView(), "  ");
    Dialog d = ShadowDialog.getLatestDialog();
    if (d != null && d.isShowing()) {
      System.out.println("  dialog: " + shadowOf(d).getTitle());
      if (d instanceof AlertDialog) {
        AlertDialog ad = (AlertDialog) d;
        System.out.println("    message: " + shadowOf(ad).getMessage());
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
          Button b = ad.getButton(which);
          if (b != null && b.getVisibility() == View.VISIBLE) {
            System.out.println("    button: " + b.getText());
          }
        }
      }
    }
    View root = a.getWindow().getDecorView();
    int w = a.getResources().getDisplayMetrics().widthPixels;
    int h = a.getResources().getDisplayMetrics().heightPixels;
    root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, w, h);
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File png = new File(SHOTS, screen + "-" + a.getClass().getSimpleName() + ".png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("  picture: " + png.getAbsolutePath());
  }

  private static void print(View v, String indent) {
    if (v.getVisibility() != View.VISIBLE) {
      return;
    }
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
      System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
    }
    if (v instanceof ProgressBar) {
      ProgressBar p = (ProgressBar) v;
      System.out.println(indent + "progress: " + (p.isIndeterminate() ? "indeterminate" : p.getProgress() + "/" + p.getMax()));
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        print(g.getChildAt(i), indent);
      }
    }
  }

  private static void copy(File from, File to) throws IOException {
    if (!from.isDirectory()) {
      return;
    }
    Path src = from.toPath();
    try (Stream<Path> paths = Files.walk(src)) {
      for (Path p : (Iterable<Path>) paths.sorted(Comparator.naturalOrder())::iterator) {
        Path dst = to.toPath().resolve(src.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(dst);
        } else {
          Files.copy(p, dst, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }
}
