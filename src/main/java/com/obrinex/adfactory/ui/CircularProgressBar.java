/*
 * Draws one stroked arc, starting at the top, sized to the view minus half the stroke. Each setter
 * stores its value or changes the shared Paint and calls invalidate, so the next onDraw picks the
 * change up. Defaults are progress 0, max 100 and a blue, round-capped, 1-pixel stroke.
 */
package com.obrinex.adfactory.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The ring of the countdown: an arc of progress / max of a full turn, from the top, clockwise.
 */
public class CircularProgressBar extends View {

    /**
     * In canvas angles 0 is at three o'clock and angles grow clockwise, so -90 is straight up.
     */
    private static final float START_DEGREE = -90;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;
    private int max = 100;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(1);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgressStrokeWidth(float width) {
        paint.setStrokeWidth(width);
        invalidate();
    }

    public void setProgressColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval's edge, so insetting by half its width keeps the whole
        // ring inside the view.
        float inset = paint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // progress is clamped to max, and a max of 0 or less draws nothing. E.g. progress 30 and
        // max 120 give 360 × 30 / 120 = 90 degrees, a quarter ring.
        float sweep = max > 0 ? 360f * Math.min(progress, max) / max : 0;
        canvas.drawArc(oval, START_DEGREE, sweep, false, paint);
    }
}
