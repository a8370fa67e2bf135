package jp.co.valmetra.plarailwifi.lib;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int background_color=0x7f050001;
        public static final int navigation_bar_color=0x7f050000;
        public static final int transparent=0x7f050002;
    }
    public static final class drawable {
        public static final int app_banner=0x7f020000;
        public static final int app_icon=0x7f020001;
    }
    public static final class id {
        public static final int progressBar1=0x7f090000;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f060000;
    }
    public static final class layout {
        public static final int progress=0x7f030000;
    }
    public static final class raw {
        public static final int alert=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
    }
    public static final class style {
        public static final int UnityThemeSelector=0x7f080000;
    }
}
