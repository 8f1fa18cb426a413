/*
 * Holds the permission name for receiving MiPush messages in this package.
 */
package com.privono.eep;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.privono.eep.permission.MIPUSH_RECEIVE";
    }
}
