package com.zenlavo.nonstop.EDM.music2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Stand-in for an audio screen until one is in the build: the hooks as the screens write them,
     * on the launcher's layout (it holds R.id.toolbar).
     */
    public static class Screen extends AndromoActivity {
        @Override protected void setContentView() { setContentView(R.layout.launcher); }
        @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean isParentReachable() { return new ThemeHelper().hasTheme(this, "material"); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    }

    /** The launcher, its two arrays listing the stand-in screen as a screen's lines will list it. */
    public static class ListingLauncher extends MainActivity {
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources real = super.getResources();
                resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        if (id == R.array.launcher_titles) return new String[] {"Stand-in screen"};
                        if (id == R.array.launcher_classes) return new String[] {Screen.class.getName()};
                        return super.getStringArray(id);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void theLauncherListsItsScreensAndATapStartsTheChosenOne() {
        MainActivity launcher = Robolectric.buildActivity(ListingLauncher.class).setup().visible().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        assertEquals(1, list.getCount());
        assertEquals("Stand-in screen", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        assertEquals(Screen.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upFromAScreenGoesBackToTheLauncher() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
