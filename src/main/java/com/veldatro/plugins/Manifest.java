/*
 * Holds the C2D_MESSAGE permission name, spelled under the com.lorbera.ccsl_firebase package.
 */
package com.veldatro.plugins;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.lorbera.ccsl_firebase.permission.C2D_MESSAGE";
  }
}
