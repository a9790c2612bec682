// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-process tree that reads and writes.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(path);
    }

    /** A path below this one; it may hold several segments ("a/b"). */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(JsonTree.append(mPath, JsonTree.parsePath(pathString)));
    }

    /** A child under a new key that sorts after every key pushed before it. Nothing is written. */
    public DatabaseReference push() {
        return new DatabaseReference(JsonTree.append(mPath, Collections.singletonList(JsonTree.nextPushKey())));
    }

    /** The last segment of the path; null for the root. */
    public String getKey() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }

    /** Replaces the data here; null (or an empty map or bean) deletes it. */
    public Task<Void> setValue(Object value) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        write(Collections.singletonList(mPath), Collections.singletonList(ClassMapper.toNode(value)), source, null);
        return source.getTask();
    }

    public void setValue(Object value, CompletionListener listener) {
        write(Collections.singletonList(mPath), Collections.singletonList(ClassMapper.toNode(value)), null, listener);
    }

    /** Sets each key (a child name or a relative path "a/b") to its value, all in one write; null deletes. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        writeAll(update, source, null);
        return source.getTask();
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        writeAll(update, null, listener);
    }

    private void writeAll(Map<String, Object> update, TaskCompletionSource<Void> source, CompletionListener listener) {
        List<List<String>> paths = new ArrayList<>();
        List<Object> nodes = new ArrayList<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            paths.add(JsonTree.append(mPath, JsonTree.parsePath(entry.getKey())));
            nodes.add(ClassMapper.toNode(entry.getValue()));
        }
        write(paths, nodes, source, listener);
    }

    private void write(List<List<String>> paths, List<Object> nodes, final TaskCompletionSource<Void> source,
                       final CompletionListener listener) {
        JsonTree.write(paths, nodes, new Runnable() {
            @Override
            public void run() {
                if (source != null) {
                    source.setResult(null);
                }
                if (listener != null) {
                    listener.onComplete(null, DatabaseReference.this);
                }
            }
        });
    }
}
