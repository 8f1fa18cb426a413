/* Stand-in for the support library's MultiDex (served only as an AAR): from API 21 on, Android
 * loads every dex file of the app itself, so there is nothing to install. */
package android.support.multidex;

import android.content.Context;
import android.util.Log;

public class MultiDex {

    public static void install(Context context) {
        Log.d("FS=====MultiDex=====", "install: secondary dex files are loaded by the runtime");
    }
}
