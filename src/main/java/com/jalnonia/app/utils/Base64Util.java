/*
 * Converts between a bitmap and Base64 text of its JPEG bytes, in both directions.
 */
package com.jalnonia.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * 图片与Base64字符串互转
 */
public final class Base64Util {

    private Base64Util() {
    }

    /**
     * 图片压缩为JPEG后编码，图片为空时返回空字符串
     */
    public static String bitmap2Base64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail but gives the largest output. Base64.DEFAULT inserts
        // line breaks, and decoding with the same flag accepts them.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /**
     * 解码为图片，内容为空或无效时返回null
     */
    public static Bitmap base64ToBitmap(String base64) {
        try {
            // A null string raises NullPointerException and bad Base64 raises
            // IllegalArgumentException, and both return null. Bytes that are not an image make
            // decodeByteArray return null too.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }
}
