/*
 * Gives every screen the same start. onCreate first calls the subclass's setContentView. When the
 * subclass enables it, the layout's toolbar becomes the action bar. The up arrow is turned on for
 * detail screens or screens with a reachable parent. onPostCreate then hands the theme's primary
 * colour to onToolbarSwatchReady. The options menu gains an About entry that opens
 * AndromoAboutActivity, and the home arrow finishes the screen. ParentChecker tests the names from
 * getParentClassNamesArray against the app's declared activities.
 */
package com.priteren.panduaniduladha;

import android.app.Activity;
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
 * Base of the app's screens: content view, toolbar, title, the About item of the options menu and
 * the up button when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's content view.
     */
    protected abstract void setContentView();

    /**
     * The hooks below return false by default, which means no toolbar setup and no up arrow;
     * subclasses override the ones they need.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Empty by default, so ParentChecker finds no reachable parent for a subclass that does not
     * override this.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once the content exists, with the toolbar colour and its title colour (-1 when the
     * theme decides).
     */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be set before the toolbar lookup below, since findViewById searches
        // that layout.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps whatever action bar the theme gives, possibly
            // none.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when neither the theme nor a toolbar provides one, so the up
        // arrow is then skipped.
        if (actionBar != null && (isDetailActivity() || isParentReachable())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so subclasses get the colour once their views exist; -1 leaves the
        // title colour to the theme.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar the activity's own title is set, so the title is applied either
        // way.
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Adds the About item to a menu the subclass has inflated.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean aboutAsAction) {
        // CATEGORY_SECONDARY places About after the subclass's primary menu items.
        MenuItem about = menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about);
        about.setShowAsAction(aboutAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        // Meant to be called from the subclass's own menu creation after it has inflated its
        // items; the result is the base activity's answer.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if (itemId == android.R.id.home) {
            // The up arrow only closes this screen, returning to whatever lies beneath it on the
            // back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether one of an activity's parent screens is an activity of this app.
     */
    public static class ParentChecker {
        /**
         * Entries that are null or name this same activity are skipped. getActivityInfo succeeds
         * only for a component declared in this app, and the first such entry returns true; a
         * thrown NameNotFoundException moves on to the next name.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            PackageManager packageManager = activity.getPackageManager();
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (className == null || className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not one of this app's activities
                }
            }
            return false;
        }
    }
}
