/*
 * Draws a pole from a hub in the top third down to the bottom edge, with three blades and a hub
 * circle, all in white. After start, each onDraw advances the angle by the uptime elapsed since
 * the last frame times windSpeed, then schedules the next frame, so turning speed does not depend
 * on frame rate.
 */
package com.sytarix.weather.weatherforecast.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A windmill whose three blades turn once started, faster for more wind.
 */
public class WindView extends View {
    private int windSpeed;
    private boolean running;
    private float angle;
    private long lastFrame;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WindView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** The wind speed in km/h. */
    public void setWindSpeed(int windSpeed) {
        this.windSpeed = windSpeed;
    }

    public void start() {
        running = true;
        // Resetting lastFrame keeps the first frame from counting time spent before start.
        lastFrame = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 3f;
        // Blade length is 95% of the smaller of half the width and a third of the height, so the
        // blades stay inside the view.
        float blade = Math.min(cx, cy) * 0.95f;
        paint.setStrokeWidth(getWidth() / 30f + 1);
        canvas.drawLine(cx, cy, cx, getHeight(), paint);
        if (running) {
            // At 10 km/h a 16 ms frame turns 16 × 10 × 12 / 1000 = 1.92 degrees; the modulo keeps
            // the angle below 360.
            long now = SystemClock.uptimeMillis();
            // Twelve degrees a second for each km/h.
            angle = (angle + (now - lastFrame) * windSpeed * 12 / 1000f) % 360;
            lastFrame = now;
        }
        paint.setStrokeWidth(getWidth() / 15f + 1);
        for (int i = 0; i < 3; i++) {
            double a = Math.toRadians(angle + i * 120);
            canvas.drawLine(cx, cy, cx + (float) Math.cos(a) * blade, cy + (float) Math.sin(a) * blade, paint);
        }
        canvas.drawCircle(cx, cy, getWidth() / 20f + 2, paint);
        if (running) {
            postInvalidateOnAnimation();
        }
    }
}
