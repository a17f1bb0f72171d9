/* Stand-in for Google Play Core's tasks API: see Task. */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
