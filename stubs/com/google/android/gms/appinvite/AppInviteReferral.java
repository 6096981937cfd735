// Stand-in for Google Play services' referral helper: the Play Store's referrer becomes the
// invitation id of an intent, which the readers below take back out.
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteReferral {
    private static final String INVITATION_ID = "com.google.android.gms.appinvite.INVITATION_ID";
    private static final String FROM_PLAY_STORE = "com.google.android.gms.appinvite.OPENED_FROM_PLAY_STORE";

    public static Intent addPlayStoreReferrerToIntent(Intent playStoreIntent, Intent intent) {
        String referrer = playStoreIntent.getStringExtra("referrer");
        if (referrer != null) {
            // The whole referrer becomes the id; the library parses the invitation id and deep
            // link from it.
            intent.putExtra(INVITATION_ID, referrer).putExtra(FROM_PLAY_STORE, true);
        }
        return intent;
    }

    public static boolean hasReferral(Intent intent) {
        return intent.hasExtra(INVITATION_ID);
    }

    public static String getInvitationId(Intent intent) {
        return intent.getStringExtra(INVITATION_ID);
    }

    public static boolean isOpenedFromPlayStore(Intent intent) {
        return intent.getBooleanExtra(FROM_PLAY_STORE, false);
    }
}
