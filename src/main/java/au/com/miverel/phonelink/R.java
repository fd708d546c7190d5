package au.com.miverel.phonelink;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f020000;
        public static final int channel = 0x7f020001;
        public static final int running = 0x7f020002;
    }

    public static final class drawable {
        public static final int ic_link = 0x7f010000;
    }
}
