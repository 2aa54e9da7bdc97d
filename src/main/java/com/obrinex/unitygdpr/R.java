package com.obrinex.unitygdpr;

public final class R {
    private R() {}

    public static final class attr {
        public static final int button_style = 0x7f020045;
        public static final int button_style_cancel = 0x7f020046;
        public static final int layout_style = 0x7f02009b;
        public static final int text_view_style = 0x7f0200f5;
        public static final int title_color = 0x7f02010a;

        private attr() {}
    }

    public static final class color {
        public static final int amazon_accent = 0x7f04001a;
        public static final int amazon_base = 0x7f04001b;
        public static final int google_accent = 0x7f040036;
        public static final int google_base = 0x7f040037;
        public static final int google_disagree = 0x7f040038;

        private color() {}
    }

    public static final class drawable {
        public static final int amazon_button = 0x7f060054;
        public static final int amazon_layout = 0x7f060055;
        public static final int google_button = 0x7f06005c;
        public static final int google_button_disagree = 0x7f06005d;
        public static final int google_layout = 0x7f06005e;

        private drawable() {}
    }

    public static final class id {
        public static final int SCROLLER_ID = 0x7f080004;
        public static final int activity_start = 0x7f08003d;
        public static final int back_policy_button = 0x7f080045;
        public static final int gdpr_activity_text = 0x7f08006f;
        public static final int gdpr_webview = 0x7f080071;
        public static final int policy_agree_button = 0x7f080091;
        public static final int policy_disagree_button = 0x7f080092;
        public static final int policy_okay_button = 0x7f080093;

        private id() {}
    }

    public static final class layout {
        public static final int activity_gdpr_base_full = 0x7f0a001d;
        public static final int activity_gdpr_base_single = 0x7f0a001e;
        public static final int activity_gdpr_register = 0x7f0a001f;

        private layout() {}
    }

    public static final class string {
        public static final int agree_policy_button = 0x7f0d0041;
        public static final int back_policy_button = 0x7f0d0043;
        public static final int cancel_policy_button = 0x7f0d0044;
        public static final int gdpr_activity_text = 0x7f0d0046;
        public static final int ok_policy_button = 0x7f0d005c;

        private string() {}
    }

    public static final class style {
        public static final int Amazon = 0x7f0e0002;
        public static final int Amazon_BaseLayout = 0x7f0e0003;
        public static final int Amazon_Button = 0x7f0e0004;
        public static final int Amazon_TextView = 0x7f0e0005;
        public static final int Base = 0x7f0e0009;
        public static final int Google = 0x7f0e00a6;
        public static final int Google_BaseLayout = 0x7f0e00a7;
        public static final int Google_Button = 0x7f0e00a8;
        public static final int Google_ButtonCancel = 0x7f0e00a9;
        public static final int Google_TextView = 0x7f0e00aa;

        private style() {}
    }
}
