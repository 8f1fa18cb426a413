/* Stand-in for the Android support library (served only as AARs, which Maven cannot put on a class
 * path): AppCompatActivity is an Activity; the compat theming it adds is not used by this app. */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
