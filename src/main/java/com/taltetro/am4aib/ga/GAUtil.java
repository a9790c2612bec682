/*
 * Sends screen views and named events to Firebase Analytics, fetching the instance from the given
 * activity on every call and swallowing any exception so tracking never interrupts the caller.
 */
package com.taltetro.am4aib.ga;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.commons.lang3.StringUtils;

public class GAUtil {
    public static void trackScreen(Activity activity, String screenName) {
        try {
            // Spaces become underscores, e.g. "Home Screen" becomes "Home_Screen"; a null name
            // stays null.
            String formattedScreenName = StringUtils.replace(screenName, " ", "_");
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            mFirebaseAnalytics.setCurrentScreen(activity, formattedScreenName, null /* class override */);
        } catch (Exception e) {
        }

    }

    public static void trackEvent(Activity activity, String eventName) {
        try {
            String formattedEventName = StringUtils.replace(eventName, " ", "_");
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            mFirebaseAnalytics.logEvent(formattedEventName, null);
        } catch (Exception e) {
        }
    }
    
    public static void trackEvent(Activity activity, String eventName, Bundle bundle) {
        try {
            // This overload passes eventName and bundle through as given, without the space
            // replacement done by the other two methods.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            mFirebaseAnalytics.logEvent(eventName, bundle);
        } catch (Exception e) {
        }
    }
}
