/*
 * Plays a GIF raw resource with the platform Movie decoder. setMovieResource decodes the stream
 * and records a start time. onMeasure sizes the view to the movie's pixel size within the parent's
 * limits. onDraw picks the frame from elapsed time modulo the duration, scales the frame uniformly
 * to fit, and schedules the next frame while the view is visible.
 */
package com.elrevex.enterprisehouse100.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animated GIF resource in a loop, scaled to fit the view.
 */
public class GifView extends View {
    private Movie movie;
    /**
     * Uptime base for the playback position, so frame selection ignores wall-clock changes.
     */
    private long startTime;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMovieResource(int resId) {
        try (InputStream in = getResources().openRawResource(resId)) {
            movie = Movie.decodeStream(in);
        } catch (IOException e) {
            movie = null;
        }
        // Resetting the start makes a new resource play from its first frame.
        startTime = SystemClock.uptimeMillis();
        // The measured size depends on the movie, so layout must run again.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // resolveSize gives the movie's size but stays within an AT_MOST limit and yields to an
        // EXACTLY spec.
        setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Movie is null when the resource is no GIF (or cannot be decoded here).
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }
        // A zero duration falls back to 1000 ms, so the modulo below never divides by zero.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((SystemClock.uptimeMillis() - startTime) % duration));
        // A 300 by 200 view with a 100 by 100 movie gives min(3, 2) = 2, so the movie draws at 200
        // by 200 from the top-left corner.
        float scale = Math.min(getWidth() / (float) movie.width(), getHeight() / (float) movie.height());
        canvas.save();
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Each frame requests the next only while visible, so a hidden view stops the loop.
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
