/*
 * A Toolbar subclass that adds no behaviour, inflated from layout XML through the attribute-set
 * constructor.
 */
package com.bytedance.android.everfilter.ui.widget;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

public class ExToolbar extends Toolbar {

    public ExToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
