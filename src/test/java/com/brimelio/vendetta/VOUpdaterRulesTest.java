package com.brimelio.vendetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VOUpdaterRulesTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private void touch(File dir, String... names) throws IOException {
    for (String n : names) {
      new File(dir, n).createNewFile();
    }
  }

  @Test
  public void mediaFilesExistNeedOneFullSetAndTheDemos() throws IOException {
    File dir = tmp.newFolder("data");
    String d = dir.getAbsolutePath();
    assertFalse(VOUpdater.DoAppMediaFilesExist(d));
    touch(dir, "media.rlb");
    assertFalse("demos.rlb is required", VOUpdater.DoAppMediaFilesExist(d));
    touch(dir, "demos.rlb");
    assertTrue(VOUpdater.DoAppMediaFilesExist(d));
    new File(dir, "media.rlb").delete();
    touch(dir, "media10.rlb", "media11.rlb", "media12.rlb", "media13.rlb", "media14.rlb");
    assertFalse("the split set needs all six parts", VOUpdater.DoAppMediaFilesExist(d));
    touch(dir, "media15.rlb");
    assertTrue(VOUpdater.DoAppMediaFilesExist(d));
    assertFalse(VOUpdater.DoAppMediaFilesExist(new File(dir, "missing").getAbsolutePath()));
  }

  @Test
  public void tvModeIsWrittenIntoConfigIniKeepingOtherKeys() throws IOException {
    File ini = new File(tmp.getRoot(), "config.ini");
    assertEquals(-1, VOUpdater.getTVMode(ini.getAbsolutePath()));
    try (FileWriter w = new FileWriter(ini)) {
      w.write("[Vendetta]\nformfactor=2\n");
    }
    assertEquals(-1, VOUpdater.getTVMode(ini.getAbsolutePath()));
    VOUpdater.setTVMode(ini.getAbsolutePath(), 1);
    assertEquals(1, VOUpdater.getTVMode(ini.getAbsolutePath()));
    VOUpdater.setTVMode(ini.getAbsolutePath(), 0);
    assertEquals(0, VOUpdater.getTVMode(ini.getAbsolutePath()));
    assertTrue(new String(java.nio.file.Files.readAllBytes(ini.toPath())).contains("formfactor = 2"));
  }
}
