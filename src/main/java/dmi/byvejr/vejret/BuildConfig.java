package dmi.byvejr.vejret;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dmi.byvejr.vejret";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gms";
  public static final int VERSION_CODE = 4284;
  public static final String VERSION_NAME = "4.2.84";
}
