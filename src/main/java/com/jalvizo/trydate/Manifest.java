/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.jalvizo.trydate;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.jalvizo.trydate.permission.C2D_MESSAGE";
    }
}
