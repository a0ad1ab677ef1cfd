package dev.norralia.noor;

public final class R {
  private R() {}

  public static final class color {
    public static int noor_bg = 0x7f010000;
    public static int noor_gold = 0x7f010001;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f020000;
    public static int ic_launcher_foreground = 0x7f020001;
    public static int ic_splash_mark = 0x7f020002;
    public static int ic_stat_noor = 0x7f020003;
    public static int splash_bar_fill = 0x7f020004;
    public static int splash_bar_track = 0x7f020005;
    public static int splash_bg = 0x7f020006;
    public static int splash_ring = 0x7f020007;
    public static int splash_rule = 0x7f020008;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f030000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f040000;

    private string() {}
  }

  public static final class style {
    public static int Theme_Noor = 0x7f050000;

    private style() {}
  }
}
