/*
 * Stand-in for the SlidingMenu library (not served): the menu lies behind the content at the left,
 * as wide as the behind width, and toggle() slides the content aside to show it or back to hide
 * it. Mode, touch mode and fade degree are kept as given; the menu opens only through toggle().
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private View menu;
    private View content;
    private int behindWidth;
    private boolean menuShowing;

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContent(View content) {
        if (this.content != null) {
            removeView(this.content);
        }
        this.content = content;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes) {
        if (menu != null) {
            removeView(menu);
        }
        menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        // behind the content
        addView(menu, 0, new LayoutParams(behindWidth > 0 ? behindWidth : LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT));
        menu.setVisibility(INVISIBLE);
    }

    public void setMode(int mode) {
    }

    /**
     * Ignored: no drag opens the menu here, where the library's full-screen touch mode opens it by
     * a drag anywhere on the content.
     */
    public void setTouchModeAbove(int touchMode) {
    }

    public void setFadeDegree(float fadeDegree) {
    }

    public void setBehindWidth(int behindWidth) {
        this.behindWidth = behindWidth;
        if (menu != null) {
            menu.getLayoutParams().width = behindWidth;
            menu.requestLayout();
        }
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        menuShowing = !menuShowing;
        if (menu != null) {
            menu.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
        }
        if (content != null) {
            content.animate().translationX(menuShowing ? behindWidth : 0).setDuration(250).start();
        }
    }
}
