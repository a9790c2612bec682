/*
 * A Service with an empty constructor whose onBind throws UnsupportedOperationException, so any
 * attempt to bind to it fails.
 */
package com.taltetro.am4aib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NotificationService extends Service {
    public NotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
