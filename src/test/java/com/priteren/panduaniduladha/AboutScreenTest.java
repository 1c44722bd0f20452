/*
 * Opens the about screen the way a user would, through the main screen's menu, and checks its
 * texts, the up button and the analytics notice; it also checks that the preferences fragment
 * attaches to the about activity. The analytics switch is static state on the application class,
 * so @After turns it off again and no later test inherits it.
 */
package com.priteren.panduaniduladha;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @After
    public void analyticsOff() {
        AndromoApplication.setAnalyticsEnabled(false);
    }

    /** Opens the about screen through the About item of the main screen. */
    private AndromoAboutActivity openAbout() {
        // setup() runs create, start and resume, so the options menu exists before the click.
        Audio158714 main = Robolectric.buildActivity(Audio158714.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.about));
        // The click only records the started intent; building the about activity from it passes
        // along the same extras the real start would.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AndromoAboutActivity.class, started).setup().get();
    }

    private static CharSequence text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    @Test
    public void aboutScreenShowsTheAppAndClosesOnUp() {
        // Checks that the manifest's application class was created and that its static context is
        // set.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        assertNotNull(AndromoApplication.getContext());

        AndromoAboutActivity about = openAbout();
        assertEquals("About Panduan Iduladha", about.getSupportActionBar().getTitle());
        assertEquals("Version 1.0", text(about, R.id.app_version).toString());
        assertEquals("Developed by indonesia", text(about, R.id.app_developer).toString());
        assertEquals("Build 5.1.1/457", text(about, R.id.build_version).toString());
        assertEquals("Copyright © 2018", text(about, R.id.copyright).toString());
        // With analytics off the notice is expected gone, and the logo is expected hidden as well.
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.andromo_logo).getVisibility());

        // The home item stands for the action bar's up arrow, and pressing it must finish the
        // screen.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void analyticsNoticeFollowsTheApplicationSwitch() {
        // A fresh screen is opened after each change of the switch, so the test needs no live
        // update of an open screen.
        AndromoApplication.setAnalyticsEnabled(true);
        assertEquals(View.VISIBLE, openAbout().findViewById(R.id.analytics_notice).getVisibility());

        AndromoApplication.setAnalyticsEnabled(false);
        assertEquals(View.GONE, openAbout().findViewById(R.id.analytics_notice).getVisibility());
    }

    @Test
    public void preferencesFragmentShowsInTheAppsActivity() {
        // Built without an intent, since only a host activity for the fragment is needed.
        AndromoAboutActivity activity = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment synchronously, so isAdded is already true on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        // A non-null list view shows the fragment built its view from its preferences.
        assertNotNull(fragment.getListView());
    }
}
