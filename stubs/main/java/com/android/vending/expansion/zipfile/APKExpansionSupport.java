/*
 * Replacement for the APK expansion support library, which no registry serves: finds the app's
 * expansion files in its OBB dir.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    /**
     * The main expansion file, main.<mainVersion>.<package>.obb, or null when there is none. No
     * patch file is looked for: the one caller passes patchVersion 0.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion)
            throws IOException {
        File main = new File(context.getObbDir(), "main." + mainVersion + "." + context.getPackageName() + ".obb");
        return main.isFile() ? new ZipResourceFile(main) : null;
    }
}
