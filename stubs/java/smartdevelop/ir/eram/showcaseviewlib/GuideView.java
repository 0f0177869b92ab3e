/* Stand-in for the ShowCaseView GuideView library (not served by any registry here): written from this app's calls only. */
package smartdevelop.ir.eram.showcaseviewlib;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;

/**
 * A dimmed overlay over the whole activity that frames the target view and shows a title and a
 * text beside it. A tap on the target dismisses it and calls the listener.
 */
public class GuideView extends FrameLayout {

    public interface GuideListener {
        void onDismiss(View view);
    }

    private final View target;
    private final GuideListener listener;
    private final Rect targetRect = new Rect();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LinearLayout message;

    private GuideView(Context context, View target, String title, String text, float titleSize, float textSize, GuideListener listener) {
        super(context);
        this.target = target;
        this.listener = listener;
        setWillNotDraw(false);
        setBackgroundColor(Color.argb(170, 0, 0, 0));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(6);
        framePaint.setColor(Color.WHITE);
        message = new LinearLayout(context);
        message.setOrientation(LinearLayout.VERTICAL);
        message.setBackgroundColor(Color.WHITE);
        message.setPadding(24, 16, 24, 16);
        message.addView(label(context, title, titleSize));
        message.addView(label(context, text, textSize));
        addView(message, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
    }

    private static TextView label(Context context, String text, float size) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(size);
        tv.setTextColor(Color.BLACK);
        return tv;
    }

    private void locateTarget() {
        int[] own = new int[2];
        int[] at = new int[2];
        getLocationOnScreen(own);
        target.getLocationOnScreen(at);
        targetRect.set(at[0] - own[0], at[1] - own[1], at[0] - own[0] + target.getWidth(), at[1] - own[1] + target.getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        locateTarget();
        // The message sits below the target, or above it when the target is in the lower half.
        int y = targetRect.bottom + 24;
        if (targetRect.centerY() > getHeight() / 2) {
            y = targetRect.top - 24 - message.getHeight();
        }
        message.setTranslationY(y - message.getTop());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(targetRect, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            locateTarget();
            if (targetRect.contains((int) event.getX(), (int) event.getY())) {
                dismiss();
            }
        }
        return true;
    }

    private void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
        if (listener != null) {
            listener.onDismiss(target);
        }
    }

    public void show() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        ((ViewGroup) ((Activity) context).getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static class Builder {
        private final Context context;
        private View target;
        private String title = "", text = "";
        private float titleSize = 14, textSize = 12;
        private GuideListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String text) {
            this.text = text;
            return this;
        }

        /** The message is always centred horizontally, the one gravity this app asks for. */
        public Builder setGravity(smartdevelop.ir.eram.showcaseviewlib.config.Gravity gravity) {
            return this;
        }

        /** Only a tap on the target dismisses, the one dismiss type this app asks for. */
        public Builder setDismissType(DismissType dismissType) {
            return this;
        }

        public Builder setGuideListener(GuideListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setTargetView(View target) {
            this.target = target;
            return this;
        }

        public Builder setContentTextSize(int size) {
            this.textSize = size;
            return this;
        }

        public Builder setTitleTextSize(int size) {
            this.titleSize = size;
            return this;
        }

        public GuideView build() {
            return new GuideView(context, target, title, text, titleSize, textSize, listener);
        }
    }
}
