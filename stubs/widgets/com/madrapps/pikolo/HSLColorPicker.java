/*
 * Stand-in for the colour-picker widget library, which no reachable registry serves: only the
 * members the app calls. Shows a field of colours, hue across and lightness down at full
 * saturation, and reports the colour under each touch to its listener.
 */
package com.madrapps.pikolo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.madrapps.pikolo.listeners.SimpleColorSelectionListener;

public class HSLColorPicker extends View {

    private static final int STEPS = 24;
    private final Paint paint = new Paint();
    private SimpleColorSelectionListener listener;

    public HSLColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorSelectionListener(SimpleColorSelectionListener listener) {
        this.listener = listener;
    }

    private int colorAt(float x, float y) {
        float fx = Math.max(0f, Math.min(1f, x / Math.max(1, getWidth())));
        float fy = Math.max(0f, Math.min(1f, y / Math.max(1, getHeight())));
        return ColorUtils.HSLToColor(new float[]{fx * 360f, 1f, 1f - fy});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellW = getWidth() / (float) STEPS;
        float cellH = getHeight() / (float) STEPS;
        for (int i = 0; i < STEPS; i++) {
            for (int j = 0; j < STEPS; j++) {
                paint.setColor(colorAt((i + 0.5f) * cellW, (j + 0.5f) * cellH));
                canvas.drawRect(i * cellW, j * cellH, (i + 1) * cellW, (j + 1) * cellH, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            if (listener != null) {
                listener.onColorSelected(colorAt(event.getX(), event.getY()));
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
