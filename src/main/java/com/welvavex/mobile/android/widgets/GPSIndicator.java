package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the quality of the GPS fix (0 to 100) as a row of rising bars: as many bars are lit as
 * the level reaches, red for a poor fix, yellow for a fair one and green for a good one.
 */
public class GPSIndicator extends View {
    private static final int BARS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int gpsLevel;

    public GPSIndicator(Context context) {
        super(context);
    }

    public GPSIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param level fix quality between 0 (no fix) and 100
     */
    public void setGpsLevel(int level) {
        gpsLevel = Math.max(0, Math.min(100, level));
        invalidate();
    }

    /**
     * @return number of lit bars: 0 for no fix, otherwise 1 to BARS
     */
    int getLitBars() {
        return gpsLevel == 0 ? 0 : Math.max(1, (gpsLevel * BARS + 99) / 100);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int lit = getLitBars();
        int litColor = lit <= 1 ? Color.RED : (lit <= 3 ? Color.YELLOW : Color.GREEN);
        float barWidth = (float) getWidth() / (2 * BARS - 1);
        for (int i = 0; i < BARS; i++) {
            paint.setColor(i < lit ? litColor : Color.DKGRAY);
            float left = 2 * i * barWidth;
            float top = getHeight() * (BARS - 1 - i) / (float) BARS;
            canvas.drawRect(left, top, left + barWidth, getHeight(), paint);
        }
    }
}
