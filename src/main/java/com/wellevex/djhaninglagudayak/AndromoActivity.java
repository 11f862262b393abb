/*
 * Shared base for the app's screens. onCreate lets the subclass set its layout. It then shows the
 * Up arrow only for a non-detail screen whose parent class can be loaded, or hides the action bar
 * when the toolbar is off. It also schedules onDelayedAdLoad one second later on a handler bound
 * to the creating thread. onPostCreate hands the theme's primary colour to onToolbarSwatchReady,
 * and onDestroy drops the pending ad callback. Up resolves the first parent class name that loads
 * and brings that screen forward instead of stacking a new copy.
 */
package com.wellevex.djhaninglagudayak;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out its content, titles its action bar, leads Up to the parent screen
 * and loads the content ad a little after creation.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Delay before onDelayedAdLoad runs, in milliseconds; 1000 is one second after onCreate.
     */
    private static final long AD_DELAY_MS = 1000;

    /** Tells whether an activity's Up target (its first parent class that exists) can be reached. */
    public static class ParentChecker {
        /**
         * The answer depends only on findParent, so an activity that is not an AndromoActivity is
         * never reachable, whatever style is passed.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so the delayed ad load also
     * runs on the main thread.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The arrow appears only when both hold: the screen is not a detail screen, and
                // its parent can be reached.
                actionBar.setDisplayHomeAsUpEnabled(!isDetailActivity() && isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        handler.postDelayed(delayedAdLoad, AD_DELAY_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's background is the theme's primary colour; its text colour comes from the
        // toolbar theme (-1).
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onDestroy() {
        // Removing the runnable before super means a screen destroyed within its first second
        // never reaches onDelayedAdLoad.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The inflater and flag play no part in the result; the call ends in the framework's
     * onCreateOptionsMenu, whose default answer shows the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP removes the screens above an existing parent instance and SINGLE_TOP
                // reuses that instance, so Up returns to the parent rather than opening a second
                // one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // This screen is finished too, so it is gone even when the parent was not below it
                // in the task.
                finish();
                return true;
            }
        }
        // Up without a resolvable parent, and every other item, get the default handling.
        return super.onOptionsItemSelected(item);
    }

    private static Class<?> findParent(Activity activity) {
        if (!(activity instanceof AndromoActivity)) {
            return null;
        }
        // Names are tried in array order and the first class that loads wins. For example, if the
        // first name is missing and the second exists, the second is returned.
        for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // Try the next parent.
            }
        }
        // Reached for an empty array or when no listed class loads.
        return null;
    }
}
