package com.taltetro.am4aib.util;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Push-message topics. UtilActions.subscribeToTopic puts each user in the topic of its user type
 * ("Employer", "Admin", "Employee").
 */
public class TopicSubscriptionUtil {

    /**
     * An employer whose subscription expired leaves the "Employer" topic for "renewal", where the
     * renewal reminders go.
     */
    public static void subscribeToRenewal() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic("Employer");
        FirebaseMessaging.getInstance().subscribeToTopic("renewal");
    }
}
