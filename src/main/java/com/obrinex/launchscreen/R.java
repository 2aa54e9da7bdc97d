package com.obrinex.launchscreen;

public final class R {
    private R() {}

    public static final class raw {
        public static final int splash=0x7f0c0000;
        private raw() {}
    }

    public static final class layout {
        public static final int default_launchscreen=0x7f0a0021;
        public static final int progress_timer=0x7f0a002c;
        public static final int second_ssd_activity=0x7f0a002d;
        public static final int webview_launchscreen=0x7f0a0035;

        private layout() {

        }
    }

    public static final class attr {
        public static final int backgroundColor=0x7f020032;
        public static final int circleProgressBarStyle=0x7f020049;
        public static final int progressColor=0x7f0200c0;
        public static final int progressStartDegree=0x7f0200c1;
        public static final int progressStrokeWidth=0x7f0200c2;
        public static final int progressTimerStyle=0x7f0200c3;
        public static final int textColor=0x7f0200f2;
        public static final int widthOfTimerLine=0x7f020116;
        private attr() {}
    }

    public static final class id {
        public static final int activity_player=0x7f08003c;
        public static final int background_layout=0x7f080046;
        public static final int circularProgressbar=0x7f080052;
        public static final int close=0x7f080055;
        public static final int cr=0x7f08005b;
        public static final int mywebview=0x7f080087;
        public static final int progressbar=0x7f080098;
        public static final int textView=0x7f0800d3;
        private id() {

        }
    }

    public static final class drawable {
        public static final int close_btn=0x7f060057;
        public static final int progress_bar=0x7f06006d;
        public static final int round=0x7f06006f;
        public static final int rounded_button=0x7f060070;
        private drawable() {

        }
    }

    public static final class string {
        public static final int app_name=0x7f0d0042;
        public static final int progress_timer_description=0x7f0d005d;
        private string() {}
    }

    public static final class style {
        public static final int Widget_CircularProgressBar=0x7f0e0165;
        public static final int Widget_ProgressTimer=0x7f0e0168;
        private style() {}
    }
    public static final class font {
        public static final int sf_pro_display_regular=0x7f070000;
        private font() {}
    }

    public static final class styleable {
        public static final int CircularProgressBar_progressColor=0x00000000;
        public static final int CircularProgressBar_progressStartDegree=0x00000001;
        public static final int CircularProgressBar_progressStrokeWidth=0x00000002;
        public static final int ProgressTimer_android_max=0x00000001;
        public static final int ProgressTimer_android_progress=0x00000002;
        public static final int ProgressTimer_android_text=0x00000003;
        public static final int ProgressTimer_android_textSize=0x00000000;
        public static final int ProgressTimer_backgroundColor=0x00000004;
        public static final int ProgressTimer_progressColor=0x00000005;
        public static final int ProgressTimer_textColor=0x00000006;
        public static final int ProgressTimer_widthOfTimerLine=0x00000007;
        public static final int[] CircularProgressBar={R.attr.progressColor
                ,R.attr.progressStartDegree
                ,R.attr.progressStrokeWidth};
        public static final int[] ProgressTimer={android.R.attr.textSize
                ,android.R.attr.max
                ,android.R.attr.progress
                ,android.R.attr.text
                ,R.attr.backgroundColor
                ,R.attr.progressColor
                ,R.attr.textColor
                ,R.attr.widthOfTimerLine};
        private styleable() {}
    }
}
