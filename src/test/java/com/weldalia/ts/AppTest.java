/*
 * Base class for the Robolectric tests. It resets the app's static state before each test and
 * stops the audio threads after it. It also launches MainActivity with or without permissions and
 * offers helpers to run the main looper, read views, wait for background work, and make or measure
 * sine tones.
 */
package com.weldalia.ts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.TextView;

import app.audio.AudioTools;
import app.audio.FolderFragment;
import app.audio.PitchFragment;
import app.audio.RecordFragment;
import app.audio.TimeStretchFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity as the host does and gives the tests WAV files and tone measurements. Every
 * test class extends it, so all share one Robolectric sandbox (the native libraries load once).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    @Before
    public void resetStatics() {
        // App statics outlive a test in the shared sandbox: the lists hold earlier activities.
        AudioTools.listeners.clear();
        FolderFragment.listeners.clear();
        RecordFragment.listeners.clear();
        PitchFragment.listeners.clear();
        TimeStretchFragment.listeners.clear();
        // The flags and mimeType are restored as well; the tests' format lines expect audio/raw.
        AudioTools.isRecording = false;
        AudioTools.playbackPaused = false;
        AudioTools.mimeType = "audio/raw";
    }

    @After
    public void stopThreads() throws InterruptedException {
        for (Thread t : new Thread[] {AudioTools.playThread, AudioTools.outputThread, AudioTools.recordThread}) {
            if (t != null) {
                // Each thread is interrupted, then joined for up to 5 s, so one left running can't
                // write files or change statics during the next test.
                t.interrupt();
                t.join(5000);
            }
        }
        AudioTools.isRecording = false;
    }

    /** Launches MainActivity, with the user's "Allow" on the permission dialog when granted. */
    public MainActivity start(boolean granted) {
        if (granted) {
            // Granted before the activity is built, so the permission checks made during setup
            // already see them.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // setup drives the activity through create, start and resume; idle then runs whatever
        // those steps posted to the main looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds, for work done on the app's threads. */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 30 s. Between checks it sleeps 10 ms and idles the main looper, so
        // results posted from background threads get delivered.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            idle();
        }
    }

    /** Writes a 16-bit mono WAV of a sine tone. */
    public static File toneWav(File file, int rate, double hz, double seconds) throws IOException {
        short[] pcm = new short[(int) (rate * seconds)];
        // Amplitude is 8000 of 32767. Example: rate 8000 for 3 s gives 24000 samples, or 48000
        // data bytes.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * i / rate));
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            AudioTools.writeWavHeader(out, 1, rate, 1, 16, pcm.length * 2);
            for (short s : pcm) {
                // write(int) keeps only the low 8 bits, so writing the low byte then the high byte
                // gives little-endian 16-bit samples.
                out.write(s);
                out.write(s >> 8);
            }
        }
        return file;
    }

    /** Frequency of a 16-bit mono tone by counting rising zero crossings. */
    public static double toneHz(byte[] pcm, int offset, int length, int rate) {
        int crossings = 0;
        short prev = 0;
        for (int i = offset; i + 1 < offset + length; i += 2) {
            // The high byte keeps its sign through the shift, and the cast to short gives back the
            // signed sample.
            short s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            // prev starts at 0, so the first sample never counts as a crossing; the loop condition
            // skips a trailing odd byte.
            if (prev < 0 && s >= 0) crossings++;
            prev = s;
        }
        // Divides the crossings by the duration, which is (length / 2) samples over rate. Example:
        // 9600 bytes at 48000 Hz is 0.1 s, so 100 crossings give 1000 Hz.
        return crossings * (double) rate / (length / 2.0);
    }
}
