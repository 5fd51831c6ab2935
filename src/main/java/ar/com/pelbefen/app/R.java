package ar.com.pelbefen.app;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;
        public static int pelbefenSplash = 2131034179;
        public static int ic_launcher_background = 2131034184;

        private color() {}
    }

    public static final class drawable {
        public static int ic_pelbefen_foreground = 2131165300;
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int splash = 2131165317;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623991;
        public static int ephemeral_export_identity_unconfirmed = 2131623992;
        public static int ephemeral_export_movements_unconfirmed = 2131623993;
        public static int ephemeral_export_preparation_canceled = 2131623994;
        public static int ephemeral_export_preparation_error = 2131623995;
        public static int ephemeral_export_temporary_notice = 2131623996;
        public static int gcm_defaultSenderId = 2131624001;
        public static int google_api_key = 2131624002;
        public static int google_app_id = 2131624003;
        public static int google_crash_reporting_api_key = 2131624004;
        public static int google_storage_bucket = 2131624005;
        public static int package_name = 2131624007;
        public static int portal_activity_title = 2131624008;
        public static int portal_checking_historical_access = 2131624009;
        public static int portal_scan_session_changed = 2131624010;
        public static int portal_unsaved_case_help = 2131624011;
        public static int project_id = 2131624012;
        public static int title_activity_main = 2131624015;
        public static int webview_recovery_message = 2131624016;
        public static int webview_recovery_retry = 2131624017;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_Document = 2131689478;
        public static int AppTheme_NoActionBar = 2131689479;
        public static int AppTheme_NoActionBarLaunch = 2131689480;
        public static int AppTheme_TransparentPortal = 2131689481;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;
        public static int network_security_config = 2131820548;

        private xml() {}
    }
}
