/*
 * Shows the info screen. It has an introduction text wrapped around a play button for a bundled
 * spoken intro, subscription details when PurchasesHelper reports an active subscription, and
 * buttons to open a subscription help page, restore purchases and download exercise audio.
 * onCreate wires the views and registers two local broadcast receivers, and onDestroy unregisters
 * them and releases the MediaPlayer. 'AudioFileDownloading' broadcasts from ExercisesDownloader
 * write download progress into one shared AlertDialog, and 'purchasesRestored' broadcasts report
 * restore results. A long press on the restore button instead looks up an e-mail address in the
 * 'users' list of the Firebase Realtime Database and, on a match, sets the packet flag in shared
 * preferences.
 */
package com.sydano.meditatie;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sydano.mediatie.R;

import java.io.IOException;

public class InfoActivity extends AppCompatActivity {
    /**
     * Intro player, created once in onCreate and shared by the play button, onPause and onDestroy;
     * it is released only in onDestroy.
     */
    private MediaPlayer mp;
    /**
     * Single progress dialog, built in onCreate before any download can start;
     * mDownloadProgressReceiver only replaces its message, so every download reports into this
     * same dialog.
     */
    private AlertDialog alertDialog;
    // overall downloader object for all downloading tasks
    ExercisesDownloader downloader;
    /**
     * Created in onCreate; queried there for subscription details and used by the short press on
     * the restore button.
     */
    PurchasesHelper mPurchasesHelper;
    /**
     * Set to this activity in onCreate so the anonymous listeners and receivers can build dialogs
     * and reach shared preferences.
     */
    Context mContext;

