/*
 * show() builds, styles and displays the dialog in one call and returns it, so the caller can
 * dismiss it once the page has loaded.
 */
package com.sytarix.weather.weatherforecast;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * A borderless dialog holding a spinner, shown while a page loads.
 */
public class ProgressBox extends Dialog {

    /**
     * Private, so the only way to get an instance is through show.
     */
    private ProgressBox(Context context) {
        super(context);
    }

    public static ProgressBox show(Context context, boolean cancelable) {
        ProgressBox box = new ProgressBox(context);
        box.setContentView(new ProgressBar(context));
        box.setCancelable(cancelable);
        if (box.getWindow() != null) {
            // The transparent window background leaves just the spinner visible, without a dialog
            // frame.
            box.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        box.show();
        return box;
    }
}
