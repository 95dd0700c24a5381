package com.melrolio.DrDavidJeremiahMessages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * The base of the app's screens: puts the subclass's layout in place, makes the layout's toolbar
 * the action bar, offers Up to the parent screen and schedules the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * new Handler() takes the looper of the thread that builds the activity, the main thread, so
     * onDelayedAdLoad runs there.
     */
    private final Handler handler = new Handler();
    private Toolbar toolbar;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Full class names of the parent screens; the first one is the target of Up. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar is looked up; findViewById finds nothing
        // earlier.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            // A layout without a toolbar view keeps whatever action bar the theme gives.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        // Up is offered only when there is a parent to go to; getParentClassName returns null
        // otherwise.
        if (actionBar != null && getParentClassName() != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Posting runs the ad load after this message, so the subclass's onCreate, which goes on
        // after super.onCreate returns, has finished first.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Runs after the subclass's onCreate, so the views that onToolbarSwatchReady colours exist.
     * The toolbar's colour is the theme's colorPrimary, which is its background.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (toolbar != null) {
            onToolbarSwatchReady(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary), -1);
        }
    }

    /** Called once the toolbar has its colour; -1 stands for a colour not known. */
    protected void onToolbarSwatchReady(int mainColor, int accentColor) {
    }

    /** Called on the main thread after onCreate; subclasses load their ads here. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu once it has inflated its items. addBaseItems asks for
     * items of the base screen; it has none, so the menu is shown as the subclass built it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = getParentClassName();
            if (parent != null) {
                try {
                    Intent intent = new Intent(this, Class.forName(parent));
                    // CLEAR_TOP brings back a running parent and drops the screens above it,
                    // instead of stacking a second copy of the parent.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // This screen is closed as well, so Back does not return to it.
                    finish();
                    return true;
                } catch (ClassNotFoundException ex) {
                    // Not a class of this app: Up is left to the default handling
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The screen Up leads to, or null when the parent is not reachable or is this screen. */
    private String getParentClassName() {
        if (!isParentReachable()) {
            return null;
        }
        String[] names = getParentClassNamesArray();
        // With no names, or a first name equal to this class, there is nowhere to go up to.
        if (names.length == 0 || names[0].equals(getClass().getName())) {
            return null;
        }
        return names[0];
    }

    /** Tells whether the screen's theme is of a kind, by a word in the theme's name. */
    public static class ParentChecker {
        /** True when the activity's theme name contains the word, ignoring case. */
        public boolean isReachable(Context context, String word) {
            String themeName = context.getResources().getResourceEntryName(AppInfo.getThemeId(context));
            // Locale.ROOT makes the case folding the same under every device locale, e.g. the
            // Turkish dotted and dotless i.
            return themeName.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT));
        }
    }
}
