package com.alvofen.qus;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130837519;
        public static int qus_accent = 2130837522;
        public static int qus_card_bg = 2130837523;
        public static int qus_later_fill = 2130837524;
        public static int qus_later_stroke = 2130837525;
        public static int qus_later_text = 2130837526;
        public static int qus_notif_dim = 2130837527;
        public static int qus_notif_text = 2130837528;
        public static int qus_opt_fill = 2130837529;
        public static int qus_opt_stroke = 2130837530;
        public static int qus_opt_text = 2130837531;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2130968603;
        public static int ic_poll = 2130968604;
        public static int notif_card = 2130968605;
        public static int opt_button = 2130968619;
        public static int opt_later_button = 2130968620;
    }

    public static final class id {
        private id() {}

        public static int opt_0 = 2131034181;
        public static int opt_1 = 2131034182;
        public static int opt_2 = 2131034183;
        public static int opt_3 = 2131034184;
        public static int opt_later = 2131034185;
        public static int row_0 = 2131034190;
        public static int row_1 = 2131034191;
        public static int tv_question = 2131034210;
    }

    public static final class layout {
        private layout() {}

        public static int notification_poll = 2131165189;
        public static int notification_poll_headsup = 2131165190;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;
        public static int channel_desc = 2131361801;
        public static int channel_name = 2131361802;
        public static int gcm_defaultSenderId = 2131361827;
        public static int google_api_key = 2131361828;
        public static int google_app_id = 2131361829;
        public static int google_crash_reporting_api_key = 2131361830;
        public static int google_storage_bucket = 2131361831;
        public static int motto = 2131361891;
        public static int project_id = 2131361894;
    }

    public static final class style {
        private style() {}

        public static int QusGridOption = 2131427333;
        public static int QusOptionButton = 2131427334;
        public static int QusOptionRow = 2131427335;
        public static int Theme_QUS = 2131427341;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131558400;
    }
}
