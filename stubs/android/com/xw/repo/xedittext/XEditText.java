/*
 * Stand-in for the xedittext library, which no registry serves: a plain EditText.
 */
package com.xw.repo.xedittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class XEditText extends EditText {

    public XEditText(Context context) {
        super(context);
    }

    public XEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
