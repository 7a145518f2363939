package tech.bellevo.nailsera.client;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "tech.bellevo.nailsera.client";
    public static final String BUILD_TYPE = "min";
    public static final String APP_KIND = "client";
    public static final String BASE_URL = "https://brightpetal.example/";
    public static final String API_KEY = "YOUR_API_KEY";
    public static final boolean IS_DEV_BUILD = false;
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "1.0";
}
