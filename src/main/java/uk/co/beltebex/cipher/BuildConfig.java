package uk.co.beltebex.cipher;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "uk.co.beltebex.cipher";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 53;

  public static final String VERSION_NAME = "0.9.34";

  public static final String CIPHER_BASE_URL = "https://messenger.example";

  public static final String CIPHER_BLOB_BASE_URL = "https://messenger.example";

  public static final String CIPHER_LIVEKIT_URL = "wss://rtc.messenger.example";
}
