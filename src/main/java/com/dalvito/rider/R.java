package com.dalvito.rider;

public final class R {
    private R() {}

    public static final class style {
        private style() {}

        public static int Theme_Rider = 0x7f0d0006;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_rider = 0x7f060018;
    }

    public static final class color {
        private color() {}

        public static int navy   = 0x7f04000d;
        public static int orange = 0x7f040010;
        public static int white  = 0x7f040011;
    }

    public static final class string {
        private string() {}

        public static int app_name            = 0x7f0c0002;
        public static int channel_jobs        = 0x7f0c0003;
        public static int channel_jobs_desc   = 0x7f0c0004;
        public static int channel_online      = 0x7f0c0005;
        public static int channel_online_desc = 0x7f0c0006;

        public static int default_web_client_id   = 0x7f0c0017;
        public static int gcm_defaultSenderId     = 0x7f0c0019;
        public static int google_api_key          = 0x7f0c001a;
        public static int google_app_id           = 0x7f0c001b;
        public static int google_crash_reporting_api_key = 0x7f0c001c;
        public static int google_storage_bucket   = 0x7f0c001d;
        public static int project_id              = 0x7f0c001e;
    }
}
