/*
 * Checks the launcher's navigation in both directions. Its list shows the Audio215082 screen's
 * title, and tapping it starts that activity; the screen's action bar shows an up arrow whose
 * click starts MainActivity and finishes the screen.
 */
package com.zenlavo.nonstop.EDM.music2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Services services = new Services();

    @Test
    public void theLauncherListsItsScreensAndATapStartsTheChosenOne() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // assertEquals compares with the title string, so the item at position 0 must equal that
        // string.
        assertEquals(launcher.getString(R.string.Audio215082_activity_title), list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        assertEquals(Audio215082.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upFromAScreenGoesBackToTheLauncher() {
        Audio215082 screen = Robolectric.buildActivity(Audio215082.class).setup().get();
        // The up arrow is shown only when the DISPLAY_HOME_AS_UP bit is set in the display
        // options.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // Going up also finishes the screen, so it does not stay in the back stack.
        assertTrue(screen.isFinishing());
    }
}
