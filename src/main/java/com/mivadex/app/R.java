package com.mivadex.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131099767;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131230970;
    public static int ic_stat_9xconvert = 2131230981;
    public static int node_modules_reactnativeelementdropdown_src_assets_close = 2131231118;
    public static int node_modules_reactnativeelementdropdown_src_assets_down = 2131231119;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231120;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231121;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231122;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231123;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231124;
    public static int node_modules_reactnavigation_drawer_lib_module_views_assets_toggledrawericon = 2131231125;
    public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon = 2131231126;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231127;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231128;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231129;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231130;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231131;
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131231132;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131231133;
    public static int rn_edit_text_material = 2131231151;
    public static int src_assets_9xbuddy = 2131231153;
    public static int src_assets_9xchat = 2131231154;
    public static int src_assets_icons_logo = 2131231155;
    public static int src_assets_icons_logoicon = 2131231156;
    public static int src_assets_logo = 2131231157;
    public static int src_assets_logolarge = 2131231158;
    public static int src_assets_nothumbnail = 2131231159;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427400;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;
    public static int ic_launcher_foreground = 2131689473;
    public static int ic_launcher_round = 2131689474;

    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 2131820547;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131886109;
    public static int gcm_defaultSenderId = 2131886268;
    public static int google_api_key = 2131886269;
    public static int google_app_id = 2131886270;
    public static int google_crash_reporting_api_key = 2131886271;
    public static int google_storage_bucket = 2131886272;
    public static int project_id = 2131886411;
    public static int react_native_dev_server_ip = 2131886415;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131951629;

    private style() {}
  }

  public static final class xml {
    public static int shortcuts = 2132082699;

    private xml() {}
  }
}
