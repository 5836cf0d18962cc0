// Stands in for the Firebase Realtime Database SDK entry point, over the shared in-memory tree stubserver.JsonTree.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public void goOnline() {
        // Always online: the tree is in this process.
    }
}
