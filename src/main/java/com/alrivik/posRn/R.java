package com.alrivik.posRn;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 2131099741;
    public static int colorPrimaryDark = 2131099742;
    public static int iconBackground = 2131099935;
    public static int splashscreen_background = 2131100665;

    private color() {}
  }

  public static final class drawable {
    public static int assets_amex = 2131230845;
    public static int assets_apple_pay = 2131230846;
    public static int assets_bg_payment = 2131230847;
    public static int assets_black_card = 2131230848;
    public static int assets_card = 2131230849;
    public static int assets_cash = 2131230850;
    public static int assets_cheque = 2131230851;
    public static int assets_close_popup = 2131230852;
    public static int assets_debit_card = 2131230853;
    public static int assets_debitor = 2131230854;
    public static int assets_door_dash = 2131230855;
    public static int assets_gift_card = 2131230856;
    public static int assets_google_pay = 2131230857;
    public static int assets_hanseatic_logo = 2131230858;
    public static int assets_ic_blushing_emoji = 2131230859;
    public static int assets_ic_wallet_payment = 2131230860;
    public static int assets_interac = 2131230861;
    public static int assets_maskgroup4x11 = 2131230862;
    public static int assets_mastercard = 2131230863;
    public static int assets_menu_ottawa = 2131230864;
    public static int assets_more_button = 2131230865;
    public static int assets_paying = 2131230866;
    public static int assets_paypal = 2131230867;
    public static int assets_qrcode = 2131230868;
    public static int assets_reardisplaydecorrightpath = 2131230869;
    public static int assets_skip = 2131230870;
    public static int assets_sodexo = 2131230871;
    public static int assets_splashhanseatic = 2131230872;
    public static int assets_splashhanseatic2 = 2131230873;
    public static int assets_splashvega = 2131230874;
    public static int assets_uber = 2131230875;
    public static int assets_visa = 2131230876;
    public static int ic_launcher_background = 2131231036;
    public static int merchant_logo = 2131231155;
    public static int rn_edit_text_material = 2131231220;
    public static int splashscreen = 2131231221;
    public static int splashscreen_image = 2131231222;
    public static int splashscreen_logo = 2131231223;
    public static int src_components_nativepasscode_assets_arrowdownwhite = 2131231224;
    public static int src_components_nativepasscode_assets_avatar_avatar_1 = 2131231225;
    public static int src_components_nativepasscode_assets_avatar_avatar_10 = 2131231226;
    public static int src_components_nativepasscode_assets_avatar_avatar_11 = 2131231227;
    public static int src_components_nativepasscode_assets_avatar_avatar_12 = 2131231228;
    public static int src_components_nativepasscode_assets_avatar_avatar_13 = 2131231229;
    public static int src_components_nativepasscode_assets_avatar_avatar_14 = 2131231230;
    public static int src_components_nativepasscode_assets_avatar_avatar_15 = 2131231231;
    public static int src_components_nativepasscode_assets_avatar_avatar_16 = 2131231232;
    public static int src_components_nativepasscode_assets_avatar_avatar_17 = 2131231233;
    public static int src_components_nativepasscode_assets_avatar_avatar_18 = 2131231234;
    public static int src_components_nativepasscode_assets_avatar_avatar_2 = 2131231235;
    public static int src_components_nativepasscode_assets_avatar_avatar_3 = 2131231236;
    public static int src_components_nativepasscode_assets_avatar_avatar_4 = 2131231237;
    public static int src_components_nativepasscode_assets_avatar_avatar_5 = 2131231238;
    public static int src_components_nativepasscode_assets_avatar_avatar_6 = 2131231239;
    public static int src_components_nativepasscode_assets_avatar_avatar_7 = 2131231240;
    public static int src_components_nativepasscode_assets_avatar_avatar_8 = 2131231241;
    public static int src_components_nativepasscode_assets_avatar_avatar_9 = 2131231242;
    public static int src_components_nativepasscode_assets_eyeicon = 2131231243;
    public static int src_components_nativepasscode_assets_hansel = 2131231244;
    public static int src_components_nativepasscode_assets_iconpasscodedeleteicon = 2131231245;
    public static int src_components_nativepasscode_assets_iconpasscodeinterneticon = 2131231246;
    public static int src_components_nativepasscode_assets_iconpasscodenointerneticon = 2131231247;
    public static int src_components_nativepasscode_assets_iconpasscoderepeaticon = 2131231248;
    public static int src_components_nativepasscode_assets_passcodeplugin = 2131231249;
    public static int src_components_nativepasscode_assets_visibleeyeicon = 2131231250;
    public static int src_components_nativepasscodevertical_assets_iconpasscodescreenbariconver1 = 2131231251;
    public static int src_components_nativepasscodevertical_assets_iconpasscodescreennowifiiconver1 = 2131231252;
    public static int src_components_nativepasscodevertical_assets_iconverticalmodewhite = 2131231253;
    public static int src_components_nativepasscodevertical_assets_internet = 2131231254;
    public static int src_components_nativepasscodevertical_assets_passcodeplugin = 2131231255;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427402;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131755008;
    public static int ic_launcher_foreground = 2131755009;
    public static int ic_launcher_round = 2131755010;

    private mipmap() {}
  }

  public static final class raw {
    public static int assets_zips_dist = 2131886080;
    public static int keep = 2131886082;

    private raw() {}
  }

  public static final class string {
    public static int APP_DEFAULT_ENTRYPOINT = 2131951616;
    public static int APP_FLAVOR = 2131951617;
    public static int COUNTRY = 2131951618;
    public static int MIN_SDK = 2131951619;
    public static int SKIP_IMPORT_USERS = 2131951620;
    public static int app_name = 2131951664;
    public static int build_config_package = 2131951708;
    public static int expo_splash_screen_resize_mode = 2131951906;
    public static int expo_splash_screen_status_bar_translucent = 2131951907;
    public static int react_native_dev_server_ip = 2131952156;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2132017165;
    public static int ResetEditText = 2132017557;
    public static int Theme_App_SplashScreen = 2132017842;

    private style() {}
  }

  public static final class xml {
    public static int device_filter = 2132148224;
    public static int file_paths = 2132148225;

    private xml() {}
  }
}
