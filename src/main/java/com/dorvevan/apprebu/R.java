package com.dorvevan.apprebu;

public final class R {

  public static final class drawable {

    public static int icon = 0x7f0700c9;

    private drawable() {
    }
  }

  public static final class style {

    public static int DCloudActivityTheme = 0x7f0f00a5;
    public static int DCloudTranslucentTheme = 0x7f0f00a8;

    private style() {
    }
  }

  public static final class string {

    public static int app_name = 0x7f0e001c;
    public static int dcloud_permission_read_phone_state_message = 0x7f0e0113;
    public static int dcloud_permission_write_external_storage_message = 0x7f0e0114;

    private string() {
    }
  }

  private R() {
  }
}
