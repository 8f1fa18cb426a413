/* Stand-in for SoLoader (served only as an AAR): React Native's native libraries do not exist on
 * the JVM, so there is nothing to unpack or load. */
package com.facebook.soloader;

import android.content.Context;
import android.util.Log;

public class SoLoader {

    private static String LogTag = "FS=====SoLoader=====";

    public static void init(Context context, boolean nativeExopackage) {
        Log.d(LogTag, "init: no native library to load for " + context.getPackageName());
    }
}
