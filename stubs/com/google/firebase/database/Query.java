// Stand-in for Firebase Realtime Database's Query: listens to the data at one path of the in-process tree.
package com.google.firebase.database;

import java.util.List;

public class Query {

    final List<String> mPath;

    Query(List<String> path) {
        mPath = path;
    }

    /** Calls the listener once, later, on the main thread, with the data as it is now. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        JsonTree.addListener(mPath, listener, true);
    }

    /** Calls the listener later with the data as it is now, then again on every change at or below this path. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        JsonTree.addListener(mPath, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        JsonTree.removeListener(mPath, listener);
    }
}
