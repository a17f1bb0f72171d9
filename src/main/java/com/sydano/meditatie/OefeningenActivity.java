/*
 * Lists the exercises of one category, named by the "categoryTitle" intent extra, and lets each
 * row stream its audio, open its video, be marked as a favourite by a long press, or lead to a
 * subscription purchase dialog when it is locked. onCreate loads the stored exercises and wraps
 * them with a leading purchase row and, in the NL build, a trailing yoga-app row. It then hands
 * the list to an inner adapter that owns the one MediaPlayer, a one-second Handler updater and the
 * index of the active row, which is -999 when no row is active. The play, stop, completion and
 * dialog paths share these adapter fields, so each of them must reset shouldUpdate, shouldScroll
 * and playingCellPosition together. A local "purchasesFinished" broadcast rebuilds the list after
 * a purchase. A play counter kept in preferences triggers an in-app review request once per app
 * version, after three finished plays.
 */
package com.sydano.meditatie;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.SubscriptionOption;
import com.sydano.mediatie.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Implements the audio-focus listener so that the activity itself can be registered in onCreate
 * and can pause the playing row when another app takes the audio output.
 */
public class OefeningenActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener {

        /**
         * Log tag shared by every Log call in this activity and its inner adapter, which reach it
         * as OefeningenActivity.TAG.
         */
        static String TAG = "120TK";

        // aantal dagen vooraf wanneer de local notification verstuurd zal worden
        static Integer DAYSBEFORELOCALNOTIFICATION = 4;

        /**
         * Both context fields are set to this in onCreate, so the anonymous listeners and the
         * inner adapter can reach the activity without writing OefeningenActivity.this.
         */
        Context mContext;
        /**
         * Used as the activity argument for SharedPreferences lookups in dialog callbacks and for
         * launching the review flow.
         */
        Activity mActivity;
        /**
         * Source of the category's stored exercises; onCreate keeps it so the purchase receiver
         * can reload the same category later.
         */
        OefeningenData oefeningenData;

        /**
         * Backing list of the visible rows, in which a ListView position is also an index here,
         * including the added purchase and yoga rows. The ArrayAdapter receives this list when it
         * is built, but the receiver assigns a new list to the field, so a new adapter has to be
         * created afterwards, which populateListView does.
         */
        public List<Oefening> myOefeningen = new ArrayList<>();

        /**
         * Kept so that onDestroy can give back the audio focus requested in onCreate.
         */
        private AudioManager mAudioManager;
        /**
         * Comes from the starting intent; it sets the toolbar title, picks the background drawable
         * and selects which stored exercises are loaded.
         */
        private String categoryTitle;

        /**
         * Receives the "Afspelen" and "Afspelen_mislukt" events that the row play handler logs.
         */
        public FirebaseAnalytics mFirebaseAnalytics;
        /**
         * Read from a string resource; when it equals "NL", prepareOefeningenData appends the
         * yoga-app row.
         */
        private String mLanguage = "";

        //IAP
        PurchasesHelper mPurchasesHelper;
        /**
         * Current list adapter, replaced on every populateListView call; stopPlaying, onDestroy,
         * onAudioFocusChange and the purchase receiver all act on whichever adapter is current.
         */
        OefeningenAdapter adapter;
        /**
         * Static, so its value is shared by every instance of this activity; the row click handler
         * sets it to the IAP id of the locked row that was tapped.
         */
        static String ITEM_SKU = "";

        // RevenueCat
        Offering offering;

        /**
         * True between onResume and onPause; showReviewPrompt requires it because
         * exerciseFinishedPlaying can run from a player completion callback while the activity is
         * in the background.
         */
        boolean activityIsVisible;

