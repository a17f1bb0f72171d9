/*
 * Shows the exercise categories as a list of image buttons and opens OefeningenActivity for the
 * one tapped. onCreate starts purchase handling and, once per install, clears the stored exercise
 * JSON. It then asks OefeningenData to fetch data and builds the list from the categories already
 * stored locally, appending a favourites entry. When an "OefeningenDataUpdated" broadcast arrives,
 * the receiver rebuilds categories from local data and refreshes the list. The adapter reads the
 * activity's categories field directly, so the list follows each reassignment. The activity also
 * asks for a Play Store review at most once per app version, after three exercises have been
 * played.
 */
package com.sydano.meditatie;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.sydano.mediatie.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppCompatActivity {

    static String TAG = "120TK";
    Context mContext;
    Activity mActivity;
    /**
     * This field is replaced wholesale on each data update. getCount and getView read the field
     * itself, not the list instance handed to the ArrayAdapter constructor.
     */
    public List<Category> categories = new ArrayList<>();
    ArrayAdapter<Category> adapter;
    OefeningenData oefeningenData;
    PurchasesHelper mPurchasesHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        mActivity = this;
        setContentView(R.layout.activity_home);

        // Products are loaded and earlier purchases restored once at creation; subscription status
        // is rechecked on every onStart.
        mPurchasesHelper = new PurchasesHelper(this);
        mPurchasesHelper.downloadProductsData();
        mPurchasesHelper.restorePurchases();

        final SharedPreferences jsonOefeningen = mContext.getSharedPreferences("jsonOefeningen", Context.MODE_PRIVATE);
        // One-time migration guarded by a flag. While the flag is absent, the cached exercise JSON
        // is replaced by an empty array and last_update is reset to 1. The flag is then set, so
        // later launches skip this block.
        if (!jsonOefeningen.getBoolean("NotFirstFiveZeroOneStartUp", false)) {
            // clear the old locally stored exercises, so they won't be used anymore
            jsonOefeningen.edit().putLong("last_update", 1).apply();
            // commit() writes to disk before returning, unlike the neighbouring apply() calls.
            jsonOefeningen.edit().putString("jsonOefeningen", "[]").commit();
            // set boolean NotFirstFiveZeroOneStartUp to true
            jsonOefeningen.edit().putBoolean("NotFirstFiveZeroOneStartUp", true).apply();
        }

        // get the data
        oefeningenData = new OefeningenData(mContext);
        // The list is built straight away from the locally stored categories, which may be empty
        // after the migration above. Newer data is picked up later through mDataChangedReceiver.
        oefeningenData.execute();
        categories = prepareOefeningenData(oefeningenData.localCategories());

        populateListView();

        LocalBroadcastManager.getInstance(this).registerReceiver(mDataChangedReceiver,
                new IntentFilter("OefeningenDataUpdated"));

        // Tapping this button runs the same fetch again.
        Button geenOefeningenBtn = (Button) findViewById(R.id.geenOefeningenBtn);
        geenOefeningenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oefeningenData.execute();
            }
        });

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        showReviewPrompt();
    }

    private BroadcastReceiver mDataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as true, so a plain update broadcast reloads from local
            // storage; only an explicit false leaves the list as it is.
            boolean shouldReloadWithLocalData = intent.getBooleanExtra("shouldReloadWithLocalData", true);
            if (shouldReloadWithLocalData) {
                categories = prepareOefeningenData(oefeningenData.localCategories());
                refreshListView();
            }
        }
    };

    public void showReviewPrompt() {
        final SharedPreferences jsonOefeningen = mContext.getSharedPreferences("jsonOefeningen", Context.MODE_PRIVATE);
        long oefeningenPlayed = jsonOefeningen.getLong("oefeningenPlayed", 0);

        String lastVersionPrompted = jsonOefeningen.getString("lastVersionPromptedForReview", "");
        String versionName = "";
        try {
            versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        Log.d(TAG, versionName);

        // A prompt needs at least 3 recorded plays and a version name different from the last one
        // prompted. Example: 5 plays with the last prompt stored for an older name shows it; the
        // current name is then stored, so no further prompt appears until the version name
        // changes.
        if (oefeningenPlayed >= 3 && !versionName.equals(lastVersionPrompted)) {
            Log.d(TAG, "SHOW PROMPT");
            final ReviewManager manager = ReviewManagerFactory.create(mContext);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    // Success or failure, nothing else depends on the outcome; the result is only
                    // logged.
                    if (task.isSuccessful()) {
                        Log.d(TAG, "Succesful");
                        // We got the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = manager.launchReviewFlow(mActivity, reviewInfo);
                        flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // The flow has finished. The API does not indicate whether the user
                                // reviewed or not, or even whether the review dialog was shown. Thus, no
                                // matter the result, we continue our app flow.
                                Log.d(TAG, "Complete");
                            }
                        });
                    } else {
                        Log.d(TAG, "Not successful");
                        // There was some problem, continue regardless of the result.
                    }
                }
            });
            // The version is recorded as soon as the request is started, not when the flow
            // completes, so a failed request still uses up this version's prompt.
            jsonOefeningen.edit().putString("lastVersionPromptedForReview", versionName).apply();
        }
    }

    private List<Category> prepareOefeningenData(List<Category> localCategories) {
        // An empty list is returned unchanged, so refreshListView hides the list instead of
        // showing a lone favourites cell.
        if (localCategories.size() == 0) return localCategories;

        // The favourites entry is appended last, by mutating and returning the same list, and its
        // title is the localized favourites string.
        Category favorietenCategory = new Category();
        favorietenCategory.setTitle(getString(R.string.favorites));
        localCategories.add(favorietenCategory);

        return localCategories;
    }

    @Override
    public void onStart() {
        super.onStart();
        mPurchasesHelper.checkSubscriptionStatus();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.info_button) {
            goToInfo();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void goToInfo() {
        Intent infoAppIntent = new Intent(mContext, InfoActivity.class);
        mContext.startActivity(infoAppIntent);
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate, so the receiver stops getting updates once the
        // activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDataChangedReceiver);
        super.onDestroy();
    }

    private void populateListView() {
        adapter = new CategoriesAdapter();
        final ListView list = (ListView) findViewById(R.id.categoriesListView);
        list.setAdapter(adapter);
        refreshListView();
    }

    /**
     * runOnUiThread runs the notify immediately on the main thread and posts it from any other
     * thread. With no categories the list is made INVISIBLE, which keeps its layout space, rather
     * than GONE.
     */
    private void refreshListView() {
        final ListView list = (ListView) findViewById(R.id.categoriesListView);
        final int nrOfCategories = categories.size();
        if (nrOfCategories > 0) {
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    adapter.notifyDataSetChanged();
                }
            });
            list.setVisibility(View.VISIBLE);
        } else {
            list.setVisibility(View.INVISIBLE);
        }
    }

    private class CategoriesAdapter extends ArrayAdapter<Category> {
        private int playingCellPosition = -999;
        private Handler handler = new Handler();
        private boolean shouldUpdate = false;
        /**
         * While this is true, the touch listener below passes touches through. When it is false,
         * touches are consumed, and the first move shows a toast just once.
         */
        private boolean shouldScroll = true;
        private boolean scrollNotificationHasBeenShown = false;

        public CategoriesAdapter() {
            super(mContext, R.layout.cell, categories);
            ListView viewList = (ListView) findViewById(R.id.categoriesListView);
            viewList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE && !scrollNotificationHasBeenShown && !shouldScroll) {
                        Toast.makeText(mContext, R.string.text_cant_scroll_toast,Toast.LENGTH_LONG).show();
                        scrollNotificationHasBeenShown = true;
                    }
                    return !shouldScroll;
                }
            });
        }

        @Override
        public int getCount() {
            // Reads the outer field, so the count tracks the latest categories list rather than
            // the one given to the superclass.
            return categories.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Category currentCategory = categories.get(position);

            // don't recycle views for now so we don't keep different Category titles
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh cell is inflated on every call and convertView is ignored, at the cost of
            // one inflation per visible row.
            View cellView = inflater.inflate(R.layout.category_cell, null);

            // Update the view with Category title
            Button button = (Button) cellView.findViewById(R.id.catcell_titel);
            // Category titles double as string resource field names. A title such as "rust" looks
            // up R.string.rust by reflection, and getInt on that static field yields its resource
            // id. A title with no matching field only logs the exception and keeps the layout's
            // text.
            Field idField;
            try {
                // convert string Category Titel to int id
                idField = R.string.class.getDeclaredField(currentCategory.getTitle());
                int titleResId = idField.getInt(idField);
                button.setText(mContext.getString(titleResId));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The same title picks the background: "Rust" becomes drawable cat_rust. getIdentifier
            // returns 0 when no such drawable exists, and a resource of 0 removes the background.
            String drawableName = "cat_" + currentCategory.getTitle().toLowerCase();
            int drawableOfBackground = getResources().getIdentifier(drawableName, "drawable", getPackageName());
            button.setBackgroundResource(drawableOfBackground);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent oefeningenIntent = new Intent(mContext, OefeningenActivity.class);
                    // Passes the raw title, not the localized text, under "categoryTitle".
                    oefeningenIntent.putExtra("categoryTitle", currentCategory.getTitle());
                    mContext.startActivity(oefeningenIntent);
                }
            });
            return cellView;
        }

        public View findViewAtPosition(int pos, ListView listView) {
            // Children exist only for visible rows, starting with the first visible one. For
            // example, with first visible position 4 and no headers, pos 6 maps to child 2.
            // Positions off screen give null.
            int firstVisiblePos = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount(); // This is the same as child #0
            int wantedChild = pos - firstVisiblePos;
            if (wantedChild < 0 || wantedChild >= listView.getChildCount()) {
                Log.w(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
                return null;
            }
            return listView.getChildAt(wantedChild);
        }
    }
}
