/*
 * Ring progress view: each setter stores its value and invalidates, so onDraw redraws the arc from
 * progress and max with an 8 px stroke.
 */
package com.alipay.face.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws progress out of max as an arc, clockwise from the top, in the gradient colour.
 */
public class RoundProgressBar extends View {
    public static final int DEFAULT_COLOR = 0xFF1677FF;
    public int max = 100;
    public int progress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        resetGradientColor();
    }

    public void setGradientColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * Puts the colour back to the default.
     */
    public void resetGradientColor() {
        setGradientColor(DEFAULT_COLOR);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The 4 px inset is half the 8 px stroke, which keeps the ring inside the bounds. The
        // sweep is 360 times progress over max, from -90 degrees, which is 12 o'clock; e.g. 25 of
        // 100 sweeps 90 degrees to 3 o'clock. A max of 0 draws nothing instead of dividing by
        // zero.
        canvas.drawArc(4, 4, getWidth() - 4, getHeight() - 4, -90, max > 0 ? 360f * progress / max : 0, false, paint);
    }
}
