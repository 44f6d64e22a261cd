package com.draremex.client;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final boolean isDev = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "faeton.drive";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Faeton";
  public static final int VERSION_CODE = 2334177;
  public static final String VERSION_NAME = "2.33.87";
  public static final String REGURL = null;
  public static final String APPUPDATE = "http://fleet-vendor.example/app/";
  public static final String POLITIC = "https://fleet-vendor.example/company/privacypolicy/";
}
