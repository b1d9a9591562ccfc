/*
 * Stand-in for the percentprogressbar library, which no registry serves: a horizontal bar that
 * shows its percent beside the filled part.
 */
package com.xiaochencode.percentprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class HorizontalProgressBar extends ProgressBar {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        paint.setColor(Color.rgb(0x21, 0x21, 0x21));
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String percent = getProgress() * 100 / Math.max(1, getMax()) + "%";
        float x = Math.min(getWidth() * getProgress() / (float) Math.max(1, getMax()) + 4,
                getWidth() - paint.measureText(percent));
        canvas.drawText(percent, x, (getHeight() - paint.ascent() - paint.descent()) / 2, paint);
    }
}
