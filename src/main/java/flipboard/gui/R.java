package flipboard.gui;

public final class R {

    public static final class attr {
        public static int checkedColor = 2130968791;
        public static int checkedPressedColor = 2130968799;
        public static int completeColor = 2130968941;
        public static int defaultColor = 2130969027;
        public static int incompleteColor = 2130969308;
        public static int pressedColor = 2130969713;
        public static int singleState = 2130969844;

        private attr() {
        }
    }

    public static final class styleable {
        public static int FLChameleonImageView_checkedColor;
        public static int FLChameleonImageView_checkedPressedColor = 1;
        public static int FLChameleonImageView_defaultColor = 2;
        public static int FLChameleonImageView_pressedColor = 3;
        public static int FLChameleonImageView_singleState = 4;
        public static int FLProgressBar_completeColor;
        public static int FLProgressBar_incompleteColor = 1;
        public static int[] FLChameleonImageView = {2130968791, 2130968799, 2130969027, 2130969713, 2130969844};
        public static int[] FLProgressBar = {2130968941, 2130969308};

        private styleable() {
        }
    }

    private R() {
    }
}
