/*
 * Tests MainActivity as a plain launch and holds helpers that the other test classes share. video
 * copies the clip.mp4 test resource, and pick feeds a path into onActivityResult as the browser
 * would. awaitDialog waits for the dialog a conversion ends with, and bitrate reads the rate from
 * MP3 frame headers. Conversions run in the background, so awaitDialog polls the main looper. With
 * default settings the output goes to external storage even when the video is elsewhere.
 */
package com.torvovia.videotomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Start and convert, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The test video (2 s, AAC 32 kbit/s mono) copied into a folder of the test's own. */
    static File video(File dir) throws Exception {
        File f = new File(dir, "clip.mp4");
        try (InputStream in = MainActivityTest.class.getResourceAsStream("/clip.mp4")) {
            // REPLACE_EXISTING lets one test copy the clip into the same folder again.
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    /** Picks a file as the file browser's result reaches onActivityResult. */
    static void pick(MainActivity activity, File file) {
        activity.findViewById(R.id.selectbtn).performClick();
        // Takes the request MainActivity started so that receiveResult matches it, and answers
        // with the browser's filePathRet extra.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("ua.com.vassiliev.androidfilebrowser.filePathRet", file.getPath()));
    }

    /** Runs the main looper until the conversion's dialog shows, and gives its message. */
    static String awaitDialog() throws Exception {
        // Waits up to 3000 tries of 10 ms, about 30 s.
        for (int i = 0; i < 3000 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        // The reset makes the next call wait for a new dialog instead of returning this one.
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getMessage().toString();
    }

    /** The bit rate in kbit/s of an MP3's second frame (the first may be the Info frame). */
    static int bitrate(File mp3) throws Exception {
        try (RandomAccessFile in = new RandomAccessFile(mp3, "r")) {
            byte[] b = new byte[(int) in.length()];
            in.readFully(b);
            int pos = 0;
            // Skips an ID3v2 tag: a 10 byte header plus a size held 7 bits per byte in bytes 6 to
            // 9. For example, 0, 0, 2, 1 gives 2 × 128 + 1 = 257, so the first frame starts at
            // 267.
            if (b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
                pos = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
            }
            // Layer III bit rates in kbit/s by the header's 4 bit index, for MPEG-1 and for MPEG-2
            // and 2.5.
            int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
            int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
            // Sample rates by version bits: 0 is MPEG-2.5, 1 is reserved, 2 is MPEG-2 and 3 is
            // MPEG-1.
            int[][] rates = {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};
            int kbits = 0;
            // The first frame's length only moves pos; the second frame's rate is returned.
            for (int frame = 0; frame < 2; frame++) {
                // The eight bits of the first byte and the top three of the second, shifted to 12
                // bits, must be 11 ones followed by a zero, which is 0xffe.
                assertEquals("frame sync", 0xffe, ((b[pos] & 0xff) << 4) | ((b[pos + 1] & 0xe0) >> 4));
                int version = (b[pos + 1] >> 3) & 3;
                assertEquals("layer III", 1, (b[pos + 1] >> 1) & 3);
                int index = (b[pos + 2] >> 4) & 15;
                kbits = version == 3 ? mpeg1[index] : mpeg2[index];
                int rate = rates[version][(b[pos + 2] >> 2) & 3];
                int padding = (b[pos + 2] >> 1) & 1;
                // A frame is 144 × bit rate / sample rate bytes plus padding for MPEG-1, and 72 ×
                // for the others. For example, 128 kbit/s at 44100 Hz gives 144 × 128000 / 44100 =
                // 417 bytes.
                pos += (version == 3 ? 144 : 72) * kbits * 1000 / rate + padding;
            }
            return kbits;
        }
    }

    @Test
    public void startsToTheHomeScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout frame = activity.findViewById(R.id.frame);
        assertEquals(1, frame.getChildCount());
        assertNotNull(frame.findViewById(R.id.fileconvfield));
        assertEquals(View.GONE, activity.findViewById(R.id.homebtn).getVisibility());
        assertTrue(activity.findViewById(R.id.settingsbtn).isEnabled());
        // Expects one banner request logged under AdView, and the tracker's first line to be the
        // home screen view.
        assertEquals(1, ShadowLog.getLogsForTag("AdView").size());
        assertEquals("screen HomeActivity: {type=screenview}", ShadowLog.getLogsForTag("Tracker").get(0).msg);
    }

    @Test
    public void convertsAPickedVideoToMp3() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pick(activity, video(tmp.newFolder("videos")));
        assertEquals("clip.mp4", ((EditText) activity.findViewById(R.id.fileconvfield)).getText().toString());

        activity.findViewById(R.id.convbtn).performClick();
        String message = awaitDialog();
        File mp3 = new File(Environment.getExternalStorageDirectory(), "clip.mp3");
        assertEquals("Conversion finished: " + mp3.getPath(), message);
        // With default settings the 32 kbit/s source comes out at 32 kbit/s.
        assertEquals(32, bitrate(mp3));
        // After the dialog the frame is back on the home screen, which holds convbtn.
        assertNotNull(((FrameLayout) activity.findViewById(R.id.frame)).findViewById(R.id.convbtn));
    }

    @Test
    public void aFileThatIsNoVideoGetsItsErrorMessage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File text = tmp.newFile("notes.txt");
        Files.write(text.toPath(), "no video here".getBytes());
        pick(activity, text);
        activity.findViewById(R.id.convbtn).performClick();
        assertEquals("Can't open file " + text.getPath(), awaitDialog());
    }

    @Test
    public void convertWithNoFileSaysSo() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.convbtn).performClick();
        // With no file chosen, convert shows only a toast and starts nothing.
        assertEquals("No file selected", ShadowToast.getTextOfLatestToast());
    }
}
