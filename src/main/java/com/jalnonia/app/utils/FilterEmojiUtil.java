/*
 * Builds one input filter that strips UTF-16 surrogate chars and other-symbol chars, such as ©,
 * from typed or pasted text.
 */
package com.jalnonia.app.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 过滤输入框中的emoji表情
 */
public final class FilterEmojiUtil {

    private FilterEmojiUtil() {
    }

    public static InputFilter[] getInputFilters() {
        return new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    int type = Character.getType(c);
                    if (type != Character.SURROGATE && type != Character.OTHER_SYMBOL) {
                        kept.append(c);
                    }
                }
                // Returning null keeps the input as typed, and otherwise the kept chars replace
                // it. Example: pasting a, one emoji and b gives four chars, the emoji's two
                // surrogates are dropped, and ab is inserted.
                return kept.length() == end - start ? null : kept;
            }
        }};
    }
}
