package com.obtebex.zerohour;

public final class BuildConfig {
  public static final boolean DEBUG               = false;
  public static final String  APPLICATION_ID      = "com.obtebex.zerohour";
  public static final String  BUILD_TYPE          = "release";
  public static final int     VERSION_CODE        = 10436;
  public static final String  VERSION_NAME        = "1.4.0-mobsik.36-match-survival";
  public static final String  GENERALS_ROOMS_URL  =
      "wss://rooms.generals-server.example/generals-room/v1";
  public static final boolean ROOMS_LAB           = false;
  public static final boolean ALLOW_AUTHOR_ENGINE_UPDATES = false;
}
