/*
 * Builds one equal-width TextView per string in the array named by the switchTabs attribute, then
 * styles the tab at the chosen position as selected and the rest as normal. A tap goes through the
 * same setSelectedTab that callers use, then reports the position and the tab's text to the one
 * registered listener.
 */
package com.sytarix.weather.weatherforecast.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytarix.weather.weatherforecast.R;

/**
 * A row of tabs whose texts come from the layout's switchTabs array. A tap selects a tab and
 * tells the listener; setSelectedTab only selects.
 */
public class SwitchMultiButton extends LinearLayout {

    public interface OnSwitchListener {
        void onSwitch(int position, String tabText);
    }

    private OnSwitchListener onSwitchListener;

    public SwitchMultiButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchMultiButton);
        // With no switchTabs attribute the id is 0 and getStringArray throws, so the attribute is
        // required; the strings are copied out before the TypedArray is recycled.
        String[] tabs = getResources().getStringArray(a.getResourceId(R.styleable.SwitchMultiButton_switchTabs, 0));
        a.recycle();
        for (int i = 0; i < tabs.length; i++) {
            TextView tab = new TextView(context);
            tab.setText(tabs[i]);
            tab.setGravity(Gravity.CENTER);
            final int position = i;
            tab.setOnClickListener(v -> {
                setSelectedTab(position);
                if (onSwitchListener != null) {
                    onSwitchListener.onSwitch(position, tabs[position]);
                }
            });
            // Width 0 with weight 1 splits the row equally, so three tabs each take a third.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // The first tab starts selected without calling the listener.
        setSelectedTab(0);
    }

    public void setSelectedTab(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            // A position outside the range of tabs leaves every tab styled as normal.
            tab.setSelected(i == position);
            tab.setBackgroundColor(getResources().getColor(i == position ? R.color.tabSelected : R.color.tabNormal));
            tab.setTextColor(i == position ? Color.BLACK : Color.WHITE);
        }
    }

    public void setOnSwitchListener(OnSwitchListener onSwitchListener) {
        this.onSwitchListener = onSwitchListener;
    }
}
