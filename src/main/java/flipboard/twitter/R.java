package flipboard.twitter;

public final class R {

    public static final class id {
        public static int tw__spinner = 2131363654;
        public static int tw__web_view = 2131363655;

        private id() {
        }
    }

    public static final class layout {
        public static int tw__activity_oauth = 2131558883;

        private layout() {
        }
    }

    private R() {
    }
}
