/*
 * Robolectric tests that build the app's activities and a custom view in a simulated Android
 * runtime and check what they show and do. Each test sets up its own activity with
 * Robolectric.setupActivity, drives it through menu items or shadowed system services, and reads
 * the outcome from views, the queue of started activities or measured sizes. Shadows expose state
 * the platform keeps hidden, such as the next activity an activity asked to start.
 */
package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    @Test
    public void startsToTheHomeScreenWithItsMenu()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The test application must be MivorioApplication, and its static app context must be that
        // same instance.
        assertTrue(app instanceof MivorioApplication);
        assertSame(app, MivorioApplication.getAppContext());

        Activity000 home = Robolectric.setupActivity(Activity000.class);
        // The home list's adapter is expected to hold exactly 43 entries.
        assertEquals(43, ((ListView) home.findViewById(R.id.list)).getAdapter().getCount());
        assertTrue(home.onOptionsItemSelected(new RoboMenuItem(R.id.about)));
        // getNextStartedActivity takes the next entry off the queue, so each menu item is checked
        // right after it is selected.
        assertEquals(MivorioAboutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.onOptionsItemSelected(new RoboMenuItem(R.id.settings)));
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersionBuildAndCopyrightAndUpFinishes()
    {
        MivorioAboutActivity about = Robolectric.setupActivity(MivorioAboutActivity.class);
        assertEquals("Version 5.1.2", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Build 5.1.2/476", ((TextView) about.findViewById(R.id.build_version)).getText().toString());
        assertEquals("Copyright © 2019", ((TextView) about.findViewById(R.id.copyright)).getText().toString());
        // The analytics notice is expected to be hidden.
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
        assertEquals("About Mivorio Radio", about.getSupportActionBar().getTitle().toString());
        // Selecting the Up item must finish the activity.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void settingsCheckboxFollowsNotificationSettings()
    {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // notificationsCheckbox builds a fresh settings activity on each call, so each assertion
        // sees the state set just before it.
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(notificationsCheckbox().isChecked());
        shadowOf(manager).setNotificationsEnabled(true);
        assertTrue(notificationsCheckbox().isChecked());
    }

    private static CheckBoxPreference notificationsCheckbox()
    {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // The fragment is found by the container id that SettingsActivity replaced it into.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        return (CheckBoxPreference) fragment.findPreference("enable_notifications");
    }

    @Test
    public void aspectRatioImageViewSizesByItsRatios()
    {
        Context context = RuntimeEnvironment.getApplication();
        // The 200x100 bitmap gives both views below a 2:1 image.
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        drawable.setTargetDensity(context.getResources().getDisplayMetrics().densityDpi);

        AspectRatioImageView widthDriven = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectDriver, "width").build());
        widthDriven.setImageDrawable(drawable);
        // Width driven: the exact width of 300 sets the height from the 2:1 image, 300 / 2 = 150,
        // within the at-most limit of 1000.
        widthDriven.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(150, widthDriven.getMeasuredHeight());

        // Both drivers and a target ancestor at half its width: 400 * 0.5 = 200 wide, so 200x100.
        FrameLayout target = new FrameLayout(context);
        // The id that the aspectTarget attribute names, so the view finds this frame as its sizing
        // ancestor.
        target.setId(R.id.toolbar);
        target.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView both = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectDriver, "width|height")
                .addAttribute(R.attr.aspectTarget, "@id/toolbar")
                .addAttribute(R.attr.aspectWidthRatio, "0.5").build());
        both.setImageDrawable(drawable);
        target.addView(both);
        // The exact 300x300 specs are expected to give way to the size taken from the target.
        both.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }
}
