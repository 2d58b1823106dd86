package com.zenlavo.nonstop.EDM.music2018;

import android.app.Application;

/**
 * Stand-in for the AirBop push service's application class: a plain Application. No push
 * registration happens.
 */
public class AirBopApplication extends Application {
}
