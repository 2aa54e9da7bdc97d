package com.obrinex.crosspromobanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

/**
 * Plays an animated GIF (a Movie) in a loop, scaled to the view's size. A null Movie (what
 * Movie.decodeStream returns for data it cannot decode) draws nothing; a Movie with zero duration
 * draws its first frame once and is not animated.
 */
public class MovieView extends View {
    /**
     * May be null; onDraw then draws nothing.
     */
    private final Movie movie;
    /**
     * Uptime in ms of the first drawn frame; 0 until then.
     */
    private long movieStart = 0;

    public MovieView(Context context, Movie movie) {
        super(context);
        this.movie = movie;
        // Movie.draw is not supported on hardware-accelerated canvases on many API levels.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }

        final long now = SystemClock.uptimeMillis();
        // The first drawn frame fixes the start, so playback begins at frame 0 when the view first
        // appears, not when it is built.
        if (movieStart == 0) {
            movieStart = now;
        }
        final int duration = movie.duration();
        // The modulo loops playback. For example, with a 1000 ms movie and 2350 ms elapsed,
        // setTime gets 350. A zero duration always uses time 0 and never divides by zero.
        movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);

        // Each axis is scaled on its own, so the aspect ratio is not kept. For example, a 100x50
        // movie in a 300x300 view scales by 3 and 6.
        final float scaleX = getWidth() / (float) movie.width();
        final float scaleY = getHeight() / (float) movie.height();
        // Save and restore keep the scale from reaching later drawing on the same canvas.
        final int saved = canvas.save();
        canvas.scale(scaleX, scaleY);
        movie.draw(canvas, 0, 0);
        canvas.restoreToCount(saved);

        if (duration > 0) {
            // Only an animated movie asks for the next frame; a still one is drawn once per
            // ordinary redraw.
            invalidate();
        }
    }
}
