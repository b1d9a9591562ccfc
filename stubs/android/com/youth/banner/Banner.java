/*
 * Stand-in for the youth Banner library (not served): a plain carousel of the URL images given to
 * setImages, loaded through Universal-Image-Loader, turning every delay while auto play is on, with
 * a row of dots that marks the shown image. A tap reports the shown image's position counted from 1.
 * Style and indicator gravity are kept as given; the dots always sit at the bottom centre.
 */
package com.youth.banner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.youth.banner.listener.OnBannerClickListener;

public class Banner extends FrameLayout implements View.OnClickListener {

    private final LinearLayout dots;
    private ImageView[] images = new ImageView[0];
    private int current;
    private boolean autoPlay = true;
    private int delayTime = 2000;
    private OnBannerClickListener listener;

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            // Images change only on this timer and cannot be swiped. Banner also lets the user
            // drag from page to page.
            if (autoPlay && images.length > 1) {
                show((current + 1) % images.length);
                postDelayed(this, delayTime);
            }
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        dots = new LinearLayout(context);
        dots.setGravity(Gravity.CENTER);
        setOnClickListener(this);
    }

    public void isAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        restart();
    }

    /**
     * The style is ignored here. In Banner it picks the kind of indicator, such as circle dots or
     * a number.
     */
    public void setBannerStyle(int bannerStyle) {
    }

    public void setIndicatorGravity(int indicatorGravity) {
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        restart();
    }

    public void setImages(Object[] urls) {
        removeAllViews();
        dots.removeAllViews();
        images = new ImageView[urls.length];
        for (int i = 0; i < urls.length; i++) {
            images[i] = new ImageView(getContext());
            images[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.getInstance().displayImage(String.valueOf(urls[i]), images[i]);
            addView(images[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(16, 16);
            params.setMargins(6, 6, 6, 12);
            dots.addView(dot, params);
        }
        addView(dots, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        show(0);
        restart();
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null && images.length > 0) {
            listener.OnBannerClick(current + 1);
        }
    }

    private void show(int position) {
        current = position;
        for (int i = 0; i < images.length; i++) {
            images[i].setVisibility(i == position ? VISIBLE : INVISIBLE);
            dots.getChildAt(i).setBackgroundColor(i == position ? Color.WHITE : Color.GRAY);
        }
    }

    private void restart() {
        removeCallbacks(turn);
        if (autoPlay && images.length > 1) {
            postDelayed(turn, delayTime);
        }
    }
}
