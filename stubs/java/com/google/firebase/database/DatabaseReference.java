// Stands in for the Firebase Realtime Database SDK's DatabaseReference: reads and writes stubserver.JsonTree at a path.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

import stubserver.JsonTree;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, join(path, pathString));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public void keepSynced(boolean keepSynced) {
        // Nothing to keep: every read sees the tree itself.
    }

    /** Answers on the main thread, with the value as it is then. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(new DataSnapshot(getKey(), JsonTree.get(path))));
    }

    /** Each key is a path below this reference ("/a/b" or "a"); the others under it stay. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        try {
            synchronized (JsonTree.class) {
                for (Map.Entry<String, Object> e : update.entrySet()) {
                    JsonTree.plain(e.getValue());
                }
                for (Map.Entry<String, Object> e : update.entrySet()) {
                    JsonTree.put(join(path, e.getKey()), e.getValue());
                }
            }
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    static String join(String parent, String child) {
        StringBuilder joined = new StringBuilder(parent);
        for (String key : child.split("/")) {
            if (key.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(key);
        }
        return joined.toString();
    }
}
