package io.openim;

public final class R {

    private R() {
    }

    public static final class style {
        public static int LaunchTheme = 2131820707;
        public static int NormalTheme = 2131820708;

        private style() {
        }
    }

    public static final class drawable {
        public static int launch_background = 2131230846;
        public static int splash_99chat = 2131230864;
        public static int splash_android12 = 2131230865;

        private drawable() {
        }
    }

    public static final class color {
        public static int splash_brand_background = 2131099749;

        private color() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131755092;
        public static int google_api_key = 2131755096;
        public static int google_app_id = 2131755097;
        public static int google_crash_reporting_api_key = 2131755098;
        public static int google_storage_bucket = 2131755099;
        public static int project_id = 2131755112;

        private string() {
        }
    }

    public static final class xml {
        public static int auth_backup_rules = 2131951616;
        public static int auth_data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;

        private xml() {
        }
    }

    public static final class raw {
        public static int chat_message_chime = 2131689481;
        public static int chat_message_crisp = 2131689482;
        public static int chat_message_preview = 2131689483;
        public static int chat_message_preview000 = 2131689484;
        public static int chat_message_preview04 = 2131689485;
        public static int chat_message_preview1 = 2131689486;
        public static int chat_message_soft = 2131689487;
        public static int release_resource_keep = 2131689513;

        private raw() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {
        }
    }
}
