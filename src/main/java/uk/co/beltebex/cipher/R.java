package uk.co.beltebex.cipher;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f060045;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;

    public static int gcm_defaultSenderId = 0x7f0f0048;

    public static int google_api_key = 0x7f0f004c;

    public static int google_app_id = 0x7f0f004d;

    public static int google_crash_reporting_api_key = 0x7f0f004e;

    public static int google_storage_bucket = 0x7f0f004f;

    public static int project_id = 0x7f0f0096;
  }

  public static final class style {
    private style() {}

    public static int Theme_Cipher = 0x7f100114;
  }

  public static final class xml {
    private xml() {}

    public static int attachment_paths = 0x7f120000;

    public static int automotive_app_desc = 0x7f120001;

    public static int network_security_config = 0x7f120002;

    public static int shortcuts = 0x7f120003;

    public static int update_paths = 0x7f120004;
  }
}
