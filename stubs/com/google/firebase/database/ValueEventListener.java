// Stand-in for Firebase Realtime Database's ValueEventListener: receives the data at a path, on the main thread.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
