package com.brimelio.vendetta;

import java.security.Permission;

/**
 * Turns the program's System.exit into an exception while a test runs it. Loaded apart from
 * Robolectric's class loader (see Launcher.exits), so its checks run as plain JVM code.
 */
public class ExitGuard extends SecurityManager {
  /**
   * The empty overrides let every other permission check pass, so the guard refuses only exit.
   */
  @Override
  public void checkPermission(Permission perm) {
  }

  @Override
  public void checkPermission(Permission perm, Object context) {
  }

  @Override
  public void checkExit(int status) {
    // The status travels in the message, so "exit 1" tells which exit was attempted.
    throw new SecurityException("exit " + status);
  }
}
