/*
 * A ProgressBar that takes the platform's horizontal style when it is built from code.
 */
package com.brimelio.vendetta;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The launcher's horizontal progress bar.
 */
public class TextProgressBar extends ProgressBar {

    public TextProgressBar(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
    }

    /**
     * When the bar is inflated from XML, the layout's attributes decide its style.
     */
    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
