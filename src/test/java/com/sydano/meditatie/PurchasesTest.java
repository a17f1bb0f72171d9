/*
 * Tests the pro-exercise flows: the buy dialog behind a locked row, purchase results, the info
 * screen's subscription section and restoring by button or by e-mail. Outcomes are read from the
 * latest AlertDialog and from flags in the oefeningen-available preferences. Answers come on the
 * main looper, so each step calls idle before reading.
 */
package com.sydano.meditatie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.TestDatabase;
import com.revenuecat.purchases.PaidPurchases;
import com.sydano.mediatie.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PurchasesTest extends AppTestBase {

    /**
     * The cast fails if the latest dialog is not an AlertDialog.
     */
    static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /**
     * A key that was never written reads as false.
     */
    static boolean available(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("oefeningen-available", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /** Taps the row, accepts the pro info and gives the buy dialog. */
    static AlertDialog buyDialog(OefeningenActivity activity, int position) {
        ListView list = activity.findViewById(R.id.oefeningenListView);
        // Clicking a locked row first shows the use_pro info, and its positive button leads on to
        // the buy dialog.
        list.performItemClick(row(activity, position), position, position);
        assertEquals(activity.getString(R.string.use_pro), title(latest()));
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the offerings callback that Purchases posted, so the buy dialog exists before
        // latest() reads it.
        idle();
        return latest();
    }

    static InfoActivity info() throws InterruptedException {
        HomeActivity home = home();
        home.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) home.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.info_button));
        // The info item's click starts InfoActivity, and its recorded intent builds the real
        // activity.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        return info;
    }

    @Test
    public void subscribingWithoutPaymentEndsInTheFailureDialog() throws Exception {
        OefeningenActivity rust = openCategory(home(), 0);

        AlertDialog buy = buyDialog(rust, 3);
        CharSequence[] options = shadowOf(buy).getItems();
        // Prices come from Purchases' offering: € 4,99 monthly and € 39,99 yearly.
        assertEquals("Maandelijks:\nEerste maand gratis\nDaarna € 4,99 per maand\n", options[0].toString());
        assertEquals("Jaarlijks:\n€ 39,99 per jaar\n", options[1].toString());
        assertEquals("Meer informatie...", options[2].toString());
        // Picks the yearly plan; idle delivers the error that purchasePackage posts, and its
        // message becomes the dialog's message.
        shadowOf(buy).clickOnItem(1);
        idle();

        assertEquals("Abonnement afsluiten mislukt.", title(latest()));
        assertEquals("Kopen kan hier niet: er is geen betaaldienst.", shadowOf(latest()).getMessage().toString());
        assertFalse(available("subscriptionIsActive"));
        // Koop Alles leads to the same dialogs
        assertEquals(3, shadowOf(buyDialog(rust, 0)).getItems().length);
    }

    @Test
    public void aPaidSubscriptionShowsSuccessAndUnlocksTheExercises() throws Exception {
        OefeningenActivity rust = openCategory(home(), 0);
        PaidPurchases.install();
        // Plays row 1 before buying, so the check below shows what happens to a playing exercise.
        PlayTest.play(rust, 1);

        shadowOf(buyDialog(rust, 3)).clickOnItem(0);
        idle();

        assertEquals("Abonnement afgesloten", title(latest()));
        // Row 3 now shows a play button, so the list was rebuilt with the subscription.
        assertEquals(View.VISIBLE, row(rust, 3).findViewById(R.id.cell_playButton).getVisibility());
        // the exercise that played ends with the old list
        PlayTest.advance(3);
        // Three seconds later row 1 shows its total alone, so its playback has ended.
        assertEquals("12:00", PlayTest.duur(row(rust, 1)));
    }

    @Test
    public void infoShowsTheSubscriptionOnlyWhileOneIsActive() throws Exception {
        // Purchases' customer info has no active entitlement here, so the section is GONE.
        assertEquals(View.GONE, info().findViewById(R.id.info_subscriptionView).getVisibility());

        PaidPurchases.install();
        InfoActivity info = info();
        assertEquals(View.VISIBLE, info.findViewById(R.id.info_subscriptionView).getVisibility());
        assertEquals("Verlengingsperiode: maandelijks", ((TextView) info.findViewById(R.id.info_renewalPeriodTitleView)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.info_renewalDateTitleView)).getText().toString().matches("Verlengingsdatum: \\d+ januari 2027"));
        info.findViewById(R.id.info_subscriptionCancelButton).performClick();
        assertTrue(shadowOf(info).getNextStartedActivity().getDataString().startsWith("https://support.google.com/googleplay/"));
    }

    @Test
    public void homeRestoresAtCreationAndInfosButtonSaysRestored() throws Exception {
        PaidPurchases.install();
        InfoActivity info = info();
        assertTrue(available("subscriptionIsActive"));

        info.findViewById(R.id.info_restore_button).performClick();
        idle();
        assertEquals("Aankopen hersteld.", title(latest()));
    }

    static AlertDialog restoreByEmail(String email) throws Exception {
        InfoActivity info = info();
        // A long press opens the e-mail dialog, whose view is the EditText filled in below.
        info.findViewById(R.id.info_restore_button).performLongClick();
        ((EditText) shadowOf(latest()).getView()).setText(email);
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted lookup result before the next dialog is read.
        idle();
        return latest();
    }

    @Test
    public void restoringByEmailFindsOnlyListedUsers() throws Exception {
        // The database starts empty, so any address is unknown and the koop_alles flag stays
        // false.
        assertEquals("E-mailadres niet gevonden", title(restoreByEmail("iemand@example.com")));
        assertFalse(available("com.example.meditatie_en_ontspanning.koop_alles"));

        TestDatabase.addUser("koper@example.com");
        // Only the added address is found, and finding it sets the koop_alles flag.
        assertEquals("E-mailadres niet gevonden", title(restoreByEmail("iemand@example.com")));
        assertEquals("Oefeningen hersteld", title(restoreByEmail("koper@example.com")));
        assertTrue(available("com.example.meditatie_en_ontspanning.koop_alles"));
    }

    @Test
    public void aFailingDatabaseShowsTheCheckFailedDialog() throws Exception {
        // With reads failing, the check-failed dialog appears instead of a not-found one.
        TestDatabase.failReads();
        assertEquals("Controle mislukt", title(restoreByEmail("koper@example.com")));
    }
}
