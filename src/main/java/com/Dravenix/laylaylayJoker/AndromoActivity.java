package com.Dravenix.laylaylayJoker;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content through the setContentView hook, puts the layout's
 * toolbar in place of the action bar, tells the screen the toolbar colour once the views exist and
 * gives it a point after the first layout to load its ad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the toolbar lookup, so R.id.toolbar can be found in it. A
        // layout without that view keeps the theme's action bar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // This is read after setSupportActionBar, so it is the toolbar when one was installed. It
        // is null when neither the toolbar nor the theme gives an action bar.
        ActionBar action_bar = getSupportActionBar();
        if (action_bar != null && isParentReachable()) {
            action_bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views it inflated are there to colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The -1 accent says the toolbar theme's own colours apply. This runs before the posted ad
        // load.
        onToolbarSwatchReady(ColorUtils.getThemeColor(this), -1);
        // The runnable runs only after the decor view is laid out. A screen finished by then loads
        // no ad.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public final void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen instead of starting a parent, so the screen below it on the back
        // stack returns.
        finish();
        return true;
    }

    protected void setToolbarTitle(int title) {
        ActionBar action_bar = getSupportActionBar();
        if (action_bar != null) {
            action_bar.setTitle(title);
        } else {
            // Without an action bar, the window title carries the title.
            setTitle(title);
        }
    }

    /**
     * bar_color is the toolbar's colour; swatch_accent is -1 when the toolbar theme's own colours
     * apply.
     */
    protected void onToolbarSwatchReady(int bar_color, int swatch_accent) {
    }

    /**
     * Called once the screen is laid out, the moment for deferred ad loading.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The menu the screen inflated is shown as it is; the screens pass false for the flag, and no
     * screen here asks for more.
     */
    public boolean onCreateOptionsMenu(MenuInflater menu_inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether a screen can navigate up to a parent screen: one of the class names it lists
     * as parents, other than itself, must be a class of the app.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (String name : names) {
                // A screen naming itself as its parent does not count. Class.forName only checks
                // that the named class can be loaded.
                if (name != null && !name.equals(activity.getClass().getName())) {
                    try {
                        Class.forName(name);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not a screen of this app
                    }
                }
            }
            return false;
        }
    }
}
