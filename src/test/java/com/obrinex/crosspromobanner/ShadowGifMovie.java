/*
 * Gives android.graphics.Movie a single-frame GIF so banners can be measured and drawn under
 * Robolectric. decodeStream decodes the stream with BitmapFactory, builds a Movie through its long
 * constructor and stores the bitmap in that Movie's shadow. width, height and draw then read that
 * bitmap. A duration of 0 and a setTime that returns true leave the movie a still picture.
 */
package com.obrinex.crosspromobanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;

import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric has no natives for android.graphics.Movie (decodeStream gives null), so tests that
 * picture a GIF banner decode it here: the Movie holds the GIF's first frame and draws it.
 */
@Implements(Movie.class)
public class ShadowGifMovie {

    private Bitmap frame;

    @Implementation
    protected static Movie decodeStream(InputStream is) {
        Bitmap frame = BitmapFactory.decodeStream(is);
        // Data that BitmapFactory cannot decode yields no Movie, so callers get null rather than a
        // Movie with no frame.
        if (frame == null) {
            return null;
        }
        Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
        ((ShadowGifMovie) Shadow.extract(movie)).frame = frame;
        return movie;
    }

    @Implementation
    protected int width() {
        return frame.getWidth();
    }

    @Implementation
    protected int height() {
        return frame.getHeight();
    }

    @Implementation
    protected int duration() {
        return 0;
    }

    @Implementation
    protected boolean setTime(int relativeMilliseconds) {
        return true;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        canvas.drawBitmap(frame, x, y, null);
    }
}
