package tm.freedu.nux;

/**
 * Reference to Android application resources.
 */
public final class R {

    private R() {}

    public static final class color {
        public static int nux_bg = 0x7f02000d;
        private color() {}
    }
    
    public static final class drawable {
        public static int nux_icon = 0x7f040021;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        private string() {}
    }

    public static final class style {
        public static int Nux = 0x7f0a0000;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;

        private xml() {}
    }
}
