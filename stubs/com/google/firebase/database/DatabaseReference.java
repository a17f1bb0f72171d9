/* Stand-in for Firebase Realtime Database: see FirebaseDatabase. */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final DatabaseReference parent;
    private final String key;

    DatabaseReference(FirebaseDatabase database, DatabaseReference parent, String key) {
        this.database = database;
        this.parent = parent;
        this.key = key;
    }

    /**
     * The whole path is one key here, while Firebase splits a slash path into levels.
     */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, this, pathString);
    }

    Object value() {
        if (parent == null) {
            return database.root;
        }
        Object parentValue = parent.value();
        return parentValue instanceof Map ? ((Map<?, ?>) parentValue).get(key) : null;
    }

    /** Delivers the value at this place on the main thread, as the database's client does. */
    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        // Delivers once, while Firebase calls again on each later change.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(value()));
            }
        });
        return listener;
    }
}
