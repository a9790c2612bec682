// Stand-in for Firebase Realtime Database's DatabaseError: a code and a message handed to onCancelled and completion listeners.
package com.google.firebase.database;

public class DatabaseError {

    private final int mCode;
    private final String mMessage;

    DatabaseError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + mMessage);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + mMessage + " (" + mCode + ")";
    }
}
