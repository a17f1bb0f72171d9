/*
 * Checks the info screen. It covers the intro text wrapping beside the play button, the play
 * button toggling, the intro stopping when the screen is left, and downloading the exercise audio
 * into the app's external "NL" folder, including stopping on dismiss and failures that leave no
 * file. Local HTTP servers on the loopback address hold back or cut off their answers to produce
 * those cases.
 */
package com.sydano.meditatie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sydano.mediatie.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class InfoTest extends AppTestBase {

    static String downloadMessage(InfoActivity info) throws Exception {
        // Starts a download from the info screen and returns the dialog's message once it is
        // neither the start message nor a progress message, which leaves the final result.
        info.findViewById(R.id.info_downloadExercisesButton).performClick();
        idle();
        AlertDialog dialog = PurchasesTest.latest();
        String start = info.getString(R.string.start_download);
        // the progress messages, "<title> (n/m)", come before the last one
        waitFor(() -> !shadowOf(dialog).getMessage().toString().matches(start + "|.* \\(\\d/5\\)"));
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void infoWrapsTheIntroPlaysItAndClosesFromItsMenu() throws Exception {
        InfoActivity info = PurchasesTest.info();

        Spanned intro = (Spanned) ((TextView) info.findViewById(R.id.info_textview)).getText();
        MyLeadingMarginSpan2 span = intro.getSpans(0, intro.length(), MyLeadingMarginSpan2.class)[0];
        // The first three lines are indented by the play image's width plus 10 so they wrap beside
        // the button; the lines below get margin 0.
        int indent = info.getResources().getDrawable(R.drawable.play_oefening).getIntrinsicWidth() + 10;
        assertEquals(3, span.getLeadingMarginLineCount());
        assertEquals(indent, span.getLeadingMargin(true));
        assertEquals(0, span.getLeadingMargin(false));

        info.findViewById(R.id.info_playbutton).performClick();
        // The button shows the stop image while the intro plays and the play image once it is
        // stopped.
        assertEquals(R.drawable.stop_oefening, PlayTest.image(info.getWindow().getDecorView(), R.id.info_playbutton));
        info.findViewById(R.id.info_playbutton).performClick();
        assertEquals(R.drawable.play_oefening, PlayTest.image(info.getWindow().getDecorView(), R.id.info_playbutton));

        // The info menu item closes the screen.
        info.onOptionsItemSelected(new RoboMenuItem(R.id.info_button));
        assertTrue(info.isFinishing());
    }

    @Test
    public void leavingWhileTheIntroPlaysStopsItAndItPlaysAgainOnReturn() {
        ActivityController<InfoActivity> controller = Robolectric.buildActivity(InfoActivity.class).setup();
        View screen = controller.get().getWindow().getDecorView();
        screen.findViewById(R.id.info_playbutton).performClick();
        // A full leave-and-return cycle; the play image afterwards shows that leaving stopped the
        // intro.
        controller.pause().stop().restart().start().resume();
        assertEquals(R.drawable.play_oefening, PlayTest.image(screen, R.id.info_playbutton));

        screen.findViewById(R.id.info_playbutton).performClick();
        // After returning, play starts the intro again.
        assertEquals(R.drawable.stop_oefening, PlayTest.image(screen, R.id.info_playbutton));
        // leaving again stops the intro that plays, so the button shows play once more
        controller.pause().stop().restart().start().resume();
        assertEquals(R.drawable.play_oefening, PlayTest.image(screen, R.id.info_playbutton));
    }

    @Test
    public void downloadFetchesTheMissingFilesOnceAndPlayingUsesThem() throws Exception {
        InfoActivity info = PurchasesTest.info();

        assertEquals(info.getString(R.string.download_complete), downloadMessage(info));
        File bodyscan = new File(info.getExternalFilesDir("NL"), "bodyscan.wav");
        // More than 100 bytes shows that content was written, not just an empty file.
        assertTrue(bodyscan.length() > 100);
        // One file for each of the five exercises.
        assertEquals(5, info.getExternalFilesDir("NL").list().length);
        // the same downloader, run again, finds nothing missing
        info.downloader.downloadExercises();
        waitFor(() -> shadowOf(PurchasesTest.latest()).getMessage().toString().equals(info.getString(R.string.exercises_already_downloaded)));
        assertEquals(info.getString(R.string.exercises_already_downloaded), downloadMessage(info));
        PurchasesTest.latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // After the download, the first exercise's URL is the local file's path instead of a
        // server address.
        assertEquals(bodyscan.getPath(), new OefeningenData(info).localOefeningen().get(0).getUrl());
    }

    @Test
    public void dismissStopsTheDownloadAfterTheFileInProgress() throws Exception {
        InfoActivity info = PurchasesTest.info();
        // a server that holds back its answers until the dialog has been dismissed
        CountDownLatch dismissed = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back below for the property.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            try {
                // Each request waits up to five seconds for the dismissal before answering with
                // four bytes.
                dismissed.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[]{1, 2, 3, 4});
            exchange.close();
        });
        slow.start();
        System.setProperty("meditatie.server", "http://127.0.0.1:" + slow.getAddress().getPort() + "/");

        info.findViewById(R.id.info_downloadExercisesButton).performClick();
        AlertDialog dialog = PurchasesTest.latest();
        // The dialog shows the first file in progress, so its request is held in the server.
        waitFor(() -> shadowOf(dialog).getMessage().toString().equals("Bodyscan (1/5)"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Releasing the server only after the dismiss lets the file in progress finish after the
        // download was told to stop.
        dismissed.countDown();

        File folder = info.getExternalFilesDir("NL");
        waitFor(() -> folder.list().length == 1);
        Thread.sleep(300);
        // Exactly one file arrives and none follows within a further 300 ms, so the other four
        // were not fetched.
        assertEquals(1, folder.list().length);
        slow.stop(0);
    }

    @Test
    public void aFailingServerShowsTheFailureAndLeavesNoFileBehind() throws Exception {
        InfoActivity info = PurchasesTest.info();
        System.setProperty("meditatie.server", server + "missing/");

        String message = downloadMessage(info);
        // The failure message is followed by ".\n\n" and further text.
        assertTrue(message, message.startsWith(info.getString(R.string.download_failed) + ".\n\n"));
        assertEquals(0, info.getExternalFilesDir("NL").list().length);

        // a connection that drops after 100 of 5000 bytes
        info = PurchasesTest.info();
        HttpServer dropping = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        dropping.createContext("/", exchange -> {
            // Announcing a fixed length of 5000 makes the early close an error when reading, not a
            // short but complete file.
            exchange.sendResponseHeaders(200, 5000);
            exchange.getResponseBody().write(new byte[100]);
            exchange.close();
        });
        dropping.start();
        System.setProperty("meditatie.server", "http://127.0.0.1:" + dropping.getAddress().getPort() + "/");
        message = downloadMessage(info);
        assertTrue(message, message.startsWith(info.getString(R.string.download_failed) + ".\n\n"));
        // The folder stays empty, so nothing from the cut-off transfer is kept.
        assertEquals(0, info.getExternalFilesDir("NL").list().length);
        dropping.stop(0);
    }
}
