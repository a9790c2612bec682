// Stand-in for Firebase Cloud Messaging (not usable here: it needs an initialised FirebaseApp and
// Google's servers): topic subscriptions succeed at once and are not kept, since no message is ever
// delivered. Only the members the app calls (util.UtilActions, util.TopicSubscriptionUtil).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return Tasks.forResult(null);
    }
}
