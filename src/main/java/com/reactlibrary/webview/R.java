package com.reactlibrary.webview;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int abc_ab_share_pack_mtrl_alpha = 2131230766;

    public static int abc_btn_switch_to_on_mtrl_00001 = 2131230779;

    public static int abc_btn_switch_to_on_mtrl_00012 = 2131230780;

    public static int abc_cab_background_top_mtrl_alpha = 2131230783;

    public static int abc_list_divider_mtrl_alpha = 2131230803;

    public static int abc_list_focused_holo = 2131230804;

    public static int abc_list_longpressed_holo = 2131230805;

    public static int abc_list_pressed_holo_dark = 2131230806;

    public static int abc_list_pressed_holo_light = 2131230807;

    public static int abc_list_selector_disabled_holo_dark = 2131230810;

    public static int abc_list_selector_disabled_holo_light = 2131230811;

    public static int abc_menu_hardkey_panel_mtrl_mult = 2131230814;

    public static int abc_popup_background_mtrl_mult = 2131230815;

    public static int abc_scrubber_primary_mtrl_alpha = 2131230822;

    public static int abc_scrubber_track_mtrl_alpha = 2131230823;

    public static int abc_spinner_mtrl_am_alpha = 2131230827;

    public static int abc_switch_track_mtrl_alpha = 2131230832;

    public static int abc_tab_indicator_mtrl_alpha = 2131230834;

    public static int abc_textfield_activated_mtrl_alpha = 2131230839;

    public static int abc_textfield_default_mtrl_alpha = 2131230840;

    public static int abc_textfield_search_activated_mtrl_alpha = 2131230841;

    public static int abc_textfield_search_default_mtrl_alpha = 2131230842;
  }
}
