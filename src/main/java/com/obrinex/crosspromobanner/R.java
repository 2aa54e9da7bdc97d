package com.obrinex.crosspromobanner;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int backgroundColor = 0x7f020032;
        public static final int circleProgressBarStyle = 0x7f020049;
        public static final int progressColor = 0x7f0200c0;
        public static final int progressStartDegree = 0x7f0200c1;
        public static final int progressStrokeWidth = 0x7f0200c2;
        public static final int progressTimerStyle = 0x7f0200c3;
        public static final int textColor = 0x7f0200f2;
        public static final int widthOfTimerLine = 0x7f020116;
    }

    public static final class drawable {
        private drawable() {}

        public static final int close_btn = 0x7f060057;
        public static final int close_btn2 = 0x7f060058;
        public static final int progress_bar = 0x7f06006d;
        public static final int round = 0x7f06006f;
        public static final int rounded_button = 0x7f060070;
    }

    public static final class font {
        private font() {}

        public static final int sf_pro_display_regular = 0x7f070000;
    }

    public static final class id {
        private id() {}

        public static final int activity_player = 0x7f08003c;
        public static final int background_layout = 0x7f080046;
        public static final int circularProgressbar = 0x7f080052;
        public static final int close = 0x7f080055;
        public static final int cr = 0x7f08005b;
        public static final int mywebview = 0x7f080087;
        public static final int textView = 0x7f0800d3;
    }

    public static final class layout {
        private layout() {}

        public static final int progress_timer = 0x7f0a002c;
        public static final int second_ssd_activity = 0x7f0a002d;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0d0042;
        public static final int progress_timer_description = 0x7f0d005d;
    }

    public static final class style {
        private style() {}

        public static final int Widget_CircularProgressBar = 0x7f0e0165;
        public static final int Widget_ProgressTimer = 0x7f0e0168;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] CircularProgressBar = {
            0x7f0200c0, 0x7f0200c1, 0x7f0200c2
        };
        public static final int CircularProgressBar_progressColor = 0;
        public static final int CircularProgressBar_progressStartDegree = 1;
        public static final int CircularProgressBar_progressStrokeWidth = 2;
        public static final int[] ProgressTimer = {
            0x01010095, 0x01010136, 0x01010137, 0x0101014f,
            0x7f020032, 0x7f0200c0, 0x7f0200f2, 0x7f020116
        };
        public static final int ProgressTimer_android_max = 1;
        public static final int ProgressTimer_android_progress = 2;
        public static final int ProgressTimer_android_text = 3;
        public static final int ProgressTimer_android_textSize = 0;
        public static final int ProgressTimer_backgroundColor = 4;
        public static final int ProgressTimer_progressColor = 5;
        public static final int ProgressTimer_textColor = 6;
        public static final int ProgressTimer_widthOfTimerLine = 7;
    }
}
