/*
 * Stand-in for the lzy ImagePicker library (the phone's gallery), which no registry serves:
 * one picked image file.
 */
package com.lzy.imagepicker.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {

    public String path;
}
