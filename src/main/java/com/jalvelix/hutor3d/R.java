package com.jalvelix.hutor3d;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 2131165277;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131492892;
  }

  public static final class style {
    private style() {}

    public static int Theme_JalvelixHutor3D = 2131558666;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131689472;
  }
}
