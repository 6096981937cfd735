/*
 * Tests the round trip between MainActivity and FileBrowserActivity under Robolectric. The intent
 * MainActivity starts is taken from its shadow, the browser is built from that same intent, rows
 * are tapped by their text, and the result is fed back through receiveResult as Android would do
 * it. The tests cover choosing a video inside a subfolder, moving up and cancelling, and choosing
 * an output folder and bit rate. Both settings are saved, used by the next conversion and read
 * back by a new activity.
 */
package com.torvovia.videotomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Picking a video and the output folder with FileBrowserActivity, and the bit rate. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {
    private static final String PREFIX = "ua.com.vassiliev.androidfilebrowser.";
    private final File storage = Environment.getExternalStorageDirectory();

    /** Starts the file browser with the intent MainActivity asked for. */
    private static FileBrowserActivity browse(Activity main) {
        // peek leaves the request queued, so giveBack can still take it later with
        // getNextStartedActivityForResult.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FileBrowserActivity.class, request).setup().get();
    }

    /** Taps the row with this text, as a person would. */
    private static void tap(FileBrowserActivity browser, String row) {
        ListView list = browser.findViewById(R.id.filelist);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are the adapter's strings, so a folder must be given with its trailing slash
            // and the parent folder as "..".
            if (row.equals(list.getItemAtPosition(i))) {
                // A null view is enough, because the browser's listener uses only the position.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // A missing row fails the test instead of doing nothing.
        throw new AssertionError("no row " + row);
    }

    /** Hands the browser's result back to MainActivity, as Android does. */
    private static void giveBack(MainActivity main, FileBrowserActivity browser) {
        // The browser must already have called finish, from a tapped file or the select button.
        assertTrue(browser.isFinishing());
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Passes on the code and intent the browser set with setResult.
        shadowOf(main).receiveResult(request, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
    }

    private static String dirPath(FileBrowserActivity browser) {
        return ((TextView) browser.findViewById(R.id.dirpath)).getText().toString();
    }

    @Test
    public void selectsAVideoAndConvertsIt() throws Exception {
        File videos = new File(storage, "videos");
        videos.mkdirs();
        MainActivityTest.video(videos);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fileconvfield).performClick();

        // MainActivity asks for a file and starts the browser in external storage.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(PREFIX + "SELECT_FILE_ACTION", request.getAction());
        assertEquals(storage.getPath(), request.getStringExtra(PREFIX + "directoryPath"));
        FileBrowserActivity browser = browse(main);
        tap(browser, "videos/");
        tap(browser, "clip.mp4");
        giveBack(main, browser);
        assertEquals("clip.mp4", ((EditText) main.findViewById(R.id.fileconvfield)).getText().toString());

        main.findViewById(R.id.convbtn).performClick();
        assertEquals("Conversion finished: " + new File(storage, "clip.mp3"), MainActivityTest.awaitDialog());
    }

    @Test
    public void browsingGoesUpEntersAndBackCancels() {
        new File(storage, "a/b").mkdirs();
        // Starts in storage/a; after entering b, two ".." taps lead back to storage.
        Intent intent = new Intent(PREFIX + "SELECT_FILE_ACTION").putExtra(PREFIX + "directoryPath", storage + "/a");
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        tap(browser, "b/");
        assertEquals(storage + "/a/b", dirPath(browser));
        tap(browser, "..");
        tap(browser, "..");
        assertEquals(storage.getPath(), dirPath(browser));
        // Leaving without setResult gives RESULT_CANCELED.
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
    }

    @Test
    public void chosenOutputFolderAndBitRateAreSavedAndUsed() throws Exception {
        File out = new File(storage, "out");
        out.mkdirs();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settingsbtn).performClick();
        // The settings button is disabled while the settings screen shows.
        assertTrue(!main.findViewById(R.id.settingsbtn).isEnabled());
        main.findViewById(R.id.stnselectbtn).performClick();
        FileBrowserActivity browser = browse(main);
        tap(browser, "out/");
        // The select button returns the folder shown, which is out after the tap.
        browser.findViewById(R.id.selectdirbtn).performClick();
        giveBack(main, browser);
        assertEquals(out.getPath(), ((EditText) main.findViewById(R.id.outdir)).getText().toString());
        assertEquals(out.getPath(), PreferenceManager.getDefaultSharedPreferences(main).getString("savedirectory", null));

        ((Spinner) main.findViewById(R.id.spinner1)).setSelection(3);
        // Idling lets the spinner's selection callback run, so the chosen bit rate is saved before
        // leaving settings.
        shadowOf(main.getMainLooper()).idle();
        main.findViewById(R.id.homebtn).performClick();
        // The interstitial shows once, on the first navigation.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());

        MainActivityTest.pick(main, MainActivityTest.video(storage));
        main.findViewById(R.id.convbtn).performClick();
        MainActivityTest.awaitDialog();
        // The source is 32 kbit/s, so 128 shows that the chosen rate reached the converter and
        // that the file went into out.
        assertEquals(128, MainActivityTest.bitrate(new File(out, "clip.mp3")));

        // A new activity must load the saved bit rate; the row built for position 0 is expected to
        // read 128 Kbit/s.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        next.findViewById(R.id.settingsbtn).performClick();
        Spinner spinner = next.findViewById(R.id.spinner1);
        TextView shown = spinner.getAdapter().getView(0, null, spinner).findViewById(R.id.ntextView1);
        assertEquals("128 Kbit/s", shown.getText().toString());
    }
}
