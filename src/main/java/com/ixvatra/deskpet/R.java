package com.ixvatra.deskpet;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int notif_channel = 0x7f040001;
        public static final int notif_title = 0x7f040003;
        public static final int notif_text = 0x7f040002;
    }
    public static final class drawable {
        public static final int bg_page = 0x7f020001;
        public static final int card = 0x7f020004;
        public static final int card_hero = 0x7f020005;
        public static final int btn_primary = 0x7f020003;
        public static final int btn_ghost = 0x7f020002;
        public static final int chip = 0x7f020006;
        public static final int badge = 0x7f020000;
        public static final int input_bg = 0x7f020008;
        public static final int menu_bg = 0x7f020009;
        public static final int ic_stat_pet = 0x7f020007;
    }
    public static final class color {
        public static final int bg = 0x7f010000;
        public static final int bg2 = 0x7f010001;
        public static final int card = 0x7f010002;
        public static final int pink = 0x7f010006;
        public static final int pink_soft = 0x7f010008;
        public static final int pink_deep = 0x7f010007;
        public static final int lavender = 0x7f010004;
        public static final int mint = 0x7f010005;
        public static final int gold = 0x7f010003;
        public static final int text = 0x7f01000a;
        public static final int text_sub = 0x7f01000b;
        public static final int stroke = 0x7f010009;
        public static final int white = 0x7f01000c;
    }
    public static final class style {
        public static final int AppTheme = 0x7f060000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }
}
