/*
 * Stand-in for Google Play In-App Review, whose review dialog belongs to the Play Store app: the
 * flow is granted and completes at once, shows nothing and only logs (tag "InAppReview").
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                Log.i("InAppReview", "review flow requested");
                return new Task<>(new ReviewInfo());
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                Log.i("InAppReview", "review flow launched");
                return new Task<>(null);
            }
        };
    }
}
