package br.com.oblarel.tv;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "br.com.oblarel.mobile";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final String APP_PLATFORM = "android_mobile";
    public static final String API_BASE_URL = System.getProperty("api.base.url", "https://api.streaming.example/");
}
