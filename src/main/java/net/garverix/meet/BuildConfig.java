package net.garverix.meet;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "net.example.meet";

  public static final String BUILD_TYPE = "release";

  public static final String MEET_ORIGIN = System.getProperty("meet.origin", "https://meet.example");

  public static final int VERSION_CODE = 13;

  public static final String VERSION_NAME = "0.2.0";
}
