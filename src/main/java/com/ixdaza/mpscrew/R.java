package com.ixdaza.mpscrew;

public final class R {
  private R() {}
  public static final class string {
    private string() {}
    public static int app_name = 2131361792;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131230720;
  }
  public static final class drawable {
    private drawable() {}
    public static int brand_icon = 2130968576;
    public static int mps_logo = 2130968599;
    public static int ic_notification = 2130968598;
  }
  public static final class color {
    private color() {}
    public static int navy = 2130837518;
    public static int navy_dark = 2130837519;
    public static int gold = 2130837516;
    public static int green = 2130837517;
    public static int paper = 2130837522;
    public static int app_background = 2130837504;
    public static int white = 2130837525;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 2131427328;
  }
  public static final class xml {
    private xml() {}
    public static int data_extraction_rules = 2131558400;
  }
}
