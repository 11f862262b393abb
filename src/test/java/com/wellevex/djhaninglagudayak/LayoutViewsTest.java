/*
 * Checks two layout components under Robolectric. The first is that AspectRatioImageView derives
 * one side of its measured size from its drawable's 200:100 proportions, as set by its adjust
 * attribute. The second is that ColumnGridLayoutManager picks its span count from the width it is
 * laid out in and the screen configuration. The grid tests set the screen through qualifiers and
 * attach a RecyclerView at a fixed width. They idle the main looper before reading the span count
 * so that the attach and layout pass have run.
 */
package com.wellevex.djhaninglagudayak;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LayoutViewsTest {

    /**
     * Both specs are EXACTLY 300. Any measured size other than 300 therefore shows the view
     * overriding its parent's spec from the drawable.
     */
    private static int measuredWidth(AspectRatioImageView view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth();
    }

    @Test
    public void aspectRatioImageViewSizesItselfFromItsDrawable() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);

        // With both sides adjustable, the width stays at the 300 given and the height follows the
        // 2:1 drawable, so 300 / 2 = 150.
        AspectRatioImageView both = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").build());
        both.setImageDrawable(drawable);
        assertEquals(300, measuredWidth(both));
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView height = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height").build());
        height.setImageDrawable(drawable);
        // 300 high at 2:1 needs 600 wide.
        assertEquals(600, measuredWidth(height));
        assertEquals(300, height.getMeasuredHeight());
    }

    /**
     * The 2 passed to the manager is the default column count that the phone test expects to see
     * unchanged.
     */
    private static RecyclerView gridIn(int width) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(recycler, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        ShadowLooper.idleMainLooper();
        return recycler;
    }

    private static int spanCountIn(int width) {
        return ((ColumnGridLayoutManager) gridIn(width).getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
    public void columnGridOnATabletPicksTheColumnsClosestToTheScreenShare() {
        // The screen's share per default column is 1200 / 2 = 600: 1800 wide fits 3 such columns.
        RecyclerView grid = gridIn(1800);
        assertEquals(3, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Detached and attached again (as on a fragment switch), it keeps its 3 columns.
        ViewGroup parent = (ViewGroup) grid.getParent();
        // Removing and re-adding at the same width runs a new attach and layout, which must not
        // change the chosen span count.
        parent.removeView(grid);
        parent.addView(grid, new ViewGroup.LayoutParams(1800, ViewGroup.LayoutParams.MATCH_PARENT));
        ShadowLooper.idleMainLooper();
        assertEquals(3, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp-mdpi")
    public void columnGridOnAPhoneKeepsTheDefault() {
        assertEquals(2, spanCountIn(1800));
    }
}
