/*
 * Checks VOUpdater's TV-mode reading and writing in a config.ini inside a temporary folder. It
 * covers a missing file, a file without the key, and rewrites that must keep other keys.
 */
package com.brimelio.vendetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VOUpdaterRulesTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void tvModeIsWrittenIntoConfigIniKeepingOtherKeys() throws IOException {
    File ini = new File(tmp.getRoot(), "config.ini");
    // The file does not exist yet, which gives -1.
    assertEquals(-1, VOUpdater.getTVMode(ini.getAbsolutePath()));
    try (FileWriter w = new FileWriter(ini)) {
      w.write("[Vendetta]\nformfactor=2\n");
    }
    // A file without the TV-mode key also gives -1.
    assertEquals(-1, VOUpdater.getTVMode(ini.getAbsolutePath()));
    VOUpdater.setTVMode(ini.getAbsolutePath(), 1);
    assertEquals(1, VOUpdater.getTVMode(ini.getAbsolutePath()));
    VOUpdater.setTVMode(ini.getAbsolutePath(), 0);
    assertEquals(0, VOUpdater.getTVMode(ini.getAbsolutePath()));
    // The rewrite keeps formfactor, but writes it back as "key = value" with spaces around the
    // sign.
    assertTrue(new String(Files.readAllBytes(ini.toPath())).contains("formfactor = 2"));
  }
}
