// Stands in for the Firebase Realtime Database SDK entry point, over the shared in-memory tree stubserver.JsonTree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import stubserver.JsonTree;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
        JsonTree.addWatcher(this::written);
    }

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

    void addListener(String path, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(path, listener, once);
        if (!once) {
            synchronized (registrations) {
                registrations.add(registration);
            }
        }
        deliver(registration, true);
    }

    void removeListener(String path, ValueEventListener listener) {
        synchronized (registrations) {
            registrations.removeIf(r -> r.listener == listener && r.path.equals(path));
        }
    }

    /** A write at path (null: the tree was reset) reaches the listeners whose data it may change. */
    private void written(String path) {
        List<Registration> touched = new ArrayList<>();
        synchronized (registrations) {
            if (path == null) {
                registrations.clear();
                return;
            }
            for (Registration r : registrations) {
                if (overlaps(r.path, path)) touched.add(r);
            }
        }
        for (Registration r : touched) deliver(r, false);
    }

    private static boolean overlaps(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    /** Answers on the main thread, with the value as it is then; a repeated answer only when it changed. */
    private void deliver(Registration r, boolean first) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!r.once) {
                synchronized (registrations) {
                    if (!registrations.contains(r)) return;
                }
            }
            Object value = JsonTree.get(r.path);
            if (!first && Objects.equals(value, r.lastValue)) return;
            r.lastValue = value;
            int slash = r.path.lastIndexOf('/');
            String key = r.path.isEmpty() ? null : r.path.substring(slash + 1);
            r.listener.onDataChange(new DataSnapshot(key, value));
        });
    }

    private static final class Registration {
        final String path;
        final ValueEventListener listener;
        final boolean once;
        Object lastValue;

        Registration(String path, ValueEventListener listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }
    }
}
