package org.telbenor.wearbtmonitor;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131099682;
        public static int light_green = 2131099749;
        public static int light_red = 2131099751;
        public static int purple_200 = 2131099779;
        public static int purple_500 = 2131099780;
        public static int purple_700 = 2131099781;
        public static int teal_200 = 2131099797;
        public static int teal_700 = 2131099798;
        public static int white = 2131099801;

        private color() {}
    }

    public static final class dimen {
        public static int box_inset_layout_padding = 2131165279;
        public static int inner_frame_layout_padding = 2131165332;

        private dimen() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230860;
        public static int ic_launcher_foreground = 2131230861;
        public static int splash_screen = 2131230881;
        public static int wearbtmonitor_48x48_new = 2131230884;
        public static int wearbtmonitor_512x512_new = 2131230885;

        private drawable() {}
    }

    public static final class id {
        public static int activityTextView = 2131361851;
        public static int button = 2131361866;
        public static int okButton = 2131361937;
        public static int remoteTextView = 2131361938;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131558432;
        public static int permissions_disclaimer = 2131558457;
        public static int tile = 2131558458;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class raw {
        public static int wearbtmonitor_disconnect = 2131755008;
        public static int wearbtmonitor_reconnect = 2131755009;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131820574;
        public static int hello_world = 2131820642;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131886085;
        public static int Theme_App = 2131886391;
        public static int Theme_App_Starting = 2131886392;

        private style() {}
    }
}
