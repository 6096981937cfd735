/*
 * Tests when MainActivity shows its privacy notice as a separate window, and how the notice goes
 * away. The country comes from the SIM, or else from a local GeoServer whose address the tests put
 * into the privacy.server system property. A view holding the dismiss button that is attached to
 * the activity's window manager counts as the notice. Acceptance is read from the termsAccepted
 * flag in the localPreferences file.
 */
package com.torvovia.videotomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import privacyserver.GeoServer;

/** The privacy notice as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
    /**
     * Holds the property's value from before the test, so stopGeo can put it back.
     */
    private final String server = System.getProperty("privacy.server");
    private GeoServer geo;

    @Before
    public void noCountryKnown() {
        // A time zone outside Europe, and the geo check run at once.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopGeo() {
        if (geo != null) {
            geo.stop();
        }
        System.setProperty("privacy.server", server);
    }

    private void geoServerSays(String country) throws Exception {
        geo = new GeoServer(0, country);
        System.setProperty("privacy.server", geo.address());
    }

    /** The notice's view when it shows on the activity's window manager, else null. */
    private static View notice(Activity activity) {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View view : windows.getViews()) {
            View dismiss = view.findViewById(R.id.buttondismiss);
            // Only an attached view counts, so a notice closed by dismiss or onDestroy gives null.
            if (dismiss != null && view.isAttachedToWindow()) {
                return view;
            }
        }
        return null;
    }

    private static boolean accepted() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("localPreferences", Context.MODE_PRIVATE)
                .getBoolean("termsAccepted", false);
    }

    @Test
    public void euSimShowsTheNoticeUntilDismissed() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // A German SIM country decides the case without the geo server.
        shadowOf(tm).setSimCountryIso("de");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(notice(first.get()));
        first.destroy();
        assertNull("onDestroy closes the notice", notice(first.get()));

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Dismissing saves acceptance, after which a new activity shows no notice.
        notice(second).findViewById(R.id.buttondismiss).performClick();
        assertNull(notice(second));
        assertTrue(accepted());
        assertNull(notice(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void withNoCountryKnownTheGeoServerDecides() throws Exception {
        geoServerSays("FR");
        ActivityController<MainActivity> eu = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(notice(eu.get()));
        eu.destroy();
        // The FR server is stopped first, so the next activity asks the new server at its own
        // address.
        geo.stop();
        geoServerSays("US");
        assertNull(notice(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void readMoreOpensThePrivacyPageAndAccepts() throws Exception {
        geoServerSays("IT");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping read more also records acceptance, as the check below shows.
        notice(activity).findViewById(R.id.textView_privacy).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The privacy page is served by the same host as the geo check.
        assertEquals(geo.address(), page.getData().getAuthority());
        assertEquals("/privacy.php", page.getData().getPath());
        assertTrue(accepted());
        assertFalse(page.getData().getQueryParameter("n").isEmpty());
    }
}
