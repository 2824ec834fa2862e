package ro.jalranix.family;

/**
 * R class mirrors the resources defined in res/ directory.
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }

    public static final class color {
        private color() {}
        public static int primary = 0x7f0502f0;
        public static int primary_dark = 0x7f0502f1;
        public static int bg_dark = 0x7f050021;
        public static int white = 0x7f050308;
    }

    public static final class style {
        private style() {}
        public static int Theme_ToDo = 0x7f100274;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class drawable {
        private drawable() {}
        public static int btn_primary_bg = 0x7f07007d;
        public static int offline_card_bg = 0x7f0700e2;
    }

    public static final class id {
        private id() {}
        public static int webView = 0x7f0801c5;
        public static int btnOfflineRetry = 0x7f080058;
        public static int layoutOffline = 0x7f0800ce;
        public static int tvOfflineTitle = 0x7f0801b8;
        public static int tvOfflineDesc = 0x7f0801b7;
        public static int pbOfflineLoading = 0x7f08013b;
    }
}
