package com.brimelio.vendetta;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Names the APK expansion files: main|patch.&lt;version&gt;.&lt;package&gt;.obb in the app's OBB folder,
 * Android/obb/&lt;package&gt; on the external storage.
 */
public class VODownloaderActivity {

    /**
     * The full path of the main or patch expansion file whose version is BuildConfig.obbAPKVersion
     * plus offset, or null when that file is not there.
     */
    public static String getFullExpansionFileNameAndPath(boolean main, int offset, Context c) {
        // For example, obbAPKVersion 304 with offset 0 in package com.brimelio.vendetta gives
        // main.304.com.brimelio.vendetta.obb.
        String name = (main ? "main." : "patch.") + (BuildConfig.obbAPKVersion + offset) + "." + c.getPackageName() + ".obb";
        File f = new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName(), name);
        // isFile is false for a missing path and also for a directory of that name, so both give
        // null.
        return f.isFile() ? f.getAbsolutePath() : null;
    }
}
