package company.thetool.everything;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "company.thetool.everything";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 4735;
  public static final String VERSION_NAME = "0.1.4735";
  public static final String UPDATE_MANIFEST_URL = "https://updates.example/app-releases/latest.json";
  public static final boolean SELF_UPDATE = true;
}