        /**
         * The order of steps matters: the layout must be set before any findViewById, and the
         * adapter must exist before audio focus is requested, because onAudioFocusChange calls
         * straight into this.adapter.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                mContext = this;
                mActivity = this;

                setContentView(R.layout.activity_main);

                // Read from resources, so the language chosen by the build or locale decides
                // whether the yoga row is added.
                mLanguage = mContext.getString(R.string.language);

                // Set toolbar
                Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
                setSupportActionBar(toolbar);

                // The starting intent must carry this extra, because the background lookup below
                // calls toLowerCase on it.
                this.categoryTitle = getIntent().getStringExtra("categoryTitle");

                setTitle(this.categoryTitle);

                // Set background
                ListView listView = findViewById(R.id.oefeningenListView);
                // The drawable name is derived from the category title, so a category "Slaap"
                // looks up the drawable "bg_slaap".
                String backgroundName = "bg_" + categoryTitle.toLowerCase();
                // getIdentifier returns 0 when no drawable has that name, and
                // setBackgroundResource(0) then leaves the list without a background instead of
                // failing.
                int resID = getResources().getIdentifier(backgroundName , "drawable", getPackageName());
                listView.setBackgroundResource(resID);

                // Get instance firebase analytics
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

                // populate list view with the locally stored oefeningen
                oefeningenData = new OefeningenData(mContext);
                // Positions shift here: stored exercise i ends up at list position i + 1, because
                // prepareOefeningenData puts the purchase row at position 0.
                this.myOefeningen = prepareOefeningenData(oefeningenData.localOefeningenWithCategoryTitle(categoryTitle));

                // Builds the adapter and binds it to the list; the row click listeners below read
                // myOefeningen by position, so they match whatever list populateListView last
                // bound.
                populateListView();
                registerClickCallback();

                // Registered for the whole life of the activity and removed in onDestroy, so a
                // purchase result that arrives while the activity is paused still rebuilds the
                // list.
                LocalBroadcastManager.getInstance(this).registerReceiver(
                        mPurchasesFinishedReceiver,
                        new IntentFilter("purchasesFinished")
                );

                // Request audio-focus
                mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                // Focus is requested once for the whole activity life and given back in onDestroy;
                // later focus losses arrive through onAudioFocusChange.
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                // Started here and used only by showBuyDialog, which passes it the monthly or
                // annual package the user picks.
                mPurchasesHelper = new PurchasesHelper(this);

                // Get offerings
                Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
                        @Override
                        public void onReceived(Offerings offerings) {
                                // Offerings arrive asynchronously; until a current offering is
                                // stored here, showBuyDialog returns without showing anything, and
                                // a response without a current offering leaves the field null.
                                if (offerings.getCurrent() != null) {
                                        offering = offerings.getCurrent();
                                }
                        }

                        @Override
                        public void onError(PurchasesError error) {
                                // On an error the failure is only logged, the offering stays null,
                                // and tapping a locked row then ends after the information dialog.
                                Log.d(TAG, "error: " + error.getCode().getDescription());
                        }
                });
        }

        @Override
        protected void onResume() {
                super.onResume();

                // The flag is set before showReviewPrompt runs, because the prompt checks it and
                // would otherwise never show on resume.
                activityIsVisible = true;

                // Show the prompt for reviews to the google play store.
                showReviewPrompt();
        }

        @Override
        protected void onPause() {
                super.onPause();

                // Cleared so that a completion callback arriving in the background does not launch
                // the review flow.
                activityIsVisible = false;
        }

        /**
         * Handles the "purchasesFinished" local broadcast. On success it replaces the whole list
         * and adapter; on failure it only shows a dialog with the reported error.
         */
        private BroadcastReceiver mPurchasesFinishedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                        // The extra defaults to false, so a broadcast that lacks it is treated as
                        // a failure and shows the error dialog.
                        boolean success = intent.getBooleanExtra("purchasesSuccesful", false);
                        if (success) {
                                // Update lijst oefeningen-cellen; the new adapter starts without a
                                // player, so the old one's ends here.
                                adapter.releasePlayer();
                                // Reloads the category from storage so that every row reads its
                                // availability again, then rebuilds the adapter, because the new
                                // list is a different object from the one the old adapter holds.
                                myOefeningen = prepareOefeningenData(oefeningenData.localOefeningenWithCategoryTitle(categoryTitle));
                                populateListView();

                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle("Abonnement afgesloten");
                                builder.setMessage("Veel plezier met de oefeningen!");
                                builder.setNegativeButton(R.string.understood, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                        }
                                });
                                builder.show();
                        } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle("Abonnement afsluiten mislukt.");
                                // The message is taken as-is from the "error" extra of the
                                // broadcast.
                                builder.setMessage(intent.getStringExtra("error"));
                                builder.setNegativeButton(R.string.understood, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                        }
                                });
                                builder.show();
                        }
                }
        };

        /**
         * Wraps the stored exercises for display. For example, three stored exercises in the NL
         * build give five rows: the purchase row at 0, the exercises at 1 to 3 and the yoga row at
         * 4. Other languages give four rows.
         */
        private List<Oefening> prepareOefeningenData(List<Oefening> oefeningen) {
                // Voeg bovenaan de Koop Alles-cel toe. En bij de NL app
                //  moet onderaan een Yoga oefening worden toegevoegd
                //  die de gebruiker kan downloaden.
                if (oefeningen.size() == 0) {
                        // An empty category stays empty, without the purchase or yoga rows, so
                        // refreshListView hides the list instead of showing a lone purchase row.
                        return oefeningen;
                }

                List<Oefening> updatedOefeningenData = new ArrayList<>();

                // Voeg Koop Alles toe
                Oefening koopAlles = new Oefening(mContext);
                // This row is recognised elsewhere only by its IAP id: getView gives it its own
                // layout and the long-press handler ignores it. The title and duration set here
                // exist only to fill the object.
                koopAlles.setTitle("Koop Alles");
                koopAlles.setDuration("9:99");
                koopAlles.setIabID("com.example.meditatie_en_ontspanning.koop_alles");
                updatedOefeningenData.add(koopAlles);

                updatedOefeningenData.addAll(oefeningen);

                // als we werken met de NL taal, voeg dan een Yoga-oefening toe:
                if (mLanguage.equals("NL")) {
                        // voeg Yoga-oefening naar dit object toe
                        Oefening yogaOefening = new Oefening(mContext);
                        yogaOefening.setTitle("Ook hele yogalessen volgen?");
                        yogaOefening.setPosture("Download Yoga met je ogen dicht");
                        yogaOefening.setDuration("Tap om te downloaden");
                        // The click and long-press handlers compare against this exact id string,
                        // so it must stay identical in all three places.
                        yogaOefening.setIabID("com.example.Meditatie_en_Ontspanning.Yoga_met_je_ogen_dicht");
                        updatedOefeningenData.add(yogaOefening);
                }

                return updatedOefeningenData;
        }

        /**
         * Sets a single alarm that fires a broadcast with a fixed action four days after the call;
         * each audio start calls it again, so the reminder moves forward with every play.
         */
        public void scheduleLocalNotification() {
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

                Intent notificationIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
                notificationIntent.addCategory("android.intent.category.DEFAULT");

                // PendingIntent.getBroadcast with the same request code and an equal intent
                // returns the same PendingIntent, and AlarmManager.set cancels any earlier alarm
                // for it, so repeated calls replace the alarm instead of adding another one.
                PendingIntent broadcast = PendingIntent.getBroadcast(this, 100, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                Calendar cal = Calendar.getInstance();
                // With the constant 4 this adds 4 * 24 * 60 * 60 = 345600 seconds, which is four
                // days from now.
                cal.add(Calendar.SECOND, DAYSBEFORELOCALNOTIFICATION * 24 * 60 * 60);

                // RTC_WAKEUP uses wall-clock time and wakes the device; on newer Android releases
                // the system may deliver a set() alarm later than the requested time.
                alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), broadcast);
        }

        @Override
        public void onStart() {
                super.onStart();
        }

        @Override
        public void onStop() {
                super.onStop();
        }

        /**
         * The inflated menu contains the back_button item that onOptionsItemSelected handles.
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                // Inflate the menu; this adds items to the action bar if it is present.
                getMenuInflater().inflate(R.menu.oefeningen, menu);

                return super.onCreateOptionsMenu(menu);
        }

        /**
         * Acts only while audio is actually playing; a paused player is left in place for
         * releasePlayer in onDestroy.
         */
        private void stopPlaying() {
                // stop and release the player if an exercise is playing
                if (adapter.mp.isPlaying()) {
                        adapter.mp.stop();
                        adapter.mp.release();
                        // Setting the field to null makes releasePlayer in onDestroy skip the
                        // player instead of releasing it a second time.
                        adapter.mp = null;
                }
        }

        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
                // Playback is stopped before finish, and onDestroy then unregisters the receiver
                // and gives back audio focus.
                if (item.getItemId() == R.id.back_button) {
                        stopPlaying();
                        finish();
                        return true;
                }
                return super.onOptionsItemSelected(item);
        }

        /**
         * Every call creates a new adapter bound to the current myOefeningen; its constructor also
         * installs a new touch listener on the list, replacing the previous one. Any earlier
         * adapter's player must be released by the caller.
         */
        private void populateListView() {
                // Create list of items
                this.adapter = new OefeningenAdapter();

                // Build adapter
                ListView listView = findViewById(R.id.oefeningenListView);
                // Attaching the adapter is enough to show the rows; the refresh afterwards mainly
                // decides whether the list is visible.
                listView.setAdapter(this.adapter);
                refreshListView();
        }

        /**
         * Shows the list when it has rows and hides it otherwise; it is also called from the stop
         * and completion paths to redraw the rows.
         */
        private void refreshListView() {
                ListView listView = findViewById(R.id.oefeningenListView);
                // If no oefeningen exist, hide the listview
                if (myOefeningen.size() > 0) {
                        // runOnUiThread runs the runnable at once when called on the main thread,
                        // which is the case for the click and media callbacks in this file.
                        runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                        adapter.notifyDataSetChanged();
                                }
                        });

                        listView.setVisibility(View.VISIBLE);
                } else {
                        // INVISIBLE keeps the list's space in the layout, so the screen keeps its
                        // size when a category has no exercises.
                        listView.setVisibility(View.INVISIBLE);
                }
        }

        /**
         * Installs the two list listeners: a long press toggles the favourite status, and a short
         * tap handles the yoga row and locked rows. Playback of unlocked rows is driven by the
         * buttons inside each row, not by these listeners.
         */
        private void registerClickCallback() {
                ListView list = findViewById(R.id.oefeningenListView);

                // Returning true from every branch consumes the long press, so a normal item click
                // does not follow it.
                list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> arg0, View viewClicked, int position, long id) {
                                // Get Oefening that was tapped
                                Oefening oefening = myOefeningen.get(position);

                                // Don't do anything if it's the Yoga cell
                                if (oefening.getIabID().equals("com.example.Meditatie_en_Ontspanning.Yoga_met_je_ogen_dicht")) {
                                        return true;
                                }

                                // Don't do anything if it's the sale cell
                                if (oefening.getIabID().equals("com.example.meditatie_en_ontspanning.koop_alles")) {
                                        return true;
                                }

                                // Favourites are keyed by file name, so an exercise with file name
                                // "adem.mp3" is stored under "fav_adem.mp3" in the
                                // "oefeningen-favorites" preferences.
                                final String fav_str = "fav_" + oefening.getFilename();

                                // Which dialog appears depends on the isFavorite value of the row
                                // object loaded when the list was built; the preference write in
                                // the dialogs does not change that object.
                                if (oefening.isFavorite()) {
                                        // already a favorite, ask user to remove
                                        AlertDialog.Builder builder = new AlertDialog.Builder(OefeningenActivity.this);
                                        builder.setTitle(R.string.remove_from_favorites);
                                        Resources res = getResources();
                                        String text = res.getString(R.string.remove_x_from_favorites, oefening.getTitle());
                                        builder.setMessage(text);
                                        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                        // remove item from the favorites preferences
                                                        SharedPreferences sharedPref = mActivity.getSharedPreferences(
                                                                "oefeningen-favorites",
                                                                Context.MODE_PRIVATE
                                                        );
                                                        SharedPreferences.Editor editor = sharedPref.edit();
                                                        // Removing a favourite writes false rather than
                                                        // deleting the key, so the key stays in the
                                                        // preferences with a false value.
                                                        editor.putBoolean(fav_str, false);
                                                        // commit writes to disk before it returns and
                                                        // reports success as a boolean, which is not read
                                                        // here.
                                                        editor.commit();
                                                }
                                        });
                                        builder.setNeutralButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                        });
                                        builder.show();
                                } else {
                                        // ask user to add to favorites
                                        AlertDialog.Builder builder = new AlertDialog.Builder(OefeningenActivity.this);
                                        builder.setTitle(R.string.add_to_favorites);
                                        Resources res = getResources();
                                        String text = res.getString(R.string.add_x_to_favorites, oefening.getTitle());
                                        builder.setMessage(text);
                                        builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                        // save the exercise as 'isFavorite', allow user to retrieve easily later
                                                        // add item to the favorites preferences
                                                        SharedPreferences sharedPref = mActivity.getSharedPreferences(
                                                                "oefeningen-favorites",
                                                                Context.MODE_PRIVATE
                                                        );
                                                        SharedPreferences.Editor editor = sharedPref.edit();
                                                        editor.putBoolean(fav_str, true);
                                                        editor.commit();
                                                }
                                        });
                                        builder.setNeutralButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                        });
                                        builder.show();
                                }

                                // The long press is consumed whether or not the user answers the
                                // dialog.
                                return true;
                        }
                });

                // Short taps only cover the yoga row and locked rows; tapping an unlocked exercise
                // row does nothing here, because its play button handles playback.
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View viewClicked, int position, long id) {
                                // Get Oefening that was tapped
                                Oefening oefening = myOefeningen.get(position);
                                // The yoga row is tested first, so its availability flag never
                                // leads it into the subscription dialog.
                                if (oefening.getIabID().equals("com.example.Meditatie_en_Ontspanning.Yoga_met_je_ogen_dicht")) {
                                        // open the yoga app in the Play Store
                                        try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.ymjod")));
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                                // The market scheme needs a store app to handle it;
                                                // without one an ActivityNotFoundException is
                                                // thrown, and the same listing is then opened as a
                                                // web page.
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.ymjod")));
                                        }
                                        return;
                                }
                                // Locked rows first get an information dialog; the purchase
                                // choices open only after the user confirms it.
                                if (!oefening.getAvailable()) {
                                        // Records the IAP id of the locked row that was tapped,
                                        // before the dialog is shown.
                                        ITEM_SKU = oefening.getIabID();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(OefeningenActivity.this);
                                        builder.setTitle(R.string.use_pro);
                                        builder.setMessage(R.string.subscription_info);
                                        builder.setPositiveButton(R.string.understood, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                        showBuyDialog();
                                                }
                                        });
                                        builder.show();
                                }
                        }
                });
        }

        /**
         * Shows three choices whose order fixes the meaning of the index in the click handler: 0
         * buys the monthly package, 1 the annual package and 2 opens an information page. Nothing
         * is shown while offerings have not arrived.
         */
        private void showBuyDialog() {
                // Stop if no offering is available
                if (offering == null) {
                        return;
                }

                // The offering must contain both a monthly and an annual package, because both
                // builders call Objects.requireNonNull on them and throw NullPointerException
                // otherwise.
                Spanned monthlyString = createMonthlySubscriptionInfo();
                Spanned yearlyString = createYearlySubscriptionInfo();
                Spanned infoString = HtmlCompat.fromHtml("Meer informatie...", HtmlCompat.FROM_HTML_MODE_LEGACY);


                // Show subscription options
                final Spanned[] options = { monthlyString , yearlyString, infoString };
                // The purchase itself and its result are handled by PurchasesHelper; the success
                // or failure dialog comes later through the "purchasesFinished" receiver.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.exercise_optionlist_choose);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                                // The index matches the position in the options array: the monthly
                                // text is first, the yearly text second and the information entry
                                // third.
                                if (which == 0) {
                                        // Purchase monthly subscription
                                        mPurchasesHelper.purchasePackage(offering.getMonthly());
                                } else if(which == 1) {
                                        // Purchase yearly subscription
                                        mPurchasesHelper.purchasePackage(offering.getAnnual());
                                } else if(which == 2) {
                                        //link naar website met informatie
                                        try {
                                                // When no app can open the page, the exception is
                                                // swallowed and the dialog simply closes without any
                                                // action.
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://abonnementen.example/informatie-abonnementen-android/")));
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                        }
                                }
                        }
                });
                builder.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                });
                builder.show();
        }

        /**
         * Builds the HTML for the monthly choice; for a product priced "4,99" without a trial it
         * produces "<b>Maandelijks:</b><br/>4,99 per maand<br/>", and with a trial it puts the
         * free-month line before the price.
         */
        private Spanned createMonthlySubscriptionInfo() {
                StringBuilder monthlyStringBuilder = new StringBuilder("<b>Maandelijks:</b><br/>");

                StoreProduct monthlyProduct = Objects.requireNonNull(offering.getMonthly()).getProduct();
                // getFreeTrial returns null when the product has no free-trial option, which
                // selects the price-only text; requireNonNull throws when the product has no
                // subscription options at all.
                SubscriptionOption monthlyFreeTrial = Objects.requireNonNull(monthlyProduct.getSubscriptionOptions()).getFreeTrial();

                if (monthlyFreeTrial == null) { // There is no free trial, just show price
                        monthlyStringBuilder.append(monthlyProduct.getPrice().getFormatted()).append(" per maand<br/>");
                } else { // There is a free trial, show it to the customer
                        monthlyStringBuilder.append("Eerste maand gratis<br/>Daarna ").append(monthlyProduct.getPrice().getFormatted()).append(" per maand<br/>");
                }

                // Legacy mode turns the bold tag and the line breaks into spans, so the dialog
                // shows each choice on separate lines.
                return HtmlCompat.fromHtml(monthlyStringBuilder.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY);
        }

        private Spanned createYearlySubscriptionInfo() {
                StringBuilder yearlyStringBuilder = new StringBuilder("<b>Jaarlijks:</b><br/>");

                StoreProduct yearlyProduct = Objects.requireNonNull(offering.getAnnual()).getProduct();
                SubscriptionOption yearlyFreeTrial = Objects.requireNonNull(yearlyProduct.getSubscriptionOptions()).getFreeTrial();

                if (yearlyFreeTrial == null) { // There is no free trial, just show price
                        yearlyStringBuilder.append(yearlyProduct.getPrice().getFormatted()).append(" per jaar<br/>");
                } else { // There is a free trial, show it to the customer
                        yearlyStringBuilder.append("Eerste maand gratis<br/>Daarna ").append(yearlyProduct.getPrice().getFormatted()).append(" per jaar<br/>");
                }

                return HtmlCompat.fromHtml(yearlyStringBuilder.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY);
        }

        /**
         * Called from the completion listeners when an exercise ends; the stored play counter
         * rises by one, and the review check runs right away.
         */
        public void exerciseFinishedPlaying() {
                Log.d(OefeningenActivity.TAG, "Finished");

                SharedPreferences data = mContext.getSharedPreferences("jsonOefeningen", Context.MODE_PRIVATE);

                // The counter lives in the "jsonOefeningen" preferences and starts at 0 when
                // missing; for example, the third finished play raises it from 2 to 3 and meets
                // the review threshold.
                long counter = data.getLong("oefeningenPlayed", 0);
                counter++;
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so showReviewPrompt reads the new count.
                data.edit().putLong("oefeningenPlayed", counter).apply();

                Log.d(OefeningenActivity.TAG, counter + "");
                showReviewPrompt();
        }

        /**
         * Runs on every resume and after every finished play. It requests the review flow only
         * when the activity is visible, at least three plays are counted, and the stored version
         * differs from the installed versionName. For example, with a count of 3 and nothing
         * stored yet, the flow is requested and the current version is saved, so later calls do
         * nothing until versionName changes.
         */
        public void showReviewPrompt() {
                SharedPreferences data = mContext.getSharedPreferences("jsonOefeningen", Context.MODE_PRIVATE);

                // Get how many times the user played an exercise and which version was last prompted
                long counter = data.getLong("oefeningenPlayed", 0);
                String lastVersionPrompted = data.getString("lastVersionPromptedForReview", "");
                String currentVersion;
                try {
                        // Looking up this app's own package; if the lookup fails, the method
                        // returns without prompting.
                        PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                        currentVersion = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                        return;
                }

                Log.d(OefeningenActivity.TAG, currentVersion);

                // A missing stored version reads as the empty string, so the first qualifying call
                // in any version passes this test.
                if (activityIsVisible // Check if the activity is visible
                    && counter >= 3 // Check if the user played an exercise at least 3 times
                    && !currentVersion.equals(lastVersionPrompted)) { // Check if we should prompt in the current version

                        Log.d(OefeningenActivity.TAG, "SHOW PROMPT");

                        // Show a prompt asking the user for a review

                        ReviewManager manager = ReviewManagerFactory.create(mContext);
                        // The request runs asynchronously; the version is stored right after it is
                        // started, so a failed request still counts as prompted for this version.
                        Task<ReviewInfo> request = manager.requestReviewFlow();
                        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                                @Override
                                public void onComplete(Task<ReviewInfo> task) {
                                        if (task.isSuccessful()) {
                                                Log.d(OefeningenActivity.TAG, "Succesful");

                                                // We can get the ReviewInfo object from the task result:
                                                ReviewInfo reviewInfo = task.getResult();
                                                // The review flow needs an activity, hence
                                                // mActivity; the store decides whether any dialog
                                                // actually appears.
                                                Task<Void> flow = manager.launchReviewFlow(mActivity, reviewInfo);
                                                flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(Task<Void> task) {
                                                            Log.d(OefeningenActivity.TAG, "Complete");
                                                            // The flow has finished. At this point we don't know whether the user has
                                                            // left a review or not.
                                                    }
                                                });
                                        } else {
                                                // There was some problem, log it.
                                                Log.d(OefeningenActivity.TAG, "Not successful");
                                        }
                                }
                        });

                        // Store that we prompted in this version
                        data.edit().putString("lastVersionPromptedForReview", currentVersion).apply();
                }
        }

        /**
         * The receiver is removed first so that no purchase broadcast can rebuild the list while
         * the activity is being torn down.
         */
        @Override
        public void onDestroy() {
                // Pairs with the registration in onCreate; the same receiver object must be passed
                // for the unregistration to match.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(
                        mPurchasesFinishedReceiver);

                // Release audio-focus
                mAudioManager.abandonAudioFocus(this);

                // Leaving by the system back key does not pass stopPlaying, so the updater and the
                // player, playing or paused, end here.
                adapter.releasePlayer();

                super.onDestroy();
        }

        /**
         * Pausing goes through togglePlayingCell, which clicks the playing row's play button, so
         * the normal same-row pause path resets the icon and stops the updater.
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
                // Every audio-focus loss constant is negative, so this catches permanent and
                // transient loss alike and pauses the playing cell; a paused cell stays paused, and a
                // gain (positive) is ignored and does not resume playback.
                if (focusChange <= 0) {
                        //focus loss
                        this.adapter.togglePlayingCell();
                }
        }

        /**
         * Row adapter that also owns playback: a single MediaPlayer shared by all rows, the index
         * of the active row, a main-thread handler driving the one-second updater, and the flags
         * that block scrolling while a row is active. Each row's button listeners are closures
         * over that row's views and read and change these shared fields.
         */
        private class OefeningenAdapter extends ArrayAdapter<Oefening> {

            /**
             * Index of the active row, meaning playing or paused; -999 means no row is active, and
             * every stop, completion and failure path sets it back to -999.
             */
            private int playingCellPosition = -999;
                /**
                 * Millisecond sizes used by getFormattedCurrent to split a player position into
                 * minutes and seconds.
                 */
                final int HOUR=3600000;
                final int MINUTE=60000;
                final int SECOND=1000;
                /**
                 * Starts as a fresh, unprepared player, so isPlaying() is false before the first
                 * play; the first start releases and replaces it.
                 */
                private MediaPlayer mp = new MediaPlayer();
                /**
                 * Created when the adapter is built on the main thread, so it posts to the main
                 * looper and the updater runs there.
                 */
                private Handler handler = new Handler();
                /**
                 * Gates the updater loop: a pending run that sees false neither updates the row
                 * nor posts itself again.
                 */
                private boolean shouldUpdate = false;
                /**
                 * False while a row is active; the touch listener then consumes list touches so
                 * the active row stays on screen for findViewAtPosition.
                 */
                private boolean shouldScroll = true;
                /**
                 * Per adapter instance, so the "can't scroll" toast appears at most once until the
                 * list is rebuilt.
                 */
                private boolean scrollNotificationHasBeenShown = false;
                /**
                 * The adapter's own handle on the list, used by togglePlayingCell, which has no
                 * parent view passed in.
                 */
                public ListView listView;

                /**
                 * Passes myOefeningen as the backing list and installs the touch listener that
                 * blocks scrolling.
                 */
                public OefeningenAdapter() {
                        super(mContext, R.layout.cell, myOefeningen);

                        // set onTouchListener to disallow scrolling when any of the exercises is playing
                        listView = findViewById(R.id.oefeningenListView);
                        // Replaces any touch listener set by an earlier adapter on the same list.
                        listView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent motionEvent) {
                                        final int action = motionEvent.getAction();
                                        switch (action) {
                                                case MotionEvent.ACTION_MOVE:
                                                        // Only a move gesture shows the toast, but the
                                                        // return value below consumes every touch event
                                                        // while scrolling is blocked.
                                                        if(!scrollNotificationHasBeenShown && shouldScroll == false) {
                                                                //toost melden: "While playing, you can't scroll"
                                                                Toast.makeText(mContext, R.string.text_cant_scroll_toast, Toast.LENGTH_LONG).show();
                                                                scrollNotificationHasBeenShown = true;
                                                        }
                                                }
                                                // if shouldScroll is false, return true so the listView
                                                // won't move. Otherwise, return false and let it move.
                                                return shouldScroll == false;
                                        }
                                });
                }

                /**
                 * Reads the field rather than the list the ArrayAdapter was given, so the count
                 * always follows the latest myOefeningen.
                 */
                @Override
                public int getCount() {
                        return myOefeningen.size();
                }

                // Method that sets the cell layout to a playing layout or a default layout
                private void setPlayingLayout(boolean isPlayingCell, View view) {
                        TextView titelTxtView = (TextView) view.findViewById(R.id.cell_titel);
                        TextView duurTxtView = (TextView) view.findViewById(R.id.cell_duur);
                        TextView houdingTxtView = (TextView) view.findViewById(R.id.cell_houding);
                        SeekBar seekBar = (SeekBar) view.findViewById(R.id.cell_seekbar);

                        // Only colours and seek bar visibility change here; the play and stop
                        // buttons are set by the callers.
                        if (isPlayingCell) {
                                titelTxtView.setTextColor(OefeningenActivity.this.getResources().getColor(R.color.main_color));
                                duurTxtView.setTextColor(OefeningenActivity.this.getResources().getColor(R.color.main_color));
                                houdingTxtView.setTextColor(OefeningenActivity.this.getResources().getColor(R.color.main_color));
                                seekBar.setVisibility(View.VISIBLE);
                        } else {
                                // Set cell text to default colors (black)
                                titelTxtView.setTextColor(Color.BLACK);
                                duurTxtView.setTextColor(Color.BLACK);
                                houdingTxtView.setTextColor(Color.BLACK);
                                seekBar.setVisibility(View.INVISIBLE);
                        }
                }

                /**
                 * convertView is never reused: every call inflates a new row with new listeners,
                 * whose closures capture this position, these views and this row's updater
                 * runnable. After notifyDataSetChanged, the rows on screen are therefore new
                 * objects.
                 */
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                        Oefening currentOefening = myOefeningen.get(position);

                        View listItemView;

                        // The purchase row and the exercise rows use different layouts, chosen by
                        // comparing the IAP id.
                        LayoutInflater inflater = (LayoutInflater) OefeningenActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        // if it's the Sale cell
                        if (currentOefening.getIabID().equals("com.example.meditatie_en_ontspanning.koop_alles")) {

                                // Inflated without a parent; the list sizes the row when it is
                                // added.
                                listItemView = inflater.inflate(R.layout.koop_alles_cell, null);

                                //Change the font
                                Typeface fontTitle = Typeface.createFromAsset(OefeningenActivity.this.getAssets(), "HelveticaNeueBold.ttf");
                                TextView titelTxtView = (TextView) listItemView.findViewById(R.id.koop_alles_cell_titelView);
                                titelTxtView.setTypeface(fontTitle);

                        }

                        // if it's an Oefening
                        else {

                                listItemView = inflater.inflate(R.layout.cell, null);

                                listItemView.setTag(position);

                                TextView titelTxtView = (TextView) listItemView.findViewById(R.id.cell_titel);
                                TextView duurTxtView = (TextView) listItemView.findViewById(R.id.cell_duur);
                                TextView houdingTxtView = (TextView) listItemView.findViewById(R.id.cell_houding);

                                // Set appropriate font to the textViews
                                Typeface fontTitle = Typeface.createFromAsset(OefeningenActivity.this.getAssets(), "HelveticaNeueBold.ttf");
                                titelTxtView.setTypeface(fontTitle);
                                duurTxtView.setTypeface(fontTitle);

                                Typeface fontSubTitle = Typeface.createFromAsset(OefeningenActivity.this.getAssets(), "HelveticaNeueItalic.ttf");
                                houdingTxtView.setTypeface(fontSubTitle);

                                // Set text to the labels
                                titelTxtView.setText(currentOefening.getTitle());
                                duurTxtView.setText(currentOefening.getDuration());
                                houdingTxtView.setText(currentOefening.getPosture());

                                // show the video icon if it exists
                                ImageView videoIconImg = listItemView.findViewById(R.id.cell_videoIcon);
                                // The same non-empty YouTube id test decides, in the play handler,
                                // whether to offer a choice between audio and video.
                                if ((currentOefening.getYoutubeID() != null) && (!currentOefening.getYoutubeID().isEmpty())) {
                                        videoIconImg.setVisibility(View.VISIBLE);
                                } else {
                                        videoIconImg.setVisibility(View.INVISIBLE);
                                }

                                // Setup la seekbar
                                SeekBar seekBar = (SeekBar) listItemView.findViewById(R.id.cell_seekbar);
                                // Only the playing row shows its seek bar, and dragging it seeks
                                // the shared player.
                                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                        @Override
                                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                // Only user drags seek; the updater's setProgress
                                                // calls report fromUser as false, so they do not
                                                // move playback.
                                                if (mp != null && fromUser) {
                                                        mp.seekTo(progress);
                                                }
                                        }

                                        @Override
                                        public void onStartTrackingTouch(SeekBar seekBar) {

                                        }

                                        @Override
                                        public void onStopTrackingTouch(SeekBar seekBar) {

                                        }
                                });

                                // Create the updateDuurView runnable to update it while playing and on the main thread.
                                final Runnable updateDuurView = new Runnable() {
                                        @Override
                                        public void run() {
                                                // removeCallbacks removes only this row's runnable
                                                // instance, while the updater of another row may
                                                // still be pending; that is why every path also
                                                // clears shouldUpdate, so any stale instance stops
                                                // at this check.
                                                if (!shouldUpdate) return;
                                                // The update reads playingCellPosition when it runs,
                                                // not this row's position, and looks the row up on
                                                // screen; at 83 seconds into the track the label
                                                // reads "01:23 - " followed by the full duration.
                                                runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                                // Get the oefening object that's playing
                                                                Oefening playingOefening = myOefeningen.get(playingCellPosition);
                                                                // Get the view for the corresponding cell.
                                                                View view = OefeningenAdapter.this.findViewAtPosition(playingCellPosition, (ListView)parent);
                                                                // Get the duur label from the playingCell, and the playingOefening
                                                                TextView duurLabel = (TextView)view.findViewById(R.id.cell_duur);
                                                                // check if mp != null
                                                                if (mp != null) {
                                                                        // Set the duurlabel to the playingDuur
                                                                        duurLabel.setText(getFormattedCurrent(mp.getCurrentPosition()) + " - " + playingOefening.getDuration());
                                                                        // Set the seekbar progress
                                                                        SeekBar seekBar = (SeekBar)view.findViewById(R.id.cell_seekbar);
                                                                        // Progress is in milliseconds, matching setMax,
                                                                        // which the play path sets to mp.getDuration().
                                                                        seekBar.setProgress(mp.getCurrentPosition());
                                                                }
                                                        }
                                                });

                                                // run again in a second, as long as shouldUpdate is true
                                                handler.postDelayed(this, SECOND);
                                        }
                                };

                                // get a reference to the buttons
                                ImageButton playButton = (ImageButton) listItemView.findViewById(R.id.cell_playButton);
                                // Declared final because the play listener and the completion
                                // callbacks hide this row's stop button.
                                final ImageButton stopButton = (ImageButton) listItemView.findViewById(R.id.cell_stopButton);

                                // Set what happens when the pause/stop image is tapped.
                                stopButton.setOnClickListener(new View.OnClickListener() {
                                        // Pauses rather than stops, but sets playingCellPosition
                                        // back to -999, so the next play of any row takes the
                                        // first branch of playAudioExercise, releases this player
                                        // and starts a new one from the beginning.
                                        @Override
                                        public void onClick(View view) {
                                                // when stop button is tapped, pause the exercise and reset the cell
                                                mp.pause();
                                                // stop updating the duur label
                                                handler.removeCallbacks(updateDuurView);
                                                shouldUpdate = false;
                                                // allow scrolling again
                                                shouldScroll = true;
                                                // hide the stop button and reset the play button appearance
                                                view.setVisibility(View.INVISIBLE);
                                                playButton.setBackgroundResource(R.drawable.play_oefening);
                                                // change duur to default duur
                                                duurTxtView.setText(currentOefening.getDuration());
                                                // change text color to default color (black)
                                                setPlayingLayout(false,listItemView);
                                                // we are not playing. set the playingCellPosition to -999
                                                playingCellPosition = -999;
                                                // refresh the listview
                                                OefeningenActivity.this.refreshListView();
                                        }
                                });

                                // set the button callback for when it is tapped
                                playButton.setOnClickListener(new View.OnClickListener() {
                                        // Builds the playback steps as an AudioPlayer, then either
                                        // runs them at once or behind an audio-or-video dialog
                                        // when the exercise has a video.
                                        @Override
                                        public void onClick(final View view) {

                                                Log.d(TAG, "Currentoefening.URL: " + currentOefening.getUrl());

                                                // The view passed in is this row's play button,
                                                // whose icon the steps switch between play and
                                                // pause.
                                                AudioPlayer audioPlayer = new AudioPlayer() {
                                                        @Override
                                                        public void playAudioExercise(View view) {
                                                                // First branch: no row is active. A paused row still
                                                                // counts as active, so pausing and resuming the same
                                                                // row goes through the else branch.
                                                                if (!mp.isPlaying() && playingCellPosition == -999) {
                                                                        // if we aren't already playing, set up the MediaPlayer
                                                                        // and setup the view

                                                                        // if we aren't playing the exercise, setup the MediaPlayer.
                                                                        if (playingCellPosition != position) {
                                                                                // Here playingCellPosition is -999 and position is
                                                                                // zero or more, so the test above is always true and
                                                                                // a new player is always built.
                                                                                try {
                                                                                        // release the old mp (stopped, finished or never
                                                                                        // used) and set up a new mp
                                                                                        mp.release();
                                                                                        mp = new MediaPlayer();
                                                                                        // A partial wake lock keeps the CPU running while
                                                                                        // the screen is off, so the stream continues during
                                                                                        // playback.
                                                                                        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                                                                                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                                                                @Override
                                                                                                public void onCompletion(MediaPlayer mediaPlayer) {
                                                                                                        // user is done playing
                                                                                                        // remove the event handler
                                                                                                        handler.removeCallbacks(updateDuurView);
                                                                                                        // Completion resets this row the same way the stop
                                                                                                        // button does; the exercise is then counted as
                                                                                                        // played.
                                                                                                        shouldUpdate = false;
                                                                                                        // allow scrolling again
                                                                                                        shouldScroll = true;
                                                                                                        // change play button to default appearance
                                                                                                        view.setBackgroundResource(R.drawable.play_oefening);
                                                                                                        // change stop button appearence to invisible
                                                                                                        stopButton.setVisibility(View.INVISIBLE);
                                                                                                        // change duur to default duur
                                                                                                        duurTxtView.setText(currentOefening.getDuration());
                                                                                                        // change text color to default color (black)
                                                                                                        setPlayingLayout(false, listItemView);
                                                                                                        // we are not playing. set the playingCellPosition to -999
                                                                                                        playingCellPosition = -999;
                                                                                                        // refresh the listview
                                                                                                        OefeningenActivity.this.refreshListView();

                                                                                                        // Every normal end of playback feeds the play
                                                                                                        // counter and the review check.
                                                                                                        OefeningenActivity.this.exerciseFinishedPlaying();
                                                                                                }
                                                                                        });
                                                                                        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                                                                                @Override
                                                                                                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                                                                                                        Toast.makeText(mContext, R.string.text_play_failed_you_connected, Toast.LENGTH_LONG).show();
                                                                                                        // Returning false makes MediaPlayer call the
                                                                                                        // completion listener after an error, so the row is
                                                                                                        // reset and the play is counted as well.
                                                                                                        return false;
                                                                                                }
                                                                                        });
                                                                                        Log.d(TAG, "Afspelen: " + currentOefening.getUrl());
                                                                                        // The exercise URL is streamed directly; prepare
                                                                                        // below is synchronous and blocks the main thread
                                                                                        // until enough data is buffered.
                                                                                        mp.setDataSource(currentOefening.getUrl());
                                                                                        try {
                                                                                                // The inner catches only log and rethrow, so every
                                                                                                // failure ends in the outer catch.
                                                                                                mp.prepare();
                                                                                        } catch (IOException e) {
                                                                                                e.printStackTrace();
                                                                                                // Rethrown unchanged, so the outer handler logs the
                                                                                                // analytics event and shows the toast.
                                                                                                throw e;
                                                                                        } catch (IllegalStateException e) {
                                                                                                e.printStackTrace();
                                                                                                throw e;
                                                                                        }
                                                                                } catch (Exception e) {
                                                                                        // On failure the method returns before start, so
                                                                                        // playingCellPosition stays -999 and the unprepared
                                                                                        // player is released on the next attempt.
                                                                                        Log.d(TAG, "2 - Exception: " + e.toString());
                                                                                        e.printStackTrace();

                                                                                        // Firebase log: Afspelen mislukt
                                                                                        Bundle bundle = new Bundle();
                                                                                        // Apostrophes in titles are logged as "&apos;" so
                                                                                        // the analytics parameter keeps a plain value.
                                                                                        bundle.putString("oefening", currentOefening.getTitle().replace("'", "&apos;"));
                                                                                        // Records the failing exercise by title under the
                                                                                        // "Afspelen_mislukt" event.
                                                                                        mFirebaseAnalytics.logEvent("Afspelen_mislukt", bundle);

                                                                                        // Nothing was prepared, so the cell is not marked as playing
                                                                                        Toast.makeText(mContext, R.string.text_play_failed_you_connected, Toast.LENGTH_LONG).show();
                                                                                        // Returning here leaves the icons and the scroll
                                                                                        // flag as they were, because none of them has been
                                                                                        // changed yet on this path.
                                                                                        return;
                                                                                }
                                                                        }

                                                                        // Set the new playing view
                                                                        mp.start();

                                                                        // Firebase log: Afspelen
                                                                        Bundle bundle = new Bundle();
                                                                        // For example, the title "Adem's rust" is logged as
                                                                        // "Adem&apos;s rust".
                                                                        bundle.putString("oefening", currentOefening.getTitle().replace("'", "&apos;"));
                                                                        mFirebaseAnalytics.logEvent("Afspelen", bundle);


                                                                        // change button states in relevant list item
                                                                        view.setBackgroundResource(R.drawable.pause_oefening);
                                                                        stopButton.setVisibility(View.VISIBLE);
                                                                        // Duration is in milliseconds, which is the same
                                                                        // unit the updater and the seek listener use.
                                                                        seekBar.setMax(mp.getDuration());

                                                                        // save the position of the playing cell
                                                                        playingCellPosition = position;

                                                                        // we are playing. set shouldScroll to false
                                                                        shouldScroll = false;

                                                                        // setup the shouldUpdate var and handler
                                                                        shouldUpdate = true;
                                                                        // post runs the first update on the next main-loop
                                                                        // pass; after that the updater posts itself again
                                                                        // every second.
                                                                        handler.post(updateDuurView);

                                                                        // lastly setup the view itself
                                                                        setPlayingLayout(true, listItemView);

                                                                        // schedule a local notification for when the user doesn't return to the app
                                                                        scheduleLocalNotification();
                                                                } else {
                                                                        // if we were already playing...

                                                                        // if we are playing a different exercise, first set up the old playingCell again,
                                                                        // then we will setup the new playingCell.
                                                                        if (playingCellPosition != position) {
                                                                                // Stop updating the old playing cell
                                                                                handler.removeCallbacks(updateDuurView);
                                                                                // Switching rows: the old row's updater is ended
                                                                                // through the shared flag and its view is reset. The
                                                                                // lookup relies on the old row being on screen,
                                                                                // which the blocked scrolling keeps true.
                                                                                shouldUpdate = false;
                                                                                // Get the oefening object that's playing
                                                                                Oefening playingOefening = myOefeningen.get(playingCellPosition);
                                                                                // Get the view for the corresponding cell.
                                                                                View playingCellView = OefeningenAdapter.this.findViewAtPosition(playingCellPosition, (ListView)parent);
                                                                                // reset the play button appearance for the currently playing oefening
                                                                                playingCellView.findViewById(R.id.cell_playButton).setBackgroundResource(R.drawable.play_oefening);
                                                                                // hide the stop button for the currently playing oefening
                                                                                playingCellView.findViewById(R.id.cell_stopButton).setVisibility(View.INVISIBLE);
                                                                                // reset duurTxtView to whole duur
                                                                                ((TextView) playingCellView.findViewById(R.id.cell_duur)).setText(playingOefening.getDuration());
                                                                                // setup the layout to default layout
                                                                                setPlayingLayout(false, playingCellView);

                                                                                // The old track is stopped and its player released
                                                                                // before a new one is built for the tapped row.
                                                                                mp.stop();
                                                                                mp.release();
                                                                                try {
                                                                                        // set up a new mp
                                                                                        mp = new MediaPlayer();
                                                                                        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                                                                                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                                                                @Override
                                                                                                public void onCompletion(MediaPlayer mediaPlayer) {
                                                                                                        // user is done playing
                                                                                                        // remove the event handler

                                                                                                        handler.removeCallbacks(updateDuurView);
                                                                                                        shouldUpdate = false;
                                                                                                        // allow scrolling again
                                                                                                        shouldScroll = true;
                                                                                                        // change play button to default appearance
                                                                                                        view.setBackgroundResource(R.drawable.play_oefening);
                                                                                                        // change duur to default duur
                                                                                                        duurTxtView.setText(currentOefening.getDuration());
                                                                                                        // change text color to default color (black)
                                                                                                        setPlayingLayout(false, listItemView);
                                                                                                        // we are not playing. set the playingCellPosition to -999
                                                                                                        playingCellPosition = -999;
                                                                                                        // refresh the listview
                                                                                                        OefeningenActivity.this.refreshListView();

                                                                                                        OefeningenActivity.this.exerciseFinishedPlaying();
                                                                                                }
                                                                                        });
                                                                                        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                                                                                @Override
                                                                                                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                                                                                                        Toast.makeText(mContext, R.string.text_play_failed_you_connected, Toast.LENGTH_LONG).show();
                                                                                                        return false;
                                                                                                }
                                                                                        });
                                                                                        mp.setDataSource(currentOefening.getUrl());
                                                                                        // Synchronous preparation, as in the first branch; a
                                                                                        // failure lands in the catch below.
                                                                                        mp.prepare();
                                                                                } catch (Exception e) {
                                                                                        Log.d(TAG, "1 - Exception: " + e.toString());
                                                                                        e.printStackTrace();

                                                                                        // The old cell is reset already and the new one is not
                                                                                        // marked as playing, so no cell is active.
                                                                                        playingCellPosition = -999;
                                                                                        shouldScroll = true;
                                                                                        Toast.makeText(mContext, R.string.text_play_failed_you_connected, Toast.LENGTH_LONG).show();
                                                                                        return;
                                                                                }

                                                                                // Set the new playing view
                                                                                mp.start();

                                                                                // Firebase log: Afspelen
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putString("oefening", currentOefening.getTitle().replace("'", "&apos;"));
                                                                                mFirebaseAnalytics.logEvent("Afspelen", bundle);

                                                                                // change button states in relevant list item
                                                                                seekBar.setMax(mp.getDuration());
                                                                                view.setBackgroundResource(R.drawable.pause_oefening);
                                                                                stopButton.setVisibility(View.VISIBLE);
                                                                                setPlayingLayout(true, listItemView);

                                                                                // Recorded only after start succeeds, so a failed
                                                                                // switch leaves no row active.
                                                                                playingCellPosition = position;

                                                                                // setup the shouldUpdate var and handler
                                                                                shouldUpdate = true;
                                                                                // This row's own updater instance starts here; the
                                                                                // old row's instance ends at its next run because
                                                                                // shouldUpdate was cleared and then set again.
                                                                                handler.post(updateDuurView);
                                                                        } else {
                                                                                // playing is now in the same cell. tapping this button will pause or unpause playing :)
                                                                                if (mp.isPlaying()) {
                                                                                        // pause the player
                                                                                        mp.pause();

                                                                                        // remove the event handler
                                                                                        handler.removeCallbacks(updateDuurView);
                                                                                        // The row stays active after a pause:
                                                                                        // playingCellPosition is kept and shouldScroll
                                                                                        // remains false, so scrolling stays blocked until
                                                                                        // stop or completion.
                                                                                        shouldUpdate = false;

                                                                                        // change play button to default appearance
                                                                                        view.setBackgroundResource(R.drawable.play_oefening);
                                                                                } else {
                                                                                        // resume playing the player
                                                                                        mp.start();

                                                                                        // setup the button and other objects
                                                                                        view.setBackgroundResource(R.drawable.pause_oefening);
                                                                                        // Resuming restarts this row's updater with the same
                                                                                        // runnable that the pause removed.
                                                                                        shouldUpdate = true;
                                                                                        handler.post(updateDuurView);
                                                                                }
                                                                        }

                                                                        // we are playing. set shouldScroll to false
                                                                        shouldScroll = false;
                                                                }
                                                        }
                                                };

                                                // IF THE AUDIOFILE HAS A YOUTUBEID, ASK THE USER IF HE'D LIKE TO WATCH THE VIDEO
                                                if ((currentOefening.getYoutubeID() != null) && (!currentOefening.getYoutubeID().isEmpty())) {
                                                        // Taken when any row is active, playing or paused.
                                                        if (mp.isPlaying() || playingCellPosition != -999) {
                                                                Log.d(TAG, "Andere oefening wordt al afgespeeld");

                                                                // A tap on the active row itself skips the dialog
                                                                // and simply pauses or resumes.
                                                                if (playingCellPosition != position) {
                                                                        // Give the user the choice
                                                                        final String[] options = {getString(R.string.watch_video), getString(R.string.listen_exercise)};
                                                                        AlertDialog.Builder builder = new AlertDialog.Builder(OefeningenActivity.this);
                                                                        builder.setTitle(R.string.audio_or_video_question);
                                                                        builder.setItems(options, new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                        // Choosing the video resets both the old row and
                                                                                        // this one and stops the player before opening the
                                                                                        // video URL built from the YouTube id.
                                                                                        if (which == 0) { // Video
                                                                                                // stop old exercise
                                                                                                Log.d(TAG, "SELECTED: Video");
                                                                                                handler.removeCallbacks(updateDuurView);
                                                                                                shouldUpdate = false;
                                                                                                // Get the oefening object that's playing
                                                                                                Oefening playingOefening = myOefeningen.get(playingCellPosition);
                                                                                                // Get the view for the corresponding cell.
                                                                                                View playingCellView = OefeningenAdapter.this.findViewAtPosition(playingCellPosition, (ListView)parent);
                                                                                                // reset the play button appearance for the currently playing oefening
                                                                                                playingCellView.findViewById(R.id.cell_playButton).setBackgroundResource(R.drawable.play_oefening);
                                                                                                // hide the stop button for the currently playing oefening
                                                                                                playingCellView.findViewById(R.id.cell_stopButton).setVisibility(View.INVISIBLE);
                                                                                                // reset duurTxtView to whole duur
                                                                                                ((TextView) playingCellView.findViewById(R.id.cell_duur)).setText(playingOefening.getDuration());
                                                                                                // setup the layout to default layout
                                                                                                setPlayingLayout(false, playingCellView);
                                                                                                // Stops without releasing; the player stays in the
                                                                                                // stopped state and is released and replaced the next
                                                                                                // time a new row is played.
                                                                                                mp.stop();
                                                                                                // stop updating the duur label
                                                                                                handler.removeCallbacks(updateDuurView);
                                                                                                shouldUpdate = false;
                                                                                                // allow scrolling again
                                                                                                shouldScroll = true;
                                                                                                // change play button to default appearance
                                                                                                view.setBackgroundResource(R.drawable.play_oefening);
                                                                                                // change stop button appearence to invisible
                                                                                                stopButton.setVisibility(View.INVISIBLE);
                                                                                                // change duur to default duur
                                                                                                duurTxtView.setText(currentOefening.getDuration());
                                                                                                // change text color to default color (black)
                                                                                                setPlayingLayout(false,listItemView);
                                                                                                // we are not playing. set the playingCellPosition to -999
                                                                                                playingCellPosition = -999;
                                                                                                // refresh the listview
                                                                                                OefeningenActivity.this.refreshListView();

                                                                                                // start video
                                                                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + currentOefening.getYoutubeID())));
                                                                                        } else if (which == 1) { // Audio
                                                                                                // Choosing audio runs the playback steps, which take
                                                                                                // the switching branch because a row is still
                                                                                                // active.
                                                                                                Log.d(TAG, "SELECTED: Audio");

                                                                                                // play new exercise
                                                                                                audioPlayer.playAudioExercise(view);
                                                                                        }
                                                                                }
                                                                        });
                                                                        builder.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int id) {
                                                                                }
                                                                        });
                                                                        // Dismissing the dialog leaves the active row
                                                                        // playing or paused as it was.
                                                                        builder.show();
                                                                } else {
                                                                        // just play exercise
                                                                        audioPlayer.playAudioExercise(view);
                                                                }

                                                                // we are playing. set shouldScroll to false
                                                                shouldScroll = false;

                                                        } else {
                                                                // Nothing is active, so the video choice opens the
                                                                // video without touching the player.
                                                                Log.d(TAG, "Niets aan het afspelen");
                                                                final String[] options = {getString(R.string.watch_video), getString(R.string.listen_exercise)};
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(OefeningenActivity.this);
                                                                builder.setTitle(R.string.audio_or_video_question);
                                                                builder.setItems(options, new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                                // The index follows the options array: the video
                                                                                // entry is first, the audio entry second.
                                                                                if (which == 0) {
                                                                                        Log.d(TAG, "Video");
                                                                                        // open video
                                                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + currentOefening.getYoutubeID())));
                                                                                } else if (which == 1) {
                                                                                        Log.d(TAG, "Audio");
                                                                                        audioPlayer.playAudioExercise(view);
                                                                                }
                                                                        }
                                                                });
                                                                builder.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                        }
                                                                });
                                                                builder.show();
                                                        }
                                                } else {
                                                        // Exercises without a video start playback directly,
                                                        // without a dialog.
                                                        audioPlayer.playAudioExercise(view);
                                                }
                                        }
                                });

                                // Locked rows have no play button, so their only tap target is the
                                // row itself, which leads to the subscription dialog.
                                if (currentOefening.getAvailable() == false) {
                                        playButton.setVisibility(View.INVISIBLE);
                                }
                        }

                        // Returns a fresh view every time, including for the purchase row.
                        return (listItemView);
        }

        /**
         * Maps a list position to the child view currently on screen, or returns null when that
         * position is scrolled out of view.
         */
        public View findViewAtPosition(int position, ListView listView)
        {
                // For example, with position 7, first visible position 5 and no headers, the
                // result is child index 2.
                int relativePosition = position
                - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());

                // Child indices run from 0 to getChildCount() - 1 and cover only the rows on
                // screen.
                if(relativePosition >= 0 && relativePosition < listView.getChildCount())
                {
                        return listView.getChildAt(relativePosition);
                }
                else
                {
                        Log.w(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
                        return null;
                }
        }

        // Ends the one-second updater and releases the player, playing or paused, when the adapter
        // is dropped.
        void releasePlayer() {
                // Passing null removes every pending post on this handler, including updater
                // instances from any row, which removeCallbacks with a single runnable cannot do.
                handler.removeCallbacksAndMessages(null);
                // mp is null when stopPlaying has already released the player.
                if (mp != null) {
                        mp.release();
                }
        }

        /**
         * Pauses only a row that is actually playing; a paused row or no active row returns at
         * once.
         */
        public void togglePlayingCell() {
                // We need the play button object for the playing cell and we need to pause it.
                if (playingCellPosition == -999 || !mp.isPlaying()) { // if no cell is playing
                        return;
                }

                // Clicking the row's play button goes through the same-row branch of the play
                // handler, so the pause icon, updater and flags change just as for a user tap.
                ImageButton button = (ImageButton) findViewAtPosition(playingCellPosition, listView).findViewById(R.id.cell_playButton);
                button.performClick();
        }

        /**
         * Drops whole hours, so 83,500 ms gives 1 minute and 23 seconds, "01:23", and 3,725,000 ms
         * (one hour, two minutes, five seconds) gives "02:05".
         */
        private String getFormattedCurrent(int currentDuration) {
                int minutes = currentDuration % HOUR / MINUTE;
                int seconds = currentDuration % MINUTE / SECOND;

                // The default locale chooses the digits, and %02d pads each field to two places.
                return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }

        /**
         * Lets the play handler define the playback steps once and call them from the direct path
         * and from either audio-or-video dialog.
         */
        interface AudioPlayer {
                void playAudioExercise(View view);
        }
}
