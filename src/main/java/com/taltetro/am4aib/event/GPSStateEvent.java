/*
 * Immutable event carrying whether location is available, as posted by GPSStateEventReceiver.
 */
package com.taltetro.am4aib.event;

public class GPSStateEvent {

    private boolean mIsGPSAvailable;

    public GPSStateEvent(boolean isGPSAvailable) {
        mIsGPSAvailable = isGPSAvailable;
    }

    public boolean isGPSAvailable() {
        return mIsGPSAvailable;
    }

}
