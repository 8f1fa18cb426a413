/* Stand-in for the TakePhoto library (served only as an AAR): asked before each TakePhoto call whether it may run. */
package org.devio.takephoto.permission;

import org.devio.takephoto.model.InvokeParam;

public interface InvokeListener {
    PermissionManager.TPermissionType invoke(InvokeParam invokeParam);
}
