/*
 * Boots the app the way a device launch would, finding the launcher activity through the package
 * manager, and prints the home list without asserting anything, so an empty list still passes.
 */
package com.sydano.meditatie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sydano.mediatie.R;

import exerciseserver.ExerciseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

/**
 * The README's start command: starts the exercise-server stand-in, points "meditatie.server" at
 * it, starts the launcher activity that the manifest declares and prints what the home screen
 * lists once the background fetch is in.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        // Set before the activity is built, so any read during its creation already sees it.
        System.setProperty("meditatie.server", ExerciseServer.start(Paths.get("stubs/exerciseserver/data")));
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws if the declared launcher class is not an Activity.
        Activity home = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Started " + home.getClass().getName() + " against " + System.getProperty("meditatie.server"));

        ListView list = home.findViewById(R.id.categoriesListView);
        // Up to 100 rounds of 50 ms real sleep, about five seconds, each followed by running what
        // was posted to the main looper; the loop stops at the first row.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListAdapter adapter = list.getAdapter();
        System.out.println("Home screen lists " + adapter.getCount() + " rows:");
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with a null convertView inflates a fresh row for each position.
            Button button = adapter.getView(i, null, list).findViewById(R.id.catcell_titel);
            System.out.println("  " + button.getText());
        }
    }
}
