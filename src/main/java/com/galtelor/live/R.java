package com.galtelor.live;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int button_bg = 2131230850;
        public static int ic_launcher_background = 2131230945;
        public static int ic_launcher_foreground = 2131230946;
        public static int input_bg = 2131230955;
        public static int logo_inside = 2131230956;
        public static int menu_button_bg = 2131230979;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int ic_launcher_background = 2131099752;
        public static int white = 2131100402;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_GaltelorLive = 2131886663;
        public static int Base_Theme_GaltelorLive = 2131886169;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {
        }
    }

    public static final class id {
        public static int loginLayout = 2131362088;
        public static int passwordInput = 2131362197;
        public static int offlineMessage = 2131362170;
        public static int buttonContainer = 2131361891;
        public static int usernameInput = 2131362340;
        public static int playlistLayout = 2131362205;
        public static int playerView = 2131362204;
        public static int loginButton = 2131362087;
        public static int swipeRefresh = 2131362287;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;

        private layout() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2132017153;
        public static int backup_rules = 2132017152;

        private xml() {
        }
    }
}
