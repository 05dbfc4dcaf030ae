// Stand-in for Crashlytics' Crashlytics: the user identifier, e-mail and name the app sets are kept
// in static fields (readable by tests) and logged with android.util.Log; nothing is sent.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    private static volatile String userIdentifier;
    private static volatile String userEmail;
    private static volatile String userName;

    public Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.d(TAG, "user identifier: " + identifier);
    }

    public static void setUserEmail(String email) {
        userEmail = email;
        Log.d(TAG, "user e-mail: " + email);
    }

    public static void setUserName(String name) {
        userName = name;
        Log.d(TAG, "user name: " + name);
    }

    /** For tests: the last value given to setUserIdentifier. */
    public static String getUserIdentifier() {
        return userIdentifier;
    }

    /** For tests: the last value given to setUserEmail. */
    public static String getUserEmail() {
        return userEmail;
    }

    /** For tests: the last value given to setUserName. */
    public static String getUserName() {
        return userName;
    }
}
