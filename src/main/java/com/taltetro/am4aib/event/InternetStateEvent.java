/*
 * Immutable flag object reporting whether an internet connection is present.
 */
package com.taltetro.am4aib.event;

public class InternetStateEvent {

    private boolean mIsInternetConnected;

    public InternetStateEvent(boolean isInternetConnected) {
        mIsInternetConnected = isInternetConnected;
    }

    public boolean isInternetConnected() {
        return mIsInternetConnected;
    }

}
