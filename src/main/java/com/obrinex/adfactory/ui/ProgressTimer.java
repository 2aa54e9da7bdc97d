/*
 * Compound view that inflates a layout holding a background layout, a CircularProgressBar and a
 * TextView, then styles them from XML attributes. Each setter stores its value in a field and
 * pushes it to the matching child, so getters report the last value set rather than reading the
 * children back. The constructor chain ends in the three-argument form, which reads the
 * ProgressTimer attributes and applies them through those same setters.
 */
package com.obrinex.adfactory.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrinex.adfactory.R;

public class ProgressTimer extends RelativeLayout {
    /**
     * inflate with this as parent attaches the layout and returns this view, so root is the timer
     * itself and the lookups below search its new children.
     */
    private final View root;
    private int backgroundColor;
    private int textColor;
    private int progress;
    private int max;
    private float textSize;
    private String text;
    private float widthOfTimerLine;
    private int progressColor;

    private final RelativeLayout backgroundLayout;
    private final CircularProgressBar progressBar;
    private final TextView textView;

    private int savedVisibility;


    public ProgressTimer(final Context context) {
        this(context, null);
    }

    public ProgressTimer(final Context context, AttributeSet attrs) {
        // Uses the theme attribute progressTimerStyle as the default style, so timers inflated
        // from XML pick up styling from the theme.
        this(context, attrs, R.attr.progressTimerStyle);
    }

    public ProgressTimer(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        root = inflate(getContext(), R.layout.progress_timer, this);

        backgroundLayout = root.findViewById(R.id.background_layout);
        progressBar = root.findViewById(R.id.circularProgressbar);
        textView = root.findViewById(R.id.textView);

        // Read with defStyle, so a theme's progressTimerStyle gives the values the layout leaves out.
        TypedArray attributeArray = context.obtainStyledAttributes(attrs,
                R.styleable.ProgressTimer, defStyle, 0
        );

        try {
            // Defaults: black background, white text, blue ring, progress 0 of max 100, text size
            // 8sp, ring width 1. The text size arrives in pixels.
            setBackgroundColor(attributeArray.getColor(R.styleable.ProgressTimer_backgroundColor, Color.BLACK));
            setText(attributeArray.getString(R.styleable.ProgressTimer_android_text));
            // getDimension returns pixels, which matches the pixel unit in setTextSize. The 8sp
            // default is converted with the display metrics; for example, a font scale of 2 gives
            // 16px.
            setTextSize(attributeArray.getDimension(R.styleable.ProgressTimer_android_textSize,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics())));
            setTextColor(attributeArray.getColor(R.styleable.ProgressTimer_textColor, Color.WHITE));
            setProgress(attributeArray.getInt(R.styleable.ProgressTimer_android_progress, 0));
            setMax(attributeArray.getInt(R.styleable.ProgressTimer_android_max, 100));
            setProgressColor(attributeArray.getColor(R.styleable.ProgressTimer_progressColor, Color.BLUE));
            // The default of 1 is returned as is, without the unit conversion applied to the text
            // size default.
            setWidthOfTimerLine(attributeArray.getDimension(R.styleable.ProgressTimer_widthOfTimerLine, 1));
        } finally {
            // Recycled in finally so the TypedArray is released even if one of the setters throws.
            attributeArray.recycle();
        }

    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Overrides View's version so that it colours the inner background layout, not this view; that
     * layout's background must be a GradientDrawable or the cast throws.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        ((GradientDrawable)backgroundLayout.getBackground()).
                setColor(this.backgroundColor);
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        this.textView.setTextColor(textColor);
    }

    /**
     * Progress reads and writes share this view's monitor, so a write and its forwarding to the
     * bar do not interleave with a read.
     */
    public synchronized int getProgress() {
        return progress;
    }

    public synchronized void setProgress(int progress) {
        this.progress = progress;
        this.progressBar.setProgress(progress);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        this.progressBar.setMax(max);
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        // The pixel unit keeps the displayed size equal to the stored value the constructor read
        // from the attributes.
        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        // A null text, as from an absent android:text attribute, shows as empty.
        this.textView.setText(text);
    }

    public float getWidthOfTimerLine() {
        return widthOfTimerLine;
    }

    public void setWidthOfTimerLine(float widthOfTimerLine) {
        this.widthOfTimerLine = widthOfTimerLine;
        this.progressBar.setProgressStrokeWidth(widthOfTimerLine);
    }

    public int getProgressColor() {
        return progressColor;
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        this.progressBar.setProgressColor(progressColor);
    }

}
