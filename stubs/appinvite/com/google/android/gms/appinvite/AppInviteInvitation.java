// Stand-in for Google App Invites' AppInviteInvitation: IntentBuilder puts what the app sets into a
// plain Intent as extras under the EXTRA_* keys below (readable by tests); nothing sends it.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {
    /** Action of the built Intent; no activity of this stand-in handles it. */
    public static final String ACTION_INVITE = "com.google.android.gms.appinvite.stub.INVITE";
    /** CharSequence extra. */
    public static final String EXTRA_TITLE = "title";
    /** CharSequence extra. */
    public static final String EXTRA_MESSAGE = "message";
    /** Uri (Parcelable) extra. */
    public static final String EXTRA_DEEP_LINK = "deepLink";
    /** String extra. */
    public static final String EXTRA_EMAIL_HTML_CONTENT = "emailHtmlContent";
    /** String extra. */
    public static final String EXTRA_EMAIL_SUBJECT = "emailSubject";

    private AppInviteInvitation() {
    }

    public static final class IntentBuilder {
        private final Intent intent = new Intent(ACTION_INVITE);

        public IntentBuilder(CharSequence title) {
            if (title == null) throw new NullPointerException("title");
            intent.putExtra(EXTRA_TITLE, title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra(EXTRA_MESSAGE, message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            intent.putExtra(EXTRA_DEEP_LINK, deepLink);
            return this;
        }

        public IntentBuilder setEmailHtmlContent(String htmlContent) {
            intent.putExtra(EXTRA_EMAIL_HTML_CONTENT, htmlContent);
            return this;
        }

        public IntentBuilder setEmailSubject(String subject) {
            intent.putExtra(EXTRA_EMAIL_SUBJECT, subject);
            return this;
        }

        /** A new Intent each call, holding everything set so far. */
        public Intent build() {
            return new Intent(intent);
        }
    }
}
