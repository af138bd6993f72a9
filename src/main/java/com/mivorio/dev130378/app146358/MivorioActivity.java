/*
 * Fixes the order of screen setup: onCreate asks the subclass for its layout, then installs the
 * toolbar and the Up arrow from the subclass's answers; onPostCreate queues onDelayedAdLoad for
 * after startup; onOptionsItemSelected turns Up into a jump to the first parent class name, the
 * same list ActivityHelper.isReachable checks.
 */
package com.mivorio.dev130378.app146358;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station and feed screens: sets the content through the subclass's setContentView() hook,
 * installs R.id.toolbar as the action bar, offers Up to the parent screen and loads ads once the screen
 * has started.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /** Tells whether an activity names a parent screen this app declares, so Up can go there. */
    public static final class ActivityHelper
    {
        /** style names the Up look; all callers ask for the "material" toolbar arrow. */
        public boolean isReachable(Activity activity, String style)
        {
            // Only these screens list parents, so any other activity has none to reach.
            if (!(activity instanceof MivorioActivity))
                return false;
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            // Reachable only when the first parent name resolves to an activity through the
            // package manager; an empty list is unreachable.
            return parents.length > 0
                    && new Intent().setClassName(activity, parents[0]).resolveActivity(activity.getPackageManager()) != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Full class names of the parent screens; the first is the one Up opens. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; runs inside onCreate, so subclasses can look up views after super.onCreate. */
    protected abstract void setContentView();

    /** True when the screen colours its window itself; the base leaves the theme's colours. */
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /** Called once after the screen has started; the ad stand-in shows no ad. */
    public void onDelayedAdLoad()
    {
    }

    /** Hook for the toolbar's colours once known (-1: none); nothing in the app supplies them yet. */
    protected void onToolbarSwatchReady(int background, int foreground)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before the toolbar lookup below because findViewById needs the layout in place, so
        // a screen with the toolbar enabled must have R.id.toolbar in its layout.
        setContentView();
        if (isToolbarEnabled())
        {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // Up shows only when isParentReachable agrees, the same test onOptionsItemSelected
            // applies before acting on Home.
            if (isParentReachable())
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The Handler belongs to the main looper, so the load runs after onPostCreate returns and
        // the main thread takes its next message; it runs again whenever the activity is created
        // anew, as after a rotation.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    protected void setToolbarTitle(String title)
    {
        setTitle(title);
    }

    /** The end of the stations' onCreateOptionsMenu(Menu): show tells whether the menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show)
    {
        // Returns false, so no menu is shown, when show is false, whatever the superclass said.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            String[] parents = getParentClassNamesArray();
            // CLEAR_TOP brings an existing parent in the task forward and closes the screens above
            // it instead of stacking a second copy; this screen finishes either way, even with no
            // parent listed.
            if (parents.length > 0)
                startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
