package com.torvovia.videotomp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.appinvite.AppInviteReferral;

/**
 *  Forwards the Play Store referrer as a local deep-link broadcast.
 */
public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Forward the intent to the Google Play Services Library
        Intent forwardIntent = AppInviteReferral.addPlayStoreReferrerToIntent(intent, new Intent("com.torvovia.videotomp3.DEEP_LINK_ACTION"));
        // LocalBroadcastManager delivers only to receivers registered inside this app's process,
        // not to other apps.
        LocalBroadcastManager.getInstance(context).sendBroadcast(forwardIntent);
    }

}
