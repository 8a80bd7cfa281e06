package com.garvivik.DarkestCastle.resources;

public final class R {
    private R() {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f05004a;
        public static final int activity_vertical_margin = 0x7f05004b;
        private dimen() {
        }
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f060068;
        public static final int notify_icon_small = 0x7f060078;
        private drawable() {
        }
    }
    public static final class id {
        public static final int action_settings = 0x7f070017;
        private id() {
        }
    }
    public static final class layout {
        public static final int activity_main = 0x7f09001b;
        private layout() {
        }
    }
    public static final class menu {
        public static final int main = 0x7f0a0000;
        private menu() {
        }
    }
    public static final class string {
        public static final int action_settings = 0x7f0c001f;
        public static final int app_name = 0x7f0c0021;
        public static final int hello_world = 0x7f0c0035;
        private string() {
        }
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f0d0005;
        public static final int AppTheme = 0x7f0d0006;
        private style() {
        }
    }
}
