package com.brimelio.vendetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VODownloaderActivityTest {
  @Test
  public void expansionFilePathIsGivenOnlyWhenTheFileIsThere() throws IOException {
    Context c = RuntimeEnvironment.getApplication();
    assertNull(VODownloaderActivity.getFullExpansionFileNameAndPath(true, 0, c));
    File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.brimelio.vendetta");
    obbDir.mkdirs();
    File main = new File(obbDir, "main." + BuildConfig.obbAPKVersion + ".com.brimelio.vendetta.obb");
    main.createNewFile();
    assertEquals(main.getAbsolutePath(), VODownloaderActivity.getFullExpansionFileNameAndPath(true, 0, c));
    assertNull("no patch file", VODownloaderActivity.getFullExpansionFileNameAndPath(false, 0, c));
    assertNull("another version", VODownloaderActivity.getFullExpansionFileNameAndPath(true, 1, c));
  }
}
