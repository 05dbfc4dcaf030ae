// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: keeps the subscribed topics in memory;
// nothing is sent.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        if (topic == null) throw new NullPointerException("topic");
        synchronized (topics) {
            topics.add(topic);
        }
    }

    public void unsubscribeFromTopic(String topic) {
        if (topic == null) throw new NullPointerException("topic");
        synchronized (topics) {
            topics.remove(topic);
        }
    }

    /** For tests: a copy of the topics currently subscribed, in subscription order. */
    public Set<String> getSubscribedTopics() {
        synchronized (topics) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(topics));
        }
    }
}
