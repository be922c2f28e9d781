/*
 * Tests two widgets. The first is ColumnGridLayoutManager, which is asked for 3 columns and
 * measured inside a plain activity at a fixed pixel width. The second is CustomCheckboxPreference,
 * whose binding is checked against a hand-built row. The grid helper waits on the main looper
 * until the RecyclerView has a width, so span counts are read only after layout.
 */
package com.torbelio.taso;

import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private static RecyclerView gridAtWidth(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        // The 3 here is the span count the default configuration keeps at the same width.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        // The width is in pixels; under the mdpi qualifier, 1600 px is also 1600 dp.
        activity.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        Host.until(() -> view.getWidth() > 0);
        return view;
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void onTabletGridColumnsKeepTheirWidth() {
        RecyclerView view = gridAtWidth(1600);
        assertEquals(4, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());

        ViewGroup parent = (ViewGroup) view.getParent();
        // Detaching and reattaching the view must leave the span count at 4.
        parent.removeView(view);
        parent.addView(view);
        assertEquals(4, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());
    }

    @Test
    public void elsewhereGridColumnsStay() {
        // Under the default qualifiers, the same 1600 px width keeps the 3 columns requested.
        assertEquals(3, ((ColumnGridLayoutManager) gridAtWidth(1600).getLayoutManager()).getSpanCount());
    }

    @Test
    public void boundPreferenceTitleWraps() {
        LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
        TextView title = new TextView(RuntimeEnvironment.getApplication());
        // Uses the framework title id the preference looks up, starting in single-line mode so a
        // change after binding is visible.
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);

        new CustomCheckboxPreference(RuntimeEnvironment.getApplication())
                .onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertFalse(title.isSingleLine());
    }
}
