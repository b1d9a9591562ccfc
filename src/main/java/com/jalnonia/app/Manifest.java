package com.jalnonia.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission string for JPush messages, scoped to this app's package.
     */
    public static final String JPUSH_MESSAGE="com.jalnonia.app.permission.JPUSH_MESSAGE";
  }
}
