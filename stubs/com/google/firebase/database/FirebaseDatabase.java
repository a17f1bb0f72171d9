/*
 * Stand-in for Firebase Realtime Database (not served on Maven Central): a tree of maps held in
 * memory, read through DatabaseReference. It starts empty, so it holds no users.
 */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    static FirebaseDatabase instance;
    final Map<String, Object> root = new HashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, null, null);
    }
}
