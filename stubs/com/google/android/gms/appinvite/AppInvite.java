// Stand-in for Google Play services' App Invite API, which can't run here: the invitation calls
// only log the invitation id they are given.
package com.google.android.gms.appinvite;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppInvite {
    public static final Api API = new Api();

    public static final class AppInviteApi {
        public static void updateInvitationOnInstall(GoogleApiClient client, String invitationId) {
            // Only logs; the real call reports to the service, returning a PendingResult.
            Log.i("AppInvite", "invitation installed: " + invitationId);
        }

        public static void convertInvitation(GoogleApiClient client, String invitationId) {
            Log.i("AppInvite", "invitation converted: " + invitationId);
        }
    }
}
