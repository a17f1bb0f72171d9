/*
 * Base for the Robolectric screen tests. Before each test it makes sure the file-based exercise
 * server runs, points the app at it through the "meditatie.server" property, and registers the
 * audio sources with the shadow media player; after each test it clears the purchase and database
 * replacements. The main looper runs only when a test idles it, so the static helpers poll for
 * background results and build screens from the adapters.
 */
package com.sydano.meditatie;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.database.TestDatabase;
import com.revenuecat.purchases.PaidPurchases;
import com.sydano.mediatie.R;

import exerciseserver.ExerciseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** Runs the app against the exercise-server stand-in; the media player knows its audio files. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final int DURATION = 60000;
    static String server;

    @Before
    public void startServer() throws Exception {
        // Started once and kept in the static field for every later test; the property is set
        // again each time because some tests point it elsewhere.
        if (server == null) {
            server = ExerciseServer.start(Paths.get("stubs/exerciseserver/data"));
        }
        System.setProperty("meditatie.server", server);
        for (String file : new String[]{"bodyscan", "strandmeditatie", "ruimte_voor_jezelf", "adem_en_ontspanning", "buikademhaling"}) {
            // Each exercise's audio URL on the server gets a duration of DURATION ms and no
            // preparation delay, so the shadow player can prepare it.
            mediaInfo(server + "oefeningen/NL/" + file + ".wav");
        }
        mediaInfo("android.resource://com.sydano.mediatie/" + R.raw.evenvoorstellen);
    }

    @After
    public void resetStandIns() {
        PaidPurchases.reset();
        TestDatabase.reset();
    }

    static void mediaInfo(String source) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about five seconds, idling the main looper each round so
        // that posted work runs; the final assert fails the test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The home screen once the background fetch has listed the categories. */
    static HomeActivity home() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.categoriesListView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        return home;
    }

    /** Taps a category on the home screen and opens the exercises screen that it starts. */
    static OefeningenActivity openCategory(HomeActivity home, int row) {
        ListView list = home.findViewById(R.id.categoriesListView);
        // A fresh row view from the adapter is enough to click; the click starts the activity,
        // whose intent is then taken from the shadow.
        list.getAdapter().getView(row, null, list).findViewById(R.id.catcell_titel).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        OefeningenActivity activity = Robolectric.buildActivity(OefeningenActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The row's view as the list shows it. */
    static View row(Activity activity, int position) {
        idle();
        ListView list = activity.findViewById(R.id.oefeningenListView);
        // Children are indexed from the first visible row: position 3 with row 1 first visible is
        // child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
