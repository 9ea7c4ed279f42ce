package app.wordbook;

/**
 * Resource ids for the app.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int about_tagline = 2131296256;
        public static int app_name = 2131296258;
        public static int contact_email = 2131296266;
        public static int look_up = 2131296267;
        public static int no_browser = 2131296268;
        public static int no_voice = 2131296269;
    }

    public static final class drawable {
        private drawable() {}
        /** Adaptive-icon foreground. */
        public static int ic_fg = 2130968582;
        /** Status-bar note icon. */
        public static int ic_note = 2130968583;
    }

    public static final class color {
        private color() {}
        /** Adaptive-icon background colour. */
        public static int ic_bg = 2130837508;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131361792;
    }
}
