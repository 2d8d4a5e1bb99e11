package rs.welsabex.parohija;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bar_bottom = 0x7f040002;
        public static int bar_top = 0x7f040003;
        public static int ic_bg = 0x7f04000f;
    }

    public static final class drawable {
        private drawable() {}
        public static int btn_bg = 0x7f060000;
        public static int card_bg = 0x7f060001;
        public static int field_bg = 0x7f060015;
        public static int ic_add = 0x7f060018;
        public static int ic_bell = 0x7f060019;
        public static int ic_cal = 0x7f06001a;
        public static int ic_call_btn = 0x7f06001b;
        public static int ic_circle = 0x7f06001c;
        public static int ic_clock = 0x7f06001d;
        public static int ic_fg = 0x7f06001e;
        public static int ic_notif = 0x7f06001f;
        public static int ic_phone = 0x7f060020;
        public static int widget_bg = 0x7f06002d;
    }

    public static final class id {
        private id() {}
        public static int add = 0x7f070026;
        public static int check = 0x7f07002c;
        public static int empty = 0x7f070030;
        public static int item_title = 0x7f070038;
        public static int item_when = 0x7f070039;
        public static int list = 0x7f07003d;
        public static int q_call = 0x7f070043;
        public static int q_cancel = 0x7f070044;
        public static int q_date = 0x7f070045;
        public static int q_delete = 0x7f070046;
        public static int q_head = 0x7f070047;
        public static int q_phone = 0x7f070048;
        public static int q_remind = 0x7f070049;
        public static int q_save = 0x7f07004a;
        public static int q_time = 0x7f07004b;
        public static int q_title = 0x7f07004c;
        public static int row = 0x7f07004f;
        public static int section = 0x7f070050;
        public static int title = 0x7f070063;
    }

    public static final class layout {
        private layout() {}
        public static int quick_add = 0x7f090007;
        public static int widget = 0x7f090008;
        public static int widget_item = 0x7f090009;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_background = 0x7f0a0001;
        public static int ic_launcher_foreground = 0x7f0a0002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0000;
        public static int widget_desc = 0x7f0b0014;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0c0000;
        public static int QField = 0x7f0c0001;
        public static int QLabel = 0x7f0c0002;
        public static int QuickAddTheme = 0x7f0c0003;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
        public static int widget_info = 0x7f0e0002;
    }
}
