package net.fenmeno.notes;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int w_accent = 2130903043;

        public static int w_bg = 2130903044;

        public static int w_ink = 2130903045;

        public static int w_row = 2130903046;

        public static int w_soft = 2130903047;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_bg = 2130968578;

        public static int ic_fg = 2130968579;

        public static int ic_shortcut_new = 2130968581;

        public static int widget_bg = 2130968592;

        public static int widget_row = 2130968593;
    }

    public static final class id {
        private id() {}

        public static int w_empty = 2131034140;

        public static int w_new = 2131034141;

        public static int w_row0 = 2131034142;

        public static int w_row1 = 2131034143;

        public static int w_row2 = 2131034144;

        public static int w_row3 = 2131034145;

        public static int w_row4 = 2131034146;

        public static int w_title = 2131034147;
    }

    public static final class layout {
        private layout() {}

        public static int widget_notes = 2131099652;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131165184;

        public static int ic_launcher_background = 2131165185;

        public static int ic_launcher_foreground = 2131165186;

        public static int ic_launcher_monochrome = 2131165187;
    }

    public static final class string {
        private string() {}

        public static int new_note = 2131230720;

        public static int widget_desc = 2131230734;
    }

    public static final class style {
        private style() {}

        public static int Notes = 2131296256;

        public static int WidgetRow = 2131296257;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131427328;

        public static int data_extraction_rules = 2131427329;

        public static int shortcuts = 2131427330;

        public static int widget_notes_info = 2131427331;
    }
}
