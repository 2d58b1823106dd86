/*
 * Application subclass that installs MultiDex while attaching its base context. In onCreate it
 * then stores its Resources and application Context in static fields and turns leak watching off.
 * It also forces the EventTracker singleton, the ad controller and the LaunchReporter singleton to
 * start, in that order.
 */
package com.zenlavo.nonstop.EDM.music2018;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
    private static Resources resources;
    private static Context context;
    private RefWatcher refWatcher;

    /**
     * Returns null until onCreate has run.
     */
    static Context getAppContext() {
        return context;
    }

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);

		// Installed here, before onCreate, so classes outside the main dex can load during
		// startup.
		MultiDex.install(this);
	}

	@Override
    public void onCreate() {
        super.onCreate();

        refWatcher = RefWatcher.DISABLED;

        resources = getResources();
        context = getApplicationContext();

        // Reading the singleton instances forces them to be created at startup.
        EventTracker events1 = EventTracker.Holder.INSTANCE;
        EventTracker events2 = EventTracker.Holder.INSTANCE;
        EventTracker events3 = EventTracker.Holder.INSTANCE;
        EventTracker events4 = EventTracker.Holder.INSTANCE;

        AdController.initialize();

        LaunchReporter reporter1 = LaunchReporter.Holder.INSTANCE;
        LaunchReporter reporter2 = LaunchReporter.Holder.INSTANCE;
    }
}
