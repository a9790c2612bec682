// Stand-in for Firebase Realtime Database's DatabaseError: the failure onCancelled and completion listeners would get.
// The in-process tree never fails a read or write, so none is made; the app's handlers only compile against it.
package com.google.firebase.database;

public class DatabaseError {

    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + mMessage);
    }
}
