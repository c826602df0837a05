/*
 * A TextView with the two standard constructors, used from code and from layout XML, plus SetText,
 * which passes a String on to setText.
 */
package com.brimelio.vendetta;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The launcher's second status line.
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void SetText(String text) {
        setText(text);
    }
}
