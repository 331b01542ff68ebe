package com.greedygame.android.unityvalues;

/**
 * The value names the com.lorbera.ccsl_firebase package, the same string as the other Manifest
 * classes.
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.lorbera.ccsl_firebase.permission.C2D_MESSAGE";
  }
}
