/*
 * Exposes one permission name string as a compile-time constant, grouped under a nested class.
 */
package com.brirorio.cc.superleague;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = "com.lorbera.ccsl_firebase.permission.C2D_MESSAGE";
    }
}
