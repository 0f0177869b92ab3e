/* Stand-in for the Facebook Audience Network SDK (no ad network here): written from this app's calls only. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** A banner that never fills: it stays an empty view of no height. */
public class AdView extends View implements Ad {
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
    }

    public void loadAd() {
    }

    public void destroy() {
    }
}
