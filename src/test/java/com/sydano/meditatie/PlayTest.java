/*
 * Drives the exercise rows of OefeningenActivity and checks the results through Robolectric
 * shadows: row drawables and texts, logs, toasts, dialogs, started intents, alarms and
 * notifications. Each test opens a category, clicks a row's play or stop button and moves the main
 * looper's simulated clock with advance, which runs the player's updates and its completion.
 * Review requests and the played count are read from the log and from HomeTest.data().
 */
package com.sydano.meditatie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sydano.mediatie.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

public class PlayTest extends AppTestBase {

    /**
     * Gives the resource id that the view's background drawable was created from, so a button's
     * state compares directly with R.drawable.play_oefening or pause_oefening.
     */
    static int image(View view, int id) {
        return shadowOf(view.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * While playing, this reads as elapsed and total, as 00:05 - 8:00; once stopped or reset, it
     * is the total alone, 8:00.
     */
    static String duur(View cell) {
        return ((TextView) cell.findViewById(R.id.cell_duur)).getText().toString();
    }

    /**
     * The same button starts, pauses and resumes, so repeated calls toggle the row.
     */
    static void play(OefeningenActivity activity, int position) {
        row(activity, position).findViewById(R.id.cell_playButton).performClick();
    }

    /**
     * Moves the simulated clock and runs each main-looper task that falls due.
     */
    static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Counts only log lines under the InAppReview tag that contain requested; the log grows during
     * a test, so this count is cumulative.
     */
    static long reviewRequests() {
        return ShadowLog.getLogsForTag("InAppReview").stream().filter(l -> l.msg.contains("requested")).count();
    }

    @Test
    public void playPauseResumeAndStopAnExercise() throws Exception {
        OefeningenActivity ademhaling = openCategory(home(), 1);
        View cell = row(ademhaling, 1);

        play(ademhaling, 1);
        assertEquals(R.drawable.pause_oefening, image(cell, R.id.cell_playButton));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.cell_stopButton).getVisibility());
        assertEquals(ademhaling.getResources().getColor(R.color.main_color), ((TextView) cell.findViewById(R.id.cell_titel)).getCurrentTextColor());
        assertEquals(DURATION, ((SeekBar) cell.findViewById(R.id.cell_seekbar)).getMax());
        advance(5);
        String running = duur(cell);
        // Accepts 00:04 or 00:05 after five simulated seconds, so the assertion does not hang on
        // exactly where the updater's ticks fall.
        assertTrue(running, running.matches("00:0[45] - 8:00"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("Afspelen oefening=Adem en Ontspanning")));

        play(ademhaling, 1);
        assertEquals(R.drawable.play_oefening, image(cell, R.id.cell_playButton));
        advance(3);
        assertEquals(running, duur(cell));
        // Resumed, two more seconds give 6 or 7 elapsed, the five before the pause plus these two,
        // so the three paused seconds did not count.
        play(ademhaling, 1);
        advance(2);
        assertTrue(duur(cell).matches("00:0[67] - 8:00"));

        // Stop resets the row fully: play icon, stop button INVISIBLE rather than GONE, and the
        // total alone.
        cell.findViewById(R.id.cell_stopButton).performClick();
        assertEquals(R.drawable.play_oefening, image(cell, R.id.cell_playButton));
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.cell_stopButton).getVisibility());
        assertEquals("8:00", duur(cell));
    }

    @Test
    public void playingAnotherExerciseResetsTheFirst() throws Exception {
        OefeningenActivity ademhaling = openCategory(home(), 1);
        View first = row(ademhaling, 1);
        play(ademhaling, 1);
        advance(2);

        // Starting row 2 while row 1 plays returns row 1 to its idle look, icon and total, and
        // gives row 2 the pause icon.
        play(ademhaling, 2);
        assertEquals(R.drawable.play_oefening, image(first, R.id.cell_playButton));
        assertEquals("8:00", duur(first));
        assertEquals(R.drawable.pause_oefening, image(row(ademhaling, 2), R.id.cell_playButton));
    }

    @Test
    public void completionResetsTheCellCountsAndAsksForAReviewOncePerVersion() throws Exception {
        HomeActivity home = home();
        // Seeds the played count at 1; the completions below raise it to 2, 3 and 4, and only the
        // one that reaches 3 logs a request.
        HomeTest.data().edit().putLong("oefeningenPlayed", 1).commit();
        OefeningenActivity ademhaling = openCategory(home, 1);

        play(ademhaling, 1);
        // 61 simulated seconds are enough here for the player to complete and reset the row.
        advance(61);
        View cell = row(ademhaling, 1);
        assertEquals(R.drawable.play_oefening, image(cell, R.id.cell_playButton));
        assertEquals("8:00", duur(cell));
        assertEquals(2, HomeTest.data().getLong("oefeningenPlayed", 0));
        assertEquals(0, reviewRequests());

        play(ademhaling, 1);
        advance(61);
        assertEquals(1, reviewRequests());
        // The prompted version is stored, so the completion that brings the count to 4 requests
        // nothing more.
        assertEquals("6.1.2", HomeTest.data().getString("lastVersionPromptedForReview", ""));
        play(ademhaling, 1);
        advance(61);
        assertEquals(4, HomeTest.data().getLong("oefeningenPlayed", 0));
        assertEquals(1, reviewRequests());

        // a new version name asks again, here from the home screen
        HomeTest.data().edit().putString("lastVersionPromptedForReview", "6.1.1").commit();
        // Creating the home screen alone asks again once the stored version differs.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(2, reviewRequests());
    }

    @Test
    public void focusLossPausesScrollingIsBlockedAndBackStopsAndCloses() throws Exception {
        OefeningenActivity ademhaling = openCategory(home(), 1);
        View cell = row(ademhaling, 1);
        play(ademhaling, 1);

        ListView list = ademhaling.findViewById(R.id.oefeningenListView);
        // A move event on the list while an exercise plays is consumed, returning true, and shows
        // the cannot-scroll toast.
        assertTrue(list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0)));
        assertEquals(ademhaling.getString(R.string.text_cant_scroll_toast), ShadowToast.getTextOfLatestToast());

        ademhaling.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(R.drawable.play_oefening, image(cell, R.id.cell_playButton));
        // a paused exercise stays paused
        ademhaling.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(R.drawable.play_oefening, image(cell, R.id.cell_playButton));

        play(ademhaling, 1);
        ademhaling.onOptionsItemSelected(new RoboMenuItem(R.id.back_button));
        assertTrue(ademhaling.isFinishing());
    }

    @Test
    public void leavingWithTheBackKeyEndsThePlayerAndItsUpdater() throws Exception {
        // A separate activity is built from the category's intent, so the test holds its
        // controller and can drive pause, stop and destroy.
        ActivityController<OefeningenActivity> controller = Robolectric.buildActivity(OefeningenActivity.class, openCategory(home(), 1).getIntent()).setup();
        play(controller.get(), 1);
        advance(2);
        View cell = row(controller.get(), 1);
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        // After back and destroy the cell's text stays fixed for three more seconds, so no updater
        // still writes to it.
        String shown = duur(cell);
        advance(3);
        assertEquals(shown, duur(cell));
    }

    @Test
    public void anExerciseThatFailsToLoadIsNotShownAsPlaying() throws Exception {
        OefeningenActivity ademhaling = openCategory(home(), 1);
        // ShadowMediaPlayer throws this IOException when a player is given that data source, the
        // file of row 2, so loading it fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server + "oefeningen/NL/buikademhaling.wav"), new IOException("geen verbinding"));

        play(ademhaling, 2);
        assertEquals(R.drawable.play_oefening, image(row(ademhaling, 2), R.id.cell_playButton));
        assertEquals(ademhaling.getString(R.string.text_play_failed_you_connected), ShadowToast.getTextOfLatestToast());
        // switching to it from a playing exercise leaves both stopped
        play(ademhaling, 1);
        play(ademhaling, 2);
        assertEquals(R.drawable.play_oefening, image(row(ademhaling, 1), R.id.cell_playButton));
        assertEquals(R.drawable.play_oefening, image(row(ademhaling, 2), R.id.cell_playButton));
    }

    @Test
    public void anExerciseWithAVideoAsksVideoOrAudio() throws Exception {
        OefeningenActivity rust = openCategory(home(), 0);

        play(rust, 2);
        // Item 0 of the chooser is the video, whose intent carries a YouTube watch URL.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Intent video = shadowOf(rust).getNextStartedActivity();
        assertEquals(Uri.parse("http://www.youtube.com/watch?v=Strand00001"), video.getData());

        play(rust, 2);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(R.drawable.pause_oefening, image(row(rust, 2), R.id.cell_playButton));
    }

    @Test
    public void theYogaCellOpensThePlayStoreOrElseItsWebPage() throws Exception {
        OefeningenActivity rust = openCategory(home(), 0);
        ListView list = rust.findViewById(R.id.oefeningenListView);

        // Without checkActivities the market: intent is recorded even though nothing resolves it.
        list.performItemClick(row(rust, 4), 4, 4);
        assertEquals("market://details?id=com.example.ymjod", shadowOf(rust).getNextStartedActivity().getDataString());

        // with nothing to handle market: links, the web page opens
        String web = "https://play.google.com/store/apps/details?id=com.example.ymjod";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A browser now resolves the web URL and checks are on, so the market: intent cannot start
        // and the web intent does.
        shadowOf(rust.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        list.performItemClick(row(rust, 4), 4, 4);
        assertEquals(web, shadowOf(rust).getNextStartedActivity().getDataString());
    }

    @Test
    public void thePlayedExerciseSchedulesAReminderThatOpensTheHomeScreen() throws Exception {
        OefeningenActivity ademhaling = openCategory(home(), 1);
        // Read before play: the trigger time minus now must be four days, 345,600,000 ms, give or
        // take 60,000 ms.
        long now = System.currentTimeMillis();
        play(ademhaling, 1);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) ademhaling.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(4 * 24 * 3600 * 1000L, alarm.getTriggerAtMs() - now, 60000);
        // fireAlarm sends the alarm's PendingIntent; idle then runs what it queued on the main
        // looper before the notifications are read.
        alarms.fireAlarm(alarm);
        idle();

        List<Notification> notifications = shadowOf((NotificationManager) ademhaling.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Tijd om te ontspannen", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
        Intent[] opened = shadowOf(notifications.get(0).contentIntent).getSavedIntents();
        // The last saved intent is what a tap opens.
        Intent tap = opened[opened.length - 1];
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(HomeActivity.class, tap).setup();
    }
}
