/*
 * Stand-in for the lzy ImagePicker library (the phone's gallery), which no registry serves:
 * only the crop styles that the app names (the stand-in does not crop).
 */
package com.lzy.imagepicker.view;

public class CropImageView {

    public enum Style {
        RECTANGLE
    }
}
