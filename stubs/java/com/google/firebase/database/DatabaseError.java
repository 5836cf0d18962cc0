// Stands in for the Firebase Realtime Database SDK's DatabaseError: its message (the in-process tree never fails a read).
package com.google.firebase.database;

public class DatabaseError {
    private String message;

    public String getMessage() {
        return message;
    }
}
