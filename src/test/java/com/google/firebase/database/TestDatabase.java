/*
 * Changes the database behaviour for tests. addUser puts a single user under "users"; failReads
 * installs a database whose references answer every value listener with a cancel; reset sets the
 * installed instance back to null.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/** Test code only: puts a user into the database stand-in, or makes its reads fail. */
public class TestDatabase {
    public static void addUser(String email) {
        FirebaseDatabase.getInstance().root.put("users", Collections.singletonMap("user1", email));
    }

    public static void failReads() {
        FirebaseDatabase.instance = new FirebaseDatabase() {
            @Override
            public DatabaseReference getReference() {
                return new DatabaseReference(this, null, null) {
                    @Override
                    public DatabaseReference child(String pathString) {
                        // Returning the same reference sends any path below the root to the
                        // failing listener.
                        return this;
                    }

                    @Override
                    public ValueEventListener addValueEventListener(ValueEventListener listener) {
                        // The cancel is posted to the main looper instead of called at once, so
                        // the listener hears it only when the test idles the looper.
                        new Handler(Looper.getMainLooper()).post(() -> listener.onCancelled(new DatabaseError("Permission denied")));
                        return listener;
                    }
                };
            }
        };
    }

    public static void reset() {
        FirebaseDatabase.instance = null;
    }
}
