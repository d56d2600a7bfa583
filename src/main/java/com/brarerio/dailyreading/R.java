package com.brarerio.dailyreading;

public final class R {

    public static final class id {
        public static int widget_root = 0x7f030007;
        public static int widget_day  = 0x7f030000;
        public static int widget_of   = 0x7f030002;
        public static int widget_r0   = 0x7f030003;
        public static int widget_r1   = 0x7f030004;
        public static int widget_r2   = 0x7f030005;
        public static int widget_r3   = 0x7f030006;
        public static int widget_foot = 0x7f030001;

        private id() {}
    }

    public static final class layout {
        public static int widget = 0x7f040000;

        private layout() {}
    }

    public static final class drawable {
        public static int widget_bg     = 0x7f020005;
        public static int widget_head   = 0x7f020006;
        public static int ic_notify     = 0x7f020004;
        public static int ic_launcher_bg = 0x7f020001;
        public static int ic_launcher_fg = 0x7f020002;
        public static int ic_launcher_mono = 0x7f020003;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme  = 0x7f070000;
        public static int WidgetRow = 0x7f070001;

        private style() {}
    }

    public static final class string {
        public static int app_name      = 0x7f060000;
        public static int widget_name   = 0x7f060004;
        public static int widget_desc   = 0x7f060003;
        public static int channel_name  = 0x7f060002;
        public static int channel_desc  = 0x7f060001;

        private string() {}
    }

    public static final class color {
        public static int paper      = 0x7f010008;
        public static int paper_dark = 0x7f010009;
        public static int leather    = 0x7f010005;
        public static int accent     = 0x7f010000;
        public static int gold       = 0x7f010002;
        public static int gold_dark  = 0x7f010003;
        public static int ink        = 0x7f010004;
        public static int muted      = 0x7f010007;
        public static int bar        = 0x7f010001;
        public static int leather_light = 0x7f010006;

        private color() {}
    }

    public static final class xml {
        public static int widget_info         = 0x7f080002;
        public static int backup_rules        = 0x7f080000;
        public static int data_extraction_rules = 0x7f080001;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 0x7f050000;

        private mipmap() {}
    }

    private R() {}
}
