/*
 * Lets a checkbox preference's title wrap onto several lines. The four constructors pass straight
 * to the parent, and each bind, after the parent has filled the row, turns off single-line mode on
 * the title view.
 */
package com.torbelio.taso;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * {@link CheckBoxPreference} that removes the restriction
 * to a single line of text for the title Preference element.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The parent must bind first, since it sets the title text and the default single-line state
     * that this method then overrides.
     */
    @Override public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The title is looked up by the platform id on every bind because holders are reused; a
        // layout without such a view is left as it is.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null) title.setSingleLine(false);
    }
}
