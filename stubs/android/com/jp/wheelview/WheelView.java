/*
 * Stand-in for JiangPing's WheelView library, which no registry serves: a plain string picker.
 * Five rows show, the chosen one in the middle band; dragging up or down turns the wheel one
 * row per row height, and lifting the finger settles it. getSelected is the index of the item
 * in the band, or -1 while the wheel is still being turned.
 */
package com.jp.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class WheelView extends View {

    private static final int ROWS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float rowHeight;
    private ArrayList<String> data = new ArrayList<>();
    private int selected;
    private boolean turning;
    private float lastY;
    private float offset;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        rowHeight = 36 * density;
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(ArrayList<String> data) {
        this.data = data;
        selected = Math.max(0, Math.min(selected, data.size() - 1));
        invalidate();
    }

    public void setDefault(int index) {
        selected = index;
        invalidate();
    }

    public int getSelected() {
        return turning || data.isEmpty() ? -1 : selected;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (ROWS * rowHeight), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                turning = true;
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                while (offset <= -rowHeight / 2 && selected < data.size() - 1) {
                    selected++;
                    offset += rowHeight;
                }
                while (offset >= rowHeight / 2 && selected > 0) {
                    selected--;
                    offset -= rowHeight;
                }
                offset = Math.max(-rowHeight / 2, Math.min(rowHeight / 2, offset));
                break;
            default:
                turning = false;
                offset = 0;
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f;
        paint.setColor(Color.rgb(0x19, 0x76, 0xD2));
        canvas.drawLine(0, middle - rowHeight / 2, getWidth(), middle - rowHeight / 2, paint);
        canvas.drawLine(0, middle + rowHeight / 2, getWidth(), middle + rowHeight / 2, paint);
        for (int row = -ROWS / 2; row <= ROWS / 2; row++) {
            int index = selected + row;
            if (index >= 0 && index < data.size()) {
                paint.setColor(row == 0 ? Color.rgb(0x21, 0x21, 0x21) : Color.rgb(0x9E, 0x9E, 0x9E));
                float y = middle + row * rowHeight + offset - (paint.ascent() + paint.descent()) / 2;
                canvas.drawText(data.get(index), getWidth() / 2f, y, paint);
            }
        }
    }
}
