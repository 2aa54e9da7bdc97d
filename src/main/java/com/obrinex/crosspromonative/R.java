package com.obrinex.crosspromonative;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int backgroundColor = 2130837554;
        public static final int circleProgressBarStyle = 2130837577;
        public static final int progressColor = 2130837696;
        public static final int progressStartDegree = 2130837697;
        public static final int progressStrokeWidth = 2130837698;
        public static final int progressTimerStyle = 2130837699;
        public static final int textColor = 2130837746;
        public static final int widthOfTimerLine = 2130837782;

        private attr() {
        }
    }

    public static final class drawable {
        public static final int close_btn = 2131099735;
        public static final int round = 2131099759;
        public static final int progress_bar = 2131099757;
        public static final int rounded_button = 2131099760;

        private drawable() {
        }
    }

    public static final class font {
        public static final int sf_pro_display_regular = 2131165184;

        private font() {
        }
    }

    public static final class id {
        public static final int video_downcounter = 2131230947;
        public static final int background_layout = 2131230790;
        public static final int circularProgressbar = 2131230802;
        public static final int cr = 2131230811;
        public static final int close = 2131230805;
        public static final int mywebview = 2131230855;
        public static final int progress = 2131230868;
        public static final int textView = 2131230931;
        public static final int webview = 2131230950;
        public static final int activity_player = 2131230780;

        private id() {
        }
    }

    public static final class layout {
        public static final int native_layout = 2131361828;
        public static final int second_ssd_activity = 2131361837;
        public static final int progress_timer = 2131361836;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131558466;
        public static final int progress_timer_description = 2131558493;

        private string() {
        }
    }

    public static final class style {
        public static final int Widget_CircularProgressBar = 2131624293;
        public static final int Widget_ProgressTimer = 2131624296;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CircularProgressBar = {2130837696, 2130837697, 2130837698};
        public static final int[] ProgressTimer = {16842901, 16843062, 16843063, 16843087, 2130837554, 2130837696, 2130837746, 2130837782};
        public static final int CircularProgressBar_progressColor = 0;
        public static final int CircularProgressBar_progressStartDegree = 1;
        public static final int CircularProgressBar_progressStrokeWidth = 2;
        public static final int ProgressTimer_android_textSize = 0;
        public static final int ProgressTimer_android_max = 1;
        public static final int ProgressTimer_android_progress = 2;
        public static final int ProgressTimer_android_text = 3;
        public static final int ProgressTimer_backgroundColor = 4;
        public static final int ProgressTimer_progressColor = 5;
        public static final int ProgressTimer_textColor = 6;
        public static final int ProgressTimer_widthOfTimerLine = 7;

        private styleable() {
        }
    }
}
