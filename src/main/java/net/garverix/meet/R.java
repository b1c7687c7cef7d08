package net.garverix.meet;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 2131099673;

    public static int background = 2131099678;

    public static int foreground = 2131099711;

    public static int muted = 2131099728;

    public static int on_accent = 2131099731;

    public static int surface = 2131099746;

    private color() {}
  }

  public static final class drawable {
    public static int ic_incoming_call = 2131230846;

    public static int ic_meet = 2131230847;

    public static int ic_room_back = 2131230848;

    private drawable() {}
  }

  public static final class string {
    public static int android_unavailable = 2131623964;

    public static int app_menu = 2131623967;

    public static int app_name = 2131623968;

    public static int app_version = 2131623969;

    public static int back = 2131623970;

    public static int call_member = 2131623971;

    public static int calls_disabled = 2131623979;

    public static int checking = 2131623980;

    public static int default_web_client_id = 2131624001;

    public static int direct_accepted = 2131624002;

    public static int direct_answer = 2131624003;

    public static int direct_busy = 2131624004;

    public static int direct_decline = 2131624005;

    public static int direct_declined = 2131624006;

    public static int direct_end = 2131624007;

    public static int direct_failed = 2131624008;

    public static int direct_incoming = 2131624009;

    public static int direct_missed = 2131624010;

    public static int direct_return = 2131624011;

    public static int direct_ringing = 2131624012;

    public static int direct_unavailable = 2131624013;

    public static int enable_call_alerts = 2131624014;

    public static int enable_locked_calls = 2131624015;

    public static int family_body = 2131624016;

    public static int family_room = 2131624017;

    public static int gcm_defaultSenderId = 2131624026;

    public static int google_api_key = 2131624030;

    public static int google_app_id = 2131624031;

    public static int google_crash_reporting_api_key = 2131624032;

    public static int google_storage_bucket = 2131624033;

    public static int incoming_call_channel = 2131624034;

    public static int incoming_call_notification = 2131624035;

    public static int join_room_hint = 2131624036;

    public static int no_call_members = 2131624037;

    public static int no_google_account = 2131624038;

    public static int open_room = 2131624039;

    public static int project_id = 2131624040;

    public static int refresh_access = 2131624041;

    public static int room_loading = 2131624042;

    public static int room_unavailable = 2131624043;

    public static int server_unavailable = 2131624045;

    public static int settings = 2131624046;

    public static int sign_in = 2131624047;

    public static int sign_in_body = 2131624048;

    public static int sign_in_failed = 2131624049;

    public static int sign_in_title = 2131624050;

    public static int sign_out = 2131624051;

    public static int signing_in = 2131624052;

    public static int try_again = 2131624054;

    public static int update_browser_unavailable = 2131624055;

    public static int update_to = 2131624056;

    public static int version_footer = 2131624057;

    public static int waiting_body = 2131624058;

    public static int waiting_title = 2131624059;

    public static int webview_unavailable = 2131624060;

    private string() {}
  }

  public static final class style {
    public static int Theme_Meet = 2131689739;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131820544;

    private xml() {}
  }
}