    private BroadcastReceiver mPurchasesRestoredReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without the extra counts as restored because the default is
                    // true; only an explicit false suppresses the dialog.
                    boolean restored =
                            intent.getBooleanExtra("purchasesRestored", true);
                    Log.d("120tk", "restored: " + restored);
                    if (restored) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("Aankopen hersteld.");
                        builder.setMessage("Als u eerder oefeningen hebt gekocht of een actief abonnement heeft dan is uw toegang tot de oefeningen hersteld.");
                        builder.setNegativeButton(R.string.understood, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                }
            };

    private BroadcastReceiver mDownloadProgressReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // An 'error' extra takes priority over any counts carried in the same intent.
                    if (intent.hasExtra("error")) {
                        // an error occurred while downloading audio-files
                        alertDialog.setMessage(mContext.getString(R.string.download_failed) + ".\n\n" + intent.getStringExtra("error"));
                    } else {
                        int amountDownloaded = intent.getIntExtra("exercisesDownloaded", 0);
                        int amountToDownload = intent.getIntExtra("exercisesToDownload", 0);
                        // Equal counts mean finished. If both extras are missing they both default
                        // to 0, so such a broadcast is shown as 'already downloaded'.
                        if (amountDownloaded == amountToDownload) {
                            // all items have been downloaded
                            if (amountToDownload == 0) {
                                // downloading was not necessary because already all files have been downloaded
                                alertDialog.setMessage(mContext.getString(R.string.exercises_already_downloaded));
                            } else {
                                // downloading has completed
                                alertDialog.setMessage(mContext.getString(R.string.download_complete));
                            }

                        } else {
                            String downloadedFile = intent.getStringExtra("downloadedFile");
                            // Shows the file being worked on with a one-based position: with 2 of
                            // 5 done the text reads 'name (3/5)'.
                            alertDialog.setMessage(downloadedFile + " (" + (amountDownloaded+1) + "/" + amountToDownload + ")");
                        }
                    }

                }
            };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        mContext = this;

        // Both helpers look up views by id, so they must run after setContentView.
        wrapTextAroundImageButton();
        setOnClickListenerForPlayButton();

        int soundID;

        // The language resource string picks the intro recording: 'NL' gets the Dutch file, any
        // other value the English one.
        if (getString(R.string.language).equals("NL")) {
            soundID = R.raw.evenvoorstellen;
        } else {
            soundID = R.raw.introducemyself;
        }

        mp = MediaPlayer.create(this, soundID);
        // Failures are only printed; onCreate continues with mp as MediaPlayer.create returned it.
        try {
            mp.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //check if a premium subscription is active, if so: show details
        mPurchasesHelper = new PurchasesHelper(this);
        LinearLayout subscriptionView = findViewById(R.id.info_subscriptionView);
        // The subscription panel is visible only while a subscription is active; otherwise GONE
        // removes it from the layout entirely.
        if (mPurchasesHelper.isSubscriptionActive()) {
            subscriptionView.setVisibility(View.VISIBLE);
            TextView renewalPeriodTitleView = (TextView) subscriptionView.findViewById(R.id.info_renewalPeriodTitleView);
            String renewalCycle = mPurchasesHelper.getRenewalCycle();
            renewalPeriodTitleView.setText(getString(R.string.renewal_period) + ": " + renewalCycle);

            TextView renewalDateTitleView = (TextView) subscriptionView.findViewById(R.id.info_renewalDateTitleView);
            String expirationDate = mPurchasesHelper.getLatestSubscriptionExpirationDate();
            renewalDateTitleView.setText(getString(R.string.renewal_date) + ": " + expirationDate);
        } else {
            subscriptionView.setVisibility(View.GONE);
        }

        Button cancelButton = subscriptionView.findViewById(R.id.info_subscriptionCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // If no installed app handles the view intent, the exception is swallowed and the
                // click does nothing.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid&hl=nl"));
                    startActivity(intent);

                }
                catch(ActivityNotFoundException e) {
                    // no app available to open the link
                }
            }
        });


        // click on "restore purchases" button
        Button restorePurchasesButton = findViewById(R.id.info_restore_button);
        restorePurchasesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A short press asks PurchasesHelper to restore store purchases; any
                // 'purchasesRestored' broadcast that follows is handled by
                // mPurchasesRestoredReceiver.
                mPurchasesHelper.restorePurchases();
            }
        });
        restorePurchasesButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // A long press opens the e-mail based restore instead; returning true consumes the
                // press so the short-click listener does not fire as well.
                showRestorePurchasesDialog();
                return true;
            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.downloading_exercises);
        builder.setMessage(R.string.start_download);

        // Dismiss stops the running download and drops the reference; the next press on the
        // download button builds a fresh ExercisesDownloader.
        builder.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // end downloading
                downloader.stop();
                downloader = null;
            }
        });
        alertDialog = builder.create();


        Button downloadButton = (Button) findViewById(R.id.info_downloadExercisesButton);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // download exercises
                downloader = new ExercisesDownloader(mContext);
                downloader.downloadExercises();
                // Display dialog to communicate downloading progress.
                alertDialog.show();
            }
        });

        /*
        BroadcastManager to receive audio-file download messages from ExercisesDownloader
         */
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadProgressReceiver,
                new IntentFilter("AudioFileDownloading"));

        // Set toolbar
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        // Both receivers stay registered from onCreate until onDestroy, so progress and restore
        // results still arrive while the activity is paused or stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPurchasesRestoredReceiver,
                new IntentFilter("purchasesRestored"));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground mid-playback pauses and rewinds the intro to 0 and resets the
        // icon, keeping the button in step with the player.
        if (mp.isPlaying()) {
            mp.pause();
            mp.seekTo(0);
            findViewById(R.id.info_playbutton).setBackgroundResource(R.drawable.play_oefening);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    public void wrapTextAroundImageButton() {
        String introduction = getString(R.string.infotext);

        // Indent in pixels is the play image's intrinsic width plus 10, for example a 96-pixel
        // image gives 106.
        int indent = getResources().getDrawable(R.drawable.play_oefening).getIntrinsicWidth() + 10;

        // set margin on each paragraph in the string, so that text wraps around image button
        SpannableString wordtoSpan = new SpannableString(introduction);
        wordtoSpan.setSpan(new MyLeadingMarginSpan2(3, indent), 0, wordtoSpan.length(), 0);

        TextView infoTextView = (TextView) findViewById(R.id.info_textview);
        infoTextView.setText(wordtoSpan);
    }

    private void setOnClickListenerForPlayButton() {
        final ImageButton playButton = findViewById(R.id.info_playbutton);
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button toggles on isPlaying: its pause keeps the position, so the next press
                // resumes where it stopped, unlike onPause which rewinds.
                if (mp.isPlaying()) {
                    mp.pause();
                    playButton.setBackgroundResource(R.drawable.play_oefening);
                } else {
                    mp.start();
                    playButton.setBackgroundResource(R.drawable.stop_oefening);
                }
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.info, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the player is released and before super.onDestroy,
        // mirroring their registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPurchasesRestoredReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadProgressReceiver);
        // onPause only pauses the intro, so it can play again on return
        mp.release();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The info menu item finishes this activity; every other item goes to the default
            // handling.
            case R.id.info_button: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showRestorePurchasesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.restore_purchases);
        builder.setMessage(R.string.restore_purchases_message);
        final EditText input = new EditText(this);
        // The typed text is passed on as entered and compared exactly against the database values.
        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // check provided email in the list of users in the database
                restorePurchases(input.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Fetches the children of 'users' and compares each value with email using equals, so only an
     * exact, case-sensitive match counts. A match sets the koop_alles flag in the
     * 'oefeningen-available' preferences, which Oefening.getAvailable reads as the bought packet.
     * It then broadcasts 'OefeningenDataUpdated' so exercise lists reload from local data.
     */
    private void restorePurchases(final String email) {
        /*
        Check if e-mail is found in list (child 'users') in Real-time database
         */
        DatabaseReference mRootView = FirebaseDatabase.getInstance().getReference();
        // Display progressbar while comparing with entries in database
        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.email_checking_progress_title),
                getString(R.string.email_checking_progress_message), true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // retrieve the list 'users' from the Firebase realtime database
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The spinner is hidden on every answer, whether or not a match follows.
                progressDialog.hide();
                boolean mEmailFound = false;
                // go through all entries of the list
                for (DataSnapshot device: dataSnapshot.getChildren()) {
                    // The comparison uses each child's stored value, not its key; a value that is
                    // not a String never equals the e-mail.
                    if (device.getValue().equals(email)) {
                        mEmailFound = true;
                        //save exercisepacket in shared preferences
                        SharedPreferences preferences = mContext.getSharedPreferences("oefeningen-available", 0);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("com.example.meditatie_en_ontspanning.koop_alles", true);
                        // commit writes synchronously, so the flag is already stored when the
                        // refresh broadcast below triggers a reload.
                        editor.commit();

                        //Display message that purchase has been restored
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(R.string.exercises_restored_title);
                        builder.setMessage(R.string.exercises_restored_message);

                        builder.setNegativeButton(R.string.understood, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        builder.show();

                        //refresh exercise list
                        Intent refreshIntent = new Intent("OefeningenDataUpdated");
                        refreshIntent.putExtra("shouldReloadWithLocalData", true);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(refreshIntent);

                        // Stops at the first match, so a duplicate address later in the list is
                        // never visited and the dialog is shown only once.
                        break;
                    }
                }

                // Also reached when 'users' is empty or absent, since the loop then has no
                // children to check.
                if (!mEmailFound) {
                    //Display error message that e-mail not found
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.email_not_found_title);
                    builder.setMessage(R.string.email_not_found_message);
                    builder.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting the list failed, log a message
                Log.w("1903q", "loadUsers:onCancelled", databaseError.toException());
                // The failure path cancels the spinner before showing the error dialog.
                progressDialog.cancel();

                // Display error message
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.email_check_failed_title);
                builder.setMessage(R.string.email_check_failed_message);
                builder.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }

        };
        // addValueEventListener delivers the current list once and stays attached, so onDataChange
        // runs again on each later change to 'users'.
        mRootView.child("users").addValueEventListener(postListener);
        // The database read is asynchronous and its callbacks run on the main thread after this
        // method returns, so the spinner is up while waiting.
        progressDialog.show();
    }

}
