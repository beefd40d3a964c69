package com.telvinix.offers;

/** Automatically generated file. DO NOT MODIFY.
 * 
 * This file contains references to all application resources.
 */
public final class R {
  private R() {}

  public static final class menu {
    private menu() {}

    public static final int test_offer = 0x7f0b0000;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f0d0044;
  }

  public static final class drawable {
    private drawable() {}

    public static final int ic_launcher = 0x7f0700a5;
  }

  public static final class id {
    private id() {}

    public static final int earn_coins_button = 0x7f080063;
    public static final int action_settings = 0x7f080018;
    public static final int editText1 = 0x7f080065;
    public static final int textView1 = 0x7f080144;
    public static final int unlock_chapter_button = 0x7f08015b;
  }

  public static final class style {
    private style() {}

    public static final int AppBaseTheme = 0x7f0e0006;
    public static final int AppTheme = 0x7f0e0007;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_test_offer = 0x7f0a001d;
  }
}
