package dev.ralvilin.lockedin;

/** Resource IDs. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f020000;
        public static int tile_label = 0x7f020002;
        public static int gate_desc = 0x7f020001;
    }

    public static final class xml {
        private xml() {}
        public static int gate_service = 0x7f030000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_app = 0x7f010000;
        public static int ic_tile = 0x7f010001;
    }
}
