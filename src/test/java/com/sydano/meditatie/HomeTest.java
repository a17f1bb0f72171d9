/*
 * Checks the home and category screens against the exercise server. It covers categories listed
 * from the fetched exercises, refetching that redraws only for a newer last_update, a failed fetch
 * that keeps the stored data, the update broadcast reaching a late receiver, the rows of a
 * category, and adding and removing a favourite. The helpers read rows straight from the adapters
 * and can switch to a server that serves a given oefeningen.json.
 */
package com.sydano.meditatie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sydano.mediatie.R;

import exerciseserver.ExerciseServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class HomeTest extends AppTestBase {

    static List<String> categoryRows(HomeActivity home) {
        ListView list = home.findViewById(R.id.categoriesListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view builds a row for every position, visible or not, so
            // the list's scroll state does not matter.
            rows.add(((Button) list.getAdapter().getView(i, null, list).findViewById(R.id.catcell_titel)).getText().toString());
        }
        return rows;
    }

    static List<String> exerciseRows(OefeningenActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.oefeningenListView)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((Oefening) adapter.getItem(i)).getTitle());
        }
        return rows;
    }

    static SharedPreferences data() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("jsonOefeningen", Context.MODE_PRIVATE);
    }

    /** A second exercise server whose oefeningen.json the test writes. */
    static Path serveJson(String json) throws Exception {
        Path folder = Files.createTempDirectory("server");
        Files.createDirectories(folder.resolve("oefeningen/NL"));
        Files.write(folder.resolve("oefeningen/NL/oefeningen.json"), json.getBytes("UTF-8"));
        // Each call starts a new server on a fresh temp folder and redirects the app to it; the
        // returned path lets the test rewrite the served file later.
        System.setProperty("meditatie.server", ExerciseServer.start(folder));
        return folder.resolve("oefeningen/NL/oefeningen.json");
    }

    @Test
    public void homeClearsTheOldCacheOnceAndListsTheFetchedCategories() throws Exception {
        // an old cache with a far newer last_update would hide the server's data if it stayed
        data().edit().putString("jsonOefeningen", "[{\"category\": \"oud\", \"title\": \"Oud\"}]")
                .putLong("last_update", Long.MAX_VALUE).commit();

        HomeActivity home = home();

        // The two categories of the served exercises in first-seen order, then the favourites row;
        // the "oud" category of the old store is gone.
        assertEquals(List.of("Rust", "Ademhaling", "Favorieten"), categoryRows(home));
        // The served last_update replaced Long.MAX_VALUE, so the old value was removed before the
        // comparison, not compared.
        assertEquals(20261201, data().getLong("last_update", 0));
        // The home screen sets this flag after clearing, so the clearing runs only once.
        assertTrue(data().getBoolean("NotFirstFiveZeroOneStartUp", false));
        View rust = ((ListView) home.findViewById(R.id.categoriesListView)).getAdapter().getView(0, null, null);
        // The row's background is created from cat_rust, the drawable that goes with the "Rust"
        // category.
        assertEquals(R.drawable.cat_rust, shadowOf(rust.findViewById(R.id.catcell_titel).getBackground()).getCreatedFromResId());
    }

    @Test
    public void geenOefeningenButtonFetchesAgainAndOnlyNewerDataRedraws() throws Exception {
        HomeActivity home = home();
        // 20261202 is above the stored 20261201, so this fetch replaces the data and broadcasts.
        Path json = serveJson("{\"last_update\": 20261202, \"oefeningen\": [{\"category\": \"Ademhaling\", \"title\": \"Nieuw\"}]}");

        home.findViewById(R.id.geenOefeningenBtn).performClick();
        // Two rows: Ademhaling, the only category left, plus the favourites row.
        waitFor(() -> categoryRows(home).size() == 2);
        assertEquals(List.of("Ademhaling", "Favorieten"), categoryRows(home));

        // an older last_update is ignored
        Files.write(json, "{\"last_update\": 20261130, \"oefeningen\": []}".getBytes("UTF-8"));
        home.findViewById(R.id.geenOefeningenBtn).performClick();
        // An ignored fetch sends no broadcast, so there is nothing to wait on; the sleep gives the
        // background thread time before the rows are checked.
        Thread.sleep(500);
        idle();
        assertEquals(List.of("Ademhaling", "Favorieten"), categoryRows(home));
        // 20261130 is below the stored 20261202, so neither the rows nor last_update change.
        assertEquals(20261202, data().getLong("last_update", 0));
    }

    @Test
    public void failedFetchKeepsTheStoredExercises() throws Exception {
        HomeActivity home = home();
        // Nothing is served below missing/, so the test expects the fetch to fail and the five
        // stored exercises and the same rows to remain.
        System.setProperty("meditatie.server", server + "missing/");

        home.findViewById(R.id.geenOefeningenBtn).performClick();
        Thread.sleep(500);
        idle();

        assertEquals(5, new OefeningenData(home).localOefeningen().size());
        assertEquals(List.of("Rust", "Ademhaling", "Favorieten"), categoryRows(home));
    }

    @Test
    public void aQuickFetchStillReachesAReceiverRegisteredAfterExecute() throws Exception {
        idle();
        new OefeningenData(RuntimeEnvironment.getApplication()).execute();
        // the main looper does not run until the data is stored and the fetch has handed on its result
        for (int i = 0; i < 200 && (data().getLong("last_update", 0) == 0 || shadowOf(Looper.getMainLooper()).isIdle()); i++) {
            Thread.sleep(25);
        }
        assertEquals(20261201, data().getLong("last_update", 0));
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("OefeningenDataUpdated"));

        // Only now does the posted runnable run, so the receiver registered after execute gets the
        // broadcast exactly once.
        idle();

        assertEquals(1, received.size());
    }

    @Test
    public void categoryScreenListsKoopAllesTheExercisesAndYoga() throws Exception {
        OefeningenActivity rust = openCategory(home(), 0);

        assertEquals("Rust", rust.getTitle().toString());
        ListView list = rust.findViewById(R.id.oefeningenListView);
        assertEquals(R.drawable.bg_rust, shadowOf(list.getBackground()).getCreatedFromResId());
        // Rows of an ordinary category: "Koop Alles" first, then the category's exercises in
        // stored order, then the yoga row last, which makes position 1 the first exercise.
        assertEquals(List.of("Koop Alles", "Bodyscan", "Strandmeditatie", "Ruimte voor jezelf", "Ook hele yogalessen volgen?"),
                exerciseRows(rust));
        View bodyscan = row(rust, 1);
        assertEquals("Liggend", ((TextView) bodyscan.findViewById(R.id.cell_houding)).getText().toString());
        assertEquals("12:00", ((TextView) bodyscan.findViewById(R.id.cell_duur)).getText().toString());
        // the video icon only for the exercise with a YouTube id; no play button on a paid one
        assertEquals(View.INVISIBLE, bodyscan.findViewById(R.id.cell_videoIcon).getVisibility());
        assertEquals(View.VISIBLE, row(rust, 2).findViewById(R.id.cell_videoIcon).getVisibility());
        assertEquals(View.VISIBLE, bodyscan.findViewById(R.id.cell_playButton).getVisibility());
        assertEquals(View.INVISIBLE, row(rust, 3).findViewById(R.id.cell_playButton).getVisibility());
    }

    @Test
    public void longPressAddsAndRemovesAFavourite() throws Exception {
        HomeActivity home = home();
        OefeningenActivity rust = openCategory(home, 0);
        ListView list = rust.findViewById(R.id.oefeningenListView);

        // Position 1 is Bodyscan, the first exercise after the Koop Alles row.
        list.getOnItemLongClickListener().onItemLongClick(list, row(rust, 1), 1, 1);
        AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("\"Bodyscan\" toevoegen aan je favorieten?", shadowOf(add).getMessage().toString());
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Row 2 is the favourites row, after Rust and Ademhaling; it now holds Bodyscan between
        // the same first and last rows.
        OefeningenActivity favorieten = openCategory(home, 2);
        assertEquals(List.of("Koop Alles", "Bodyscan", "Ook hele yogalessen volgen?"), exerciseRows(favorieten));

        list.getOnItemLongClickListener().onItemLongClick(list, row(rust, 1), 1, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A second long press on the favourite, answered with the positive button, removes it
        // again.
        assertFalse(rust.myOefeningen.get(1).isFavorite());
        // With no favourites left, the favourites screen's list is hidden.
        assertEquals(View.INVISIBLE, openCategory(home, 2).findViewById(R.id.oefeningenListView).getVisibility());
    }
}
