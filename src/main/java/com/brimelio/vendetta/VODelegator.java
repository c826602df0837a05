/*
 * Activity that loads a class named by the "delegateClassName" extra from an APK file in the app's
 * private files directory and creates an instance with the no-argument constructor. Progress and
 * failures go to standard output. A failed load or instantiation leaves dclass or del null, and
 * the activity carries on.
 */
package com.brimelio.vendetta;

import android.app.Activity;
import android.os.Bundle;

import dalvik.system.DexClassLoader;

public class VODelegator extends Activity {

  private Class<?> dclass = null;
  private Object del = null;
  private static Boolean gameAlreadyRunning;

  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    System.out.println("delegator onCreate");

    Bundle bundle = getIntent().getExtras();
    String dclassname = bundle.getString("delegateClassName");
    System.out.println("dclassname: " + dclassname);


    // The files directory serves as both the APK location and the optimized-code directory. The
    // parent is this class's own loader, so classes it already knows are taken from there first.
    DexClassLoader dcl = new DexClassLoader(getFilesDir().getAbsolutePath() + "/VendettaOnline-debug.apk",
	getFilesDir().getAbsolutePath(),
	null, VODelegator.class.getClassLoader());
    // Setting the context loader lets code that looks classes up through the thread context find
    // classes in that APK.
    Thread.currentThread().setContextClassLoader(dcl);

    try {
      // Only the simple class name comes from the intent; the package prefix is fixed.
      dclass = dcl.loadClass("com.brimelio.vendetta."+dclassname);
      System.out.println("delegator class:"+dclassname+" loaded!");
    } catch (ClassNotFoundException e) {
      System.out.println("delegator failed to load class!"+e);
    }

    if (dclass != null) {
      try {
        del = dclass.newInstance();
      } catch (IllegalAccessException e) {
        System.out.println("delegator failed to instantiate class!"+e);
      } catch (InstantiationException e) {
        System.out.println("delegator failed to instantiate class!"+e);
      } 
    }


  }

  public void onPause() {
    super.onPause();
  }

}
