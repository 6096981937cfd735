/*
 * Drives MainActivity's conversion screen under Robolectric against the real ConverterBackend. It
 * checks progress, output name clashes, abort, the back button, time-left averaging and opening a
 * video sent by another app. Conversion runs off the main thread, so the helpers poll: they sleep
 * briefly and idle the main looper so posted UI updates run, with a bounded number of tries.
 * startLongConversion and awaitEnd bracket a conversion long enough to interrupt, and the video
 * and picking helpers come from MainActivityTest.
 */
package com.torvovia.videotomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The conversion screen through MainActivity and the real converter. */
@RunWith(RobolectricTestRunner.class)
public class ConversionScreenTest {
    private final File storage = Environment.getExternalStorageDirectory();

    /** A 30 minute WAV (8 kHz mono, 8 bit, silence): it takes the converter over a second. */
    private static File longWav(File dir) throws Exception {
        File f = new File(dir, "long.wav");
        // One byte per sample at 8 bit mono: 8000 × 60 × 30 = 14,400,000 data bytes.
        int data = 8000 * 60 * 30;
        byte[] header = new byte[44];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // PCM header fields in order: RIFF size of 36 plus the data length, a 16 byte fmt chunk,
        // format 1, one channel, 8000 Hz, a byte rate of 8000 × 1 × 1, block align 1, 8 bits, then
        // the data length.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(data);
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            out.write(header);
            byte[] silence = new byte[8000 * 60];
            // 8 bit WAV samples are unsigned, so 128 is the zero level.
            java.util.Arrays.fill(silence, (byte) 128);
            // Thirty one-minute blocks write exactly the data length the header declares.
            for (int i = 0; i < 30; i++) {
                out.write(silence);
            }
        }
        return f;
    }

    private static boolean keptOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** Converts the long WAV and runs the main looper until the first progress shows. */
    private MainActivity startLongConversion() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.pick(activity, longWav(storage));
        activity.findViewById(R.id.convbtn).performClick();
        ProgressBar bar = activity.findViewById(R.id.progconv);
        // Stops once the bar or the percentage leaves zero, or after 500 tries of about 2 ms each;
        // the assert below catches a timeout.
        for (int i = 0; i < 500 && bar.getProgress() == 0 && !"1%".equals(text(activity, R.id.percview)); i++) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotEquals("0%", text(activity, R.id.percview));
        assertTrue(keptOn(activity));
        return activity;
    }

    /** Runs the main looper until the partial MP3 is deleted and the screen let go. */
    private void awaitEnd(MainActivity activity) throws Exception {
        File mp3 = new File(storage, "long.mp3");
        // Waits up to 1000 tries of 10 ms, about 10 s, until the MP3 is gone and the flag is
        // cleared.
        for (int i = 0; i < 1000 && (mp3.exists() || keptOn(activity)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("partial MP3 left", mp3.exists());
        assertFalse("screen still kept on", keptOn(activity));
    }

    /**
     * Searches only below the given root, so it can read a screen that is no longer in the frame;
     * the overload below searches the whole window.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void progressTimeLeftAndNameClash() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.pick(activity, MainActivityTest.video(storage));
        activity.findViewById(R.id.convbtn).performClick();
        // Keeps the conversion screen itself, so its views can still be read after the frame
        // returns to the home screen when the conversion ends.
        View screen = ((FrameLayout) activity.findViewById(R.id.frame)).getChildAt(0);
        assertEquals("Saving to " + storage + "/clip.mp3", text(screen, R.id.savetoview));
        MainActivityTest.awaitDialog();
        assertEquals("100%", text(screen, R.id.percview));
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progconv)).getProgress());
        assertEquals(Color.rgb(20, 20, 20), ((TextView) screen.findViewById(R.id.percview)).getCurrentTextColor());
        assertNotEquals("Unknown", text(screen, R.id.timeremaining));
        assertFalse(keptOn(activity));

        // clip.mp3 now exists, so the next two conversions get clip1.mp3 and then clip2.mp3.
        activity.findViewById(R.id.convbtn).performClick();
        assertEquals("Conversion finished: " + storage + "/clip1.mp3", MainActivityTest.awaitDialog());
        activity.findViewById(R.id.convbtn).performClick();
        assertEquals("Conversion finished: " + storage + "/clip2.mp3", MainActivityTest.awaitDialog());
    }

    @Test
    public void abortStopsDeletesAndReturnsHome() throws Exception {
        MainActivity activity = startLongConversion();
        activity.findViewById(R.id.abortbtn).performClick();
        awaitEnd(activity);
        // Aborting shows no dialog and puts the home screen back in the frame.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(((FrameLayout) activity.findViewById(R.id.frame)).findViewById(R.id.convbtn));
    }

    @Test
    public void backWhileConvertingAsksAndYesQuits() throws Exception {
        MainActivity activity = startLongConversion();
        activity.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit", shadowOf(ask).getTitle().toString());
        // Yes on the Quit dialog finishes the activity; awaitEnd then checks that the conversion
        // stopped and cleaned up.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        awaitEnd(activity);
    }

    @Test
    public void abortedConverterCountsAsConvertingUntilItReturns() throws Exception {
        ConverterBackend conv = new ConverterBackend();
        boolean[] converting = new boolean[2];
        // The first progress callback aborts and at once records isConvertingProgress; the array
        // lets the lambda store its results.
        conv.setUpdateHandler(progress -> {
            if (!converting[0]) {
                conv.doAbort();
                converting[0] = true;
                converting[1] = conv.isConvertingProgress();
            }
        });
        File video = MainActivityTest.video(storage);
        // convert returns only when the converter stops, and here, after the abort, it gives -14.
        assertEquals(-14, conv.convert(video.getPath(), new File(storage, "clip.mp3").getPath(), 0));
        // isConvertingProgress stays true after doAbort until convert returns.
        assertTrue("not converting while the converter still runs", converting[1]);
        assertFalse(conv.isConvertingProgress());
    }

    /** Estimates alternate between about 45 s and 95 s: their mean, 70 s, is 1 min 10 secs. */
    @Test
    public void timeLeftAveragesEstimatesAcrossAMinute() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reads the private fields conv and convdisplay through reflection, so progress can be fed
        // straight to the screen.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("conv");
        field.setAccessible(true);
        ConverterBackend conv = (ConverterBackend) field.get(activity);
        field = MainActivity.class.getDeclaredField("convdisplay");
        field.setAccessible(true);
        View screen = (View) field.get(activity);
        float p = 0.1f;
        // A step of (1 - p) / 901 makes (1 - p2) / (p2 - p) equal 900, which at about 0.05 s
        // between updates estimates 45 s. A step of /1901 gives 1900 × 0.05 = 95 s.
        for (int pair = 0; pair < 32; pair++) {
            conv.updateprogress(p);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            // The estimate is (1 - p2) / (p2 - p) times the seconds between the two updates.
            p += (1 - p) / (pair % 2 == 0 ? 901 : 1901);
            conv.updateprogress(p);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the "1 min " prefix is checked, because sleep timing shifts the seconds.
        assertTrue(text(screen, R.id.timeremaining), text(screen, R.id.timeremaining).startsWith("1 min "));
    }

    @Test
    public void backWhenIdleFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing converting, the back button finishes without asking.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensAVideoFromAnotherAppAndConvertsIt() throws Exception {
        File video = MainActivityTest.video(storage);
        // A file URI sent with ACTION_VIEW, as another app would send it; the conversion starts
        // without tapping convert.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(video), "video/mp4");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertEquals("clip.mp4", ((EditText) activity.findViewById(R.id.fileconvfield)).getText().toString());
        assertEquals("Conversion finished: " + storage + "/clip.mp3", MainActivityTest.awaitDialog());
    }
}
