package br.com.oblarel.tv;

/**
 * Los IDs de recursos se incluyen directamente en el código.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f050058;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0b0001;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0c0000;
        private style() {}
    }
}
