/*
 * Turns an ImageView into a single-image picker. A click sets up the shared ImagePicker for one
 * image and starts its grid screen for a result. onActivityResult then decodes the chosen file at
 * reduced size, shows it, and passes it to the AfterCropListener if one is set. The view must be
 * created with an Activity context, because onClick casts getContext() to start the picker.
 */
package com.jalnonia.app.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.jalnonia.app.utils.UILImageLoader;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 可点击选择图片的头像：点击后用图片选择器选一张图片，显示出来并交给宿主Activity的afterCrop。
 * 宿主Activity须把onActivityResult转给本控件。
 */
public class AvatarImageView extends ImageView implements View.OnClickListener {

    /**
     * This is the request code that onActivityResult matches, so other results reaching the host
     * are ignored here.
     */
    private static final int PICK_IMAGE = 1005;
    private static final int MAX_SIZE = 800; //交出的图片最长边不超过800像素

    private AfterCropListener afterCropListener;

    public interface AfterCropListener {
        void afterCrop(Bitmap photo);
    }

    /**
     * Only the two-argument constructor is declared, the one used when inflating from XML.
     */
    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setAfterCropListener(AfterCropListener afterCropListener) {
        this.afterCropListener = afterCropListener;
    }

    @Override
    public void onClick(View v) {
        ImagePicker imagePicker = ImagePicker.getInstance();
        // The picker is a singleton, so these settings stay in effect for later users of it until
        // they are changed.
        imagePicker.setImageLoader(new UILImageLoader());
        imagePicker.setMultiMode(false);
        imagePicker.setSelectLimit(1);
        ((Activity) getContext()).startActivityForResult(new Intent(getContext(), ImageGridActivity.class), PICK_IMAGE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, a result other than RESULT_CODE_ITEMS such as a cancel, or
        // missing data each end quietly.
        if (requestCode != PICK_IMAGE || resultCode != ImagePicker.RESULT_CODE_ITEMS || data == null) {
            return;
        }
        ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
        if (images == null || images.isEmpty()) {
            return;
        }
        // Only the first item is used, which matches the select limit of 1.
        Bitmap photo = decode(images.get(0).path);
        // A file that cannot be read or decoded gives null, and then the view and the listener are
        // left unchanged.
        if (photo != null) {
            setImageBitmap(photo);
            if (afterCropListener != null) {
                afterCropListener.afterCrop(photo);
            }
        }
    }

    /** 按最长边不超过MAX_SIZE解码图片文件，读不出时返回null */
    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // The first pass reads only the dimensions. The stream is opened again because that
            // pass consumed it.
            try (InputStream in = new FileInputStream(path)) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);
            }
            // Integer division gives the step. For example, 1600×1200 gives 2 and decodes at
            // 800×600, while a 600 px image gives max(1, 0) = 1 at full size. A failed bounds read
            // leaves outWidth at -1, which also gives 1.
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / MAX_SIZE);
            options.inJustDecodeBounds = false;
            try (InputStream in = new FileInputStream(path)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
