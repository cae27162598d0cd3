/*
 * Checks the app's start: LaunchActivity hands over to MainActivity and finishes, and
 * MainActivity, built from the intent it sent, lays out its player holder and registers itself
 * with the App.
 */
package com.musicapp.player.main.core.base;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest
{
    @Test
    public void launchOpensTheMainScreenAndFinishes() {
        final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        final Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());
        // The activity is built from the exact intent the launch sent, as the system would start
        // it.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.findViewById(com.zz.invenio.carmen.R.id.player_holder));
        assertSame(main, App.instance.activity);
    }
}
