/*
 * Three "HH:mm" strings fix the drawing: dayFraction turns them into the share of daylight gone,
 * and onDraw turns that share into an angle along the upper half of an oval whose centre lies on
 * the bottom line. Every setter stores its value and calls invalidate, so the next onDraw picks it
 * up. One Paint is shared by all drawing steps, and its style and colour are set again before each
 * one.
 */
package com.sytarix.weather.weatherforecast.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The day's arc from sunrise (left end) to sunset (right end) over a bottom line, with the part of
 * the day already gone filled and the sun on the arc at the current time. Times are "HH:mm".
 */
public class SunView extends View {
    private String startTime = "06:00", endTime = "18:00", currentTime = "12:00";
    private int arcSolidColor = Color.argb(32, 255, 255, 255), arcColor = Color.WHITE,
            bottomLineColor = Color.argb(80, 255, 255, 255), timeTextColor = Color.WHITE, sunColor = Color.YELLOW;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SunView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Twelve scaled pixels, so the labels follow the user's font size setting.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
        invalidate();
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
        invalidate();
    }

    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
        invalidate();
    }

    public void setArcSolidColor(int color) {
        arcSolidColor = color;
        invalidate();
    }

    public void setArcColor(int color) {
        arcColor = color;
        invalidate();
    }

    public void setBottomLineColor(int color) {
        bottomLineColor = color;
        invalidate();
    }

    public void setTimeTextColor(int color) {
        timeTextColor = color;
        invalidate();
    }

    public void setSunColor(int color) {
        sunColor = color;
        invalidate();
    }

    private static int minutes(String hhmm) {
        // Example: "06:30" gives 6 * 60 + 30 = 390. Text without a colon or with a non-numeric
        // part throws.
        String[] parts = hhmm.split(":");
        return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
    }

    /** The share of the daylight gone, 0 before sunrise and 1 after sunset. */
    private float dayFraction() {
        int start = minutes(startTime), end = minutes(endTime);
        // A sunset at or before sunrise, such as one past midnight, draws an empty day.
        if (end <= start) {
            return 0;
        }
        // Example: sunrise 06:00 (360), sunset 18:00 (1080) and now 09:00 (540) give (540 - 360) /
        // 720 = 0.25.
        return Math.max(0, Math.min(1, (minutes(currentTime) - start) / (float) (end - start)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float sunRadius = 8 * density;
        float textHeight = paint.getTextSize() + 4 * density;
        // The ends are inset by the sun's radius so the sun stays inside the view at sunrise and
        // sunset.
        float left = sunRadius + getPaddingLeft(), right = getWidth() - sunRadius - getPaddingRight();
        // The base line sits one text row above the bottom padding, leaving room for the time
        // labels.
        float base = getHeight() - textHeight - getPaddingBottom();
        float top = sunRadius + getPaddingTop();
        // The oval runs from top down to 2 * base - top, so its centre is on the base line and
        // only its upper half shows above it.
        RectF oval = new RectF(left, top, right, 2 * base - top);
        float sweep = 180 * dayFraction();

        Path gone = new Path();
        gone.moveTo(left, base);
        // Canvas angles grow clockwise from three o'clock, so starting at 180° begins at the left
        // end and sweeps over the top. Example: a fraction of 0.25 gives a 45° sweep.
        gone.arcTo(oval, 180, sweep);
        double angle = Math.toRadians(180 + sweep);
        float sunX = oval.centerX() + (float) Math.cos(angle) * oval.width() / 2;
        // The sun stands where the sweep ends. At 0.25 the angle is 225°, so the sun sits about
        // 0.71 of the half-width left of centre and 0.71 of the height above the base.
        float sunY = base + (float) Math.sin(angle) * (base - top);
        // Dropping straight down to the base and closing the path makes the filled shape of the
        // part of the day already gone.
        gone.lineTo(sunX, base);
        gone.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(arcSolidColor);
        canvas.drawPath(gone, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(arcColor);
        canvas.drawArc(oval, 180, 180, false, paint);
        paint.setColor(bottomLineColor);
        // Unlike the arc, the base line spans the full width and ignores padding.
        canvas.drawLine(0, base, getWidth(), base, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(sunColor);
        canvas.drawCircle(sunX, sunY, sunRadius, paint);

        paint.setColor(timeTextColor);
        paint.setTextAlign(Paint.Align.LEFT);
        // Both labels sit 2 dp above the bottom padding: sunrise is left-aligned at the left
        // padding and sunset right-aligned at the right padding.
        canvas.drawText(startTime, getPaddingLeft(), getHeight() - getPaddingBottom() - 2 * density, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(endTime, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() - 2 * density, paint);
    }
}
