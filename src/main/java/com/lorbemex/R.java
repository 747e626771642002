package com.lorbemex;

@SuppressWarnings({"all", "unused"})
public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2131034218;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_stat_name = 2131165357;
    }

    public static final class id {
        private id() {
        }

        public static int activity_main_webview = 2131230791;
        public static int nav_bar_spacer = 2131231031;
        public static int status_bar_spacer = 2131231154;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {
        }

        public static int app_domain = 2131755036;
        public static int app_name = 2131755037;
        public static int app_url = 2131755038;
        public static int fcm_token = 2131755081;
        public static int gcm_defaultSenderId = 2131755082;
        public static int google_api_key = 2131755083;
        public static int google_app_id = 2131755084;
        public static int google_crash_reporting_api_key = 2131755085;
        public static int google_storage_bucket = 2131755086;
        public static int prod_app_url = 2131755195;
        public static int project_id = 2131755196;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131820555;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
    }
}
