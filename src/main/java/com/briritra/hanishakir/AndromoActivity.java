/*
 * Base behaviour for the audio screens. onCreate first lets the subclass set its layout, then
 * either shows the action bar with Up enabled when a parent can be reached, or hides the bar.
 * About a second later it calls onDelayedAdLoad, unless the screen is finishing by then. The other
 * methods are hooks with neutral defaults for subclasses to override. Up in onOptionsItemSelected
 * walks the parent class names in order and opens the first class that loads.
 */
package com.briritra.hanishakir;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the audio screens: lays out the screen, titles its action bar and takes Up to the
 * parent screen that getParentClassNamesArray names. The screens override the hooks below.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent can be opened, so that Up is offered. */
    public static class NavigationChecker {
        /**
         * Returns true as soon as one listed parent class loads. A screen that is not an
         * AndromoActivity, or one that lists no loadable class, gets false.
         */
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                for (String parent : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        Class.forName(parent);
                        return true;
                    } catch (ClassNotFoundException ignored) {
                    }
                }
            }
            return false;
        }
    }

    private static final long AD_DELAY_MS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass sets its layout here, so its views can be looked up as soon as
        // super.onCreate returns.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // The runnable is posted on the decor view, so it runs on the main thread, and a screen
        // that has begun finishing in the meantime skips the hook.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, AD_DELAY_MS);
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the screens that Up may return to, the first one that exists winning. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called once the screen has been shown a while, for its ads. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's colours when they are known; -1 for none. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /**
     * Subclasses can end their own menu setup here and reach the plain framework menu path;
     * inflater and addItems are not read.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Up is handled, and only when isParentReachable allows it. FLAG_ACTIVITY_CLEAR_TOP
        // goes back to an existing parent instance, and this screen finishes. Class names that
        // fail to load are skipped.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            for (String parent : getParentClassNamesArray()) {
                try {
                    startActivity(new Intent(this, Class.forName(parent)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return true;
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
