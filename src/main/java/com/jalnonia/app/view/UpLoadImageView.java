/*
 * Adds nothing to AvatarImageView beyond a constructor and an empty nested listener type extending
 * AvatarImageView.AfterCropListener.
 */
package com.jalnonia.app.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 上传执照图片的控件：与头像控件一样选择并显示一张图片，再交给宿主Activity的afterCrop
 */
public class UpLoadImageView extends AvatarImageView {

    public interface AfterCropListener extends AvatarImageView.AfterCropListener {
    }

    public UpLoadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
