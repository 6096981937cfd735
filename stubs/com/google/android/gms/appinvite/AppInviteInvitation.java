// Stand-in for Google Play services' invitation builder: an intent of its own action carrying the
// title and message; nothing on this device handles it.
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteInvitation {

    public static final class IntentBuilder {
        private final Intent intent = new Intent("com.google.android.gms.appinvite.ACTION_APP_INVITE");

        public IntentBuilder(CharSequence title) {
            intent.putExtra("com.google.android.gms.appinvite.TITLE", title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra("com.google.android.gms.appinvite.MESSAGE", message);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
