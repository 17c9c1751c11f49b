/*
 * Draws the mask by filling one path, made of the view's rectangle and a centred oval, with the
 * even-odd rule. This leaves the oval unpainted. setMaskColor redraws at once, while changes to
 * the hole fields show on the next draw.
 */
package com.alipay.face.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fills its area with a colour around a clear circle holeWidth wide and holeHeight high, centred.
 */
public class CircleHoleView extends View {
    public int holeWidth;
    public int holeHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public CircleHoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    /**
     * Sets the colour around the hole.
     */
    public void setMaskColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        path.reset();
        // Even-odd filling leaves the area where the rectangle and oval overlap empty; a winding
        // fill with both shapes clockwise would paint over the hole.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.addOval(x - holeWidth / 2f, y - holeHeight / 2f, x + holeWidth / 2f, y + holeHeight / 2f, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }
}
