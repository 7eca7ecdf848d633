package jp.co.melvinor.palmcn.resources;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int app_banner = 2131099731;
        public static final int app_icon = 2131099732;
        public static final int ic_launcher_background = 2131099754;
        public static final int ic_launcher_foreground = 2131099755;
        public static final int icon = 2131099760;
        private drawable() {}
    }

    public static final class mipmap {
        public static final int ic_launcher_adaptive = 2131361792;
        private mipmap() {}
    }

    public static final class string {
        public static final int app_id = 2131427357;
        private string() {}
    }
}
