/*
 * Stand-in for the goodview library, which no registry serves: a short floating "+1" text or
 * icon that rises from the tapped view and fades out.
 */
package com.wx.goodview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class GoodView {

    private static final long MILLIS = 800;

    private final Context context;
    private View content;

    public GoodView(Context context) {
        this.context = context;
    }

    public void setImage(int resId) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        content = image;
    }

    public void setTextInfo(String text, int color, int textSize) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(textSize);
        content = textView;
    }

    public void show(View anchor) {
        final PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAsDropDown(anchor, 0, -2 * anchor.getHeight());
        AnimationSet rise = new AnimationSet(true);
        rise.addAnimation(new TranslateAnimation(0, 0, 0, -anchor.getHeight()));
        rise.addAnimation(new AlphaAnimation(1, 0));
        rise.setDuration(MILLIS);
        rise.setFillAfter(true);
        content.startAnimation(rise);
        anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                popup.dismiss();
            }
        }, MILLIS);
    }
}
