package com.dorsavo.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f06006e;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0800a5;
        public static int ic_launcher_foreground = 0x7f0800a6;
        private drawable() {}
    }

    public static final class id {
        public static int bgStatus = 0x7f09005f;
        public static int btnAddAction = 0x7f090066;
        public static int btnBackground = 0x7f090067;
        public static int btnClearCustom = 0x7f090068;
        public static int btnDetect = 0x7f090069;
        public static int btnProfile = 0x7f09006a;
        public static int customList = 0x7f090091;
        public static int discoveryLog = 0x7f0900a8;
        public static int discoveryStatus = 0x7f0900a9;
        public static int intro = 0x7f0900f1;
        public static int manualAction = 0x7f090104;
        public static int pttBar = 0x7f090179;
        public static int pttButton = 0x7f09017a;
        public static int staticList = 0x7f0901bd;
        public static int webView = 0x7f090204;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        public static int activity_ptt_setup = 0x7f0c001d;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        public static int gcm_defaultSenderId = 0x7f110048;
        public static int google_api_key = 0x7f110049;
        public static int google_app_id = 0x7f11004a;
        public static int google_crash_reporting_api_key = 0x7f11004b;
        public static int google_storage_bucket = 0x7f11004c;
        public static int notif_session_active = 0x7f1100b4;
        public static int profile_button = 0x7f1100ba;
        public static int project_id = 0x7f1100bb;
        public static int ptt_bg_button = 0x7f1100bc;
        public static int ptt_bg_heading = 0x7f1100bd;
        public static int ptt_bg_off = 0x7f1100be;
        public static int ptt_bg_on = 0x7f1100bf;
        public static int ptt_button_label = 0x7f1100c0;
        public static int ptt_clear_custom = 0x7f1100c1;
        public static int ptt_custom_empty = 0x7f1100c2;
        public static int ptt_custom_heading = 0x7f1100c3;
        public static int ptt_detect_active_status = 0x7f1100c4;
        public static int ptt_detect_idle_status = 0x7f1100c5;
        public static int ptt_detect_release = 0x7f1100c6;
        public static int ptt_detect_start = 0x7f1100c7;
        public static int ptt_detect_stop = 0x7f1100c8;
        public static int ptt_manual_add = 0x7f1100c9;
        public static int ptt_manual_heading = 0x7f1100ca;
        public static int ptt_manual_hint = 0x7f1100cb;
        public static int ptt_service_description = 0x7f1100cc;
        public static int ptt_service_label = 0x7f1100cd;
        public static int ptt_setup_intro = 0x7f1100ce;
        public static int ptt_setup_title = 0x7f1100cf;
        public static int ptt_static_heading = 0x7f1100d0;
        private string() {}
    }

    public static final class style {
        public static int Theme_DorsaVo = 0x7f12022c;
        private style() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 0x7f140000;
        public static int file_paths = 0x7f140001;
        public static int kv4p_device_filter = 0x7f140002;
        public static int ptt_key_service = 0x7f140003;
        private xml() {}
    }
}
