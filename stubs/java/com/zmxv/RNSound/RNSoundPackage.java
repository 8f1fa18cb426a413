/* Stand-in for an npm React Native package (served only through npm as an Android library project
 * with native and JS parts that cannot run on the JVM): it brings no module that this app's code
 * calls, so it registers nothing, like MainReactPackage here. */
package com.zmxv.RNSound;

import com.facebook.react.shell.MainReactPackage;

public class RNSoundPackage extends MainReactPackage {
}
