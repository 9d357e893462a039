/*
 * Checkbox preference with a public LedPattern field that callers set and read; besides the three
 * standard constructors it adds no behaviour.
 */
package com.velnenor.hostapp.sbh70.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.melvanex.android.gaia.LedPattern;

public final class LedPatternPref extends CheckBoxPreference {
    public LedPattern pattern;

    public LedPatternPref(Context context) {
        super(context);
    }

    public LedPatternPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LedPatternPref(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
