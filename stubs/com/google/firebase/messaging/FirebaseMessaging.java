// Stand-in for Firebase Cloud Messaging (not usable here: it needs an initialised FirebaseApp and
// Google's servers): keeps the topics this app instance is subscribed to, in process. No message is
// ever delivered. Only the members the app calls (util.UtilActions, util.TopicSubscriptionUtil),
// plus a read-only view of the topics for tests.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> mTopics = Collections.synchronizedSet(new TreeSet<String>());

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        mTopics.add(topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        mTopics.remove(topic);
        return Tasks.forResult(null);
    }

    /** Test hook: the topics subscribed to now. */
    public Set<String> getSubscribedTopics() {
        synchronized (mTopics) {
            return Collections.unmodifiableSet(new TreeSet<String>(mTopics));
        }
    }
}
