package com.evvelio.app;

public final class R {
  private R() {}
  public static final class drawable {
    public static int icon=2131230995;
    private drawable() {}
  }
  public static final class string {
    public static int app_name=2131820572;
    private string() {}
  }
  public static final class style {
    public static int DCloudActivityTheme=2131886244;
    public static int DCloudTranslucentTheme=2131886247;
    private style() {}
  }
}
