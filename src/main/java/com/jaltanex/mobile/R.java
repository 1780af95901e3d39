package com.jaltanex.mobile;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131230721;
        private string() {}
    }

    public static final class style {
        public static int Theme_Jaltanex = 2131296261;
        private style() {}
    }

    public static final class drawable {
        public static int ic_jaltanex_notification = 2130968582;
        public static int jaltanex_logo = 2130968596;
        private drawable() {}
    }

    public static final class xml {
        public static int update_paths = 2131427328;
        private xml() {}
    }
}
