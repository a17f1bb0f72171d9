/* Stand-in for Google Play In-App Review: see ReviewManagerFactory. */
package com.google.android.play.core.review;

public class ReviewInfo {
}
