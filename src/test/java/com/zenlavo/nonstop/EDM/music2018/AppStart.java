/*
 * start shows the launcher through show, which builds the activity up to visible, runs the pending
 * services, prints the visible texts and writes the PNG. A tap, when asked for, searches the
 * launcher's list for the entry, clicks it and hands the started intent back to show.
 */
package com.zenlavo.nonstop.EDM.music2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the app (README): Robolectric starts the application and the
 * launcher activity that the manifest declares, prints the texts it shows and writes a PNG of it.
 * With -Dtap="entry text" it then taps that launcher entry and does the same for the screen it
 * starts. The services a screen binds and starts run as Services hands them on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * One Services for the whole run; show calls its run after each screen is built.
     */
    private final Services services = new Services();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity launcher = show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // With no tap property only the launcher is shown.
        String tap = System.getProperty("tap");
        if (tap != null) {
            ListView list = (ListView) launcher.findViewById(R.id.list);
            int position = 0;
            // Stops at the first item equal to the text, or at the count when none is.
            while (position < list.getCount() && !tap.equals(list.getItemAtPosition(position))) {
                position++;
            }
            if (position == list.getCount()) {
                throw new AssertionError("The launcher has no entry \"" + tap + "\"");
            }
            // getChildAt counts from the first visible row, so position 5 with row 3 first visible
            // takes child 2.
            list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
            // Robolectric records the started intent instead of launching it; show builds that
            // screen itself.
            show(shadowOf(launcher).getNextStartedActivity());
        }
    }

    private Activity show(Intent intent) throws Exception {
        // asSubclass throws when the intent's component is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        // Runs what the screen bound or started so the texts and picture include its effect.
        services.run();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Started " + type.getName() + "; it shows:");
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Named by the screen's simple class name, so the launcher and the tapped screen write
        // separate files unless their names match.
        String file = "target/" + type.getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file);
        return activity;
    }

    /**
     * Depth-first over the view tree; an invisible or gone view is skipped with all its children,
     * and empty text views print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
