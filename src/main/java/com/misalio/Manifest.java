package com.misalio;

public final class Manifest {
  /**
   * The permission name is prefixed with the application id "com.misalio".
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "com.misalio.permission.C2D_MESSAGE";
  }
}
