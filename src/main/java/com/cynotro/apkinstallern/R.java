package com.cynotro.apkinstallern;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static int file_paths = 2132148225;
  }
}
