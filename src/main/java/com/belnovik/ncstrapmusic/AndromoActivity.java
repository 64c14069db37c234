/*
 * Gives the app's screens a common start. onCreate has the subclass set its layout first. Then,
 * when a view with the toolbar id exists and the subclass enables it, onCreate installs it as the
 * action bar and shows the up arrow if the subclass says a parent is reachable. Pressing that
 * arrow asks the shared ParentChecker for the first listed parent class that the package manager
 * knows as an activity of this app. That screen is then brought forward on the back stack and this
 * one finishes. Subclasses supply the layout, the flags and the parent class names; the other
 * hooks do nothing here.
 */
package com.belnovik.ncstrapmusic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: the layout from the screen's setContentView(), the toolbar as
 * the action bar, and the up arrow to the parent screen when one is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the parent screen: the first class in the screen's parent class names that is another
     * screen of this app.
     */
    public static class ParentChecker {

        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            // Reachable exactly when findParent returns a name, so an empty parent array gives
            // false.
            return findParent(activity) != null;
        }

        String findParent(AndromoActivity activity) {
            for (String className : activity.getParentClassNamesArray()) {
                // Skips the screen's own class, so a screen that lists itself never becomes its
                // own parent.
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // The lookup throws NameNotFoundException for a class the package does not
                    // declare as an activity, which moves the loop on to the next name. The first
                    // name that resolves wins, so the array's order sets the priority.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return className;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app.
                }
            }
            return null;
        }
    }

    /**
     * One checker shared by every screen; it holds no state and reads everything it needs from the
     * activity passed in.
     */
    private static final ParentChecker parentFinder = new ParentChecker();

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called with the toolbar's colours when they come from its image; the toolbars here have
     * none.
     */
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int popupMenuTextColor) {
    }

    /**
     * Called when ads that wait for the screen to settle may load.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the toolbar only exists once the layout is in
        // place.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // Read after setSupportActionBar, so this is the toolbar-backed bar.
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        // Without a support action bar, because there is no toolbar or it is disabled, the title
        // goes to the window instead.
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Ends the screen's own onCreateOptionsMenu; the app adds no items of its own to the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = parentFinder.findParent(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                // CLEAR_TOP with SINGLE_TOP reuses a parent already in the task and drops the
                // screens above it, instead of stacking a new copy. finish() then removes this
                // screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // Other items, and an up press when no parent resolves, fall through to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }
}
