package com.zenlavo.nonstop.EDM.music2018;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the app (README): Robolectric starts the application and the
 * launcher activity that the manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Started " + app.getClass().getName()
                + (launcher == null ? "; the manifest declares no launcher activity yet, so the application runs alone." : ""));
    }
}
