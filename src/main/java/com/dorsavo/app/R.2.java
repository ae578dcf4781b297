package com.dorsavo.app;

public final class R {
    private R() { }

    public static final class color {
        private color() { }

        public static int ic_launcher_background = 2131034218;
    }

    public static final class drawable {
        private drawable() { }

        public static int ic_launcher_background = 2131165349;
        public static int ic_launcher_foreground = 2131165350;
    }

    public static final class id {
        private id() { }

        public static int btnClearCustom = 2131230820;
        public static int btnDetect = 2131230821;
        public static int btnProfile = 2131230822;
        public static int customList = 2131230860;
        public static int discoveryLog = 2131230883;
        public static int discoveryStatus = 2131230884;
        public static int intro = 2131230955;
        public static int pttBar = 2131231088;
        public static int pttButton = 2131231089;
        public static int staticList = 2131231156;
        public static int webView = 2131231226;
    }

    public static final class layout {
        private layout() { }

        public static int activity_main = 2131427356;
        public static int activity_ptt_setup = 2131427357;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() { }

        public static int app_name = 2131755036;
        public static int gcm_defaultSenderId = 2131755079;
        public static int google_api_key = 2131755080;
        public static int google_app_id = 2131755081;
        public static int google_crash_reporting_api_key = 2131755082;
        public static int google_storage_bucket = 2131755083;
        public static int notif_session_active = 2131755187;
        public static int profile_button = 2131755193;
        public static int project_id = 2131755194;
        public static int ptt_button_label = 2131755195;
        public static int ptt_clear_custom = 2131755196;
        public static int ptt_custom_empty = 2131755197;
        public static int ptt_custom_heading = 2131755198;
        public static int ptt_detect_active_status = 2131755199;
        public static int ptt_detect_idle_status = 2131755200;
        public static int ptt_detect_release = 2131755201;
        public static int ptt_detect_start = 2131755202;
        public static int ptt_detect_stop = 2131755203;
        public static int ptt_setup_intro = 2131755204;
        public static int ptt_setup_title = 2131755205;
        public static int ptt_static_heading = 2131755206;
    }

    public static final class style {
        private style() { }

        public static int Theme_DorsaVo = 2131821095;
    }

    public static final class xml {
        private xml() { }

        public static int file_paths = 2131951616;
    }
}
