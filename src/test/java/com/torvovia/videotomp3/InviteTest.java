/*
 * Checks the invite button and the install referrer broadcast against MainActivity, using
 * Robolectric's package manager, toasts and log records. With checkActivities on, Robolectric
 * throws when no activity resolves a started intent. The tests therefore either leave the invite
 * action unresolved or register a resolver for it. Referrals are counted from log lines with the
 * tag AppInvite.
 */
package com.torvovia.videotomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Inviting friends, and install referrals reaching MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {
    private static final String INVITE = "com.google.android.gms.appinvite.ACTION_APP_INVITE";

    /** How often an invitation was reported so; MainActivitys of earlier tests may report too. */
    private static int reported(String message) {
        // The log collects lines from every MainActivity alive in this test run, so this counts
        // all of them.
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppInvite")) {
            count += item.msg.equals(message) ? 1 : 0;
        }
        return count;
    }

    /** Sends the Play Store's install referrer broadcast, as the Play Store does. */
    private static void installReferrer(String referrer) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inviteButtonToastsWhenNothingCanSendTheInvitation() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.appinvitebtn).performClick();
        assertEquals("Can't send the invitation", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inviteButtonStartsTheInvitation() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo sender = new ResolveInfo();
        sender.activityInfo = new ActivityInfo();
        sender.activityInfo.packageName = "invites";
        sender.activityInfo.name = "Sender";
        // A resolver for the invite action lets the start succeed, so no toast shows.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(INVITE), sender);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.appinvitebtn).performClick();
        Intent invitation = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(INVITE, invitation.getAction());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installReferralIsReportedWhileStartedOnly() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        installReferrer("invite-42");
        // While this activity is started, every report of the referral as installed also reports
        // it as converted.
        int started = reported("invitation installed: invite-42");
        assertTrue(started > 0);
        assertEquals(started, reported("invitation converted: invite-42"));

        // After stop this activity no longer reports conversions, so the count drops by exactly
        // one; for example, 3 activities reporting invite-42 become 2 for invite-43.
        controller.pause().stop();
        installReferrer("invite-43");
        assertEquals(started - 1, reported("invitation converted: invite-43"));
    }
}
