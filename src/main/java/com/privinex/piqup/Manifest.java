/*
 * Holds this package's C2D_MESSAGE permission name as a string constant.
 */
package com.privinex.piqup;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.privinex.piqup.permission.C2D_MESSAGE";
    }
}
