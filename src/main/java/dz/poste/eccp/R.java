package dz.poste.eccp;

public final class R {

    private R() {
    }

    public static final class color {
        public static final int ap_primary = 2131034141;
        public static final int black = 2131034146;
        public static final int purple_200 = 2131034303;
        public static final int purple_500 = 2131034304;
        public static final int purple_700 = 2131034305;
        public static final int teal_200 = 2131034319;
        public static final int teal_700 = 2131034320;
        public static final int white = 2131034325;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131165287;
        public static final int ic_launcher_foreground = 2131165288;
        public static final int logo = 2131165293;
        public static final int no_internet = 2131165315;

        private drawable() {
        }
    }

    public static final class id {
        public static final int progressBar = 2131231010;
        public static final int swiperefresh = 2131231078;
        public static final int wv = 2131231144;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492864;
        public static final int ic_launcher_background = 2131492865;
        public static final int ic_launcher_foreground = 2131492866;
        public static final int ic_launcher_round = 2131492867;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int allow = 2131623963;
        public static final int allow_write_permission = 2131623964;
        public static final int app_name = 2131623965;
        public static final int cancel = 2131623969;
        public static final int downloading = 2131623975;
        public static final int press_back_again = 2131624043;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_ECCP = 2131689889;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131820544;
        public static final int data_extraction_rules = 2131820545;

        private xml() {
        }
    }
}
