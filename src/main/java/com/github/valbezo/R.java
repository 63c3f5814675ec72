package com.github.valbezo;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034207;
        private color() {}
    }

    public static final class drawable {
        public static int ic_copy = 2131165328;
        public static int ic_launcher_background = 2131165332;
        public static int ic_launcher_foreground = 2131165333;
        public static int ic_paste = 2131165342;
        public static int input_toolbar_background = 2131165344;
        public static int keyboard_preview_background = 2131165345;
        private drawable() {}
    }

    public static final class id {
        public static int barra = 2131230811;
        public static int copyButton = 2131230853;
        public static int detalle = 2131230873;
        public static int editText = 2131230896;
        public static int estado = 2131230907;
        public static int inputPreviewText = 2131230954;
        public static int keyboardPreviewContainer = 2131230961;
        public static int pasteButton = 2131231081;
        public static int reintentar = 2131231095;
        private id() {}
    }

    public static final class layout {
        public static int activity_descarga = 2131427356;
        public static int activity_main = 2131427357;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        private string() {}
    }

    public static final class style {
        public static int Theme_Valbezo = 2131755704;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        private xml() {}
    }
}
