package tm.freedu.nux;

public final class BuildConfig {
    public static final String APPLICATION_ID = "tm.freedu.nux.parent";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    public static final boolean STUDENT = false;
    public static final boolean PLAY = false;
    public static final boolean ADMIN = false;

    public static final String FLAVOR = "parent";
    
    public static final int VERSION_CODE = 50;
    public static final String VERSION_NAME = "0.5.0";
    public static final String SERVER = "https://nux.example";
    public static final String PREVIEW_CERT_SHA256 = "";
}
