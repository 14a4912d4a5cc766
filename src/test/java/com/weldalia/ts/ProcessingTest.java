/*
 * Robolectric tests of MainActivity's audio work: processed playback, WAV export, the input and
 * output media players, and how they refuse bad input or missing permissions. startWith writes a 1
 * s or 10 s 440 Hz tone as input, sets pitch and tempo, and taps the AudioTrack shadow so the
 * bytes played can be measured. Playback and export run on threads held in AudioTools statics, so
 * tests wait for or join those threads and then idle the main looper before reading labels and
 * icons. Pitch and tempo are checked from the tone's frequency and length in the output.
 */
package com.weldalia.ts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.os.Looper;
import android.widget.ImageView;

import app.audio.AudioTools;
import app.audio.PlaybackDecoder;
import app.audio.WavExportTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Supplier;

public class ProcessingTest extends AppTest {

    /**
     * Collects every byte handed to Robolectric's AudioTrack shadow; the listener runs on the
     * playing thread, so both writes and reads lock on the stream itself.
     */
    final ByteArrayOutputStream played = new ByteArrayOutputStream();

    /** Starts the app with a tone WAV of the given length as input, pitch 50 % and tempo 150 %. */
    MainActivity startWith(double seconds) throws Exception {
        start(true);
        File in = toneWav(new File(Environment.getExternalStorageDirectory(), "in.wav"), 8000, 440, seconds);
        activity.inputFileName = in.getPath();
        // Progress 0 and 100 are the bar ends that give 50 % and 150 % under factor = 50 +
        // progress.
        activity.parametersPagerAdapter.psFragment.pitchSeekBar.setProgress(0);
        activity.parametersPagerAdapter.tsFragment.stretchSeekBar.setProgress(100);
        // A listener is added on every call and played is never cleared, so it holds all audio
        // written since the test began.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) { played.write(data, 0, data.length); }
        });
        return activity;
    }

    /**
     * Reads back which drawable resource the button's current image was made from, so icons can be
     * compared by id.
     */
    static int icon(ImageView button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** A play button's clicks play, pause and resume its player, and its icon follows. */
    static void assertPlaysPausesResumes(ImageView button, Supplier<MediaPlayer> player) {
        button.performClick();
        assertTrue(player.get().isPlaying());
        assertEquals(R.drawable.ic_media_pause, icon(button));
        button.performClick();
        assertFalse(player.get().isPlaying());
        assertEquals(R.drawable.ic_media_play, icon(button));
        button.performClick();
        assertTrue(player.get().isPlaying());
    }

    int playedBytes() {
        synchronized (played) { return played.size(); }
    }

    /** 1 s of 440 Hz at 8 kHz should come out as 880 Hz lasting 1.5 s (16-bit mono). */
    static void assertShiftedAndStretched(byte[] pcm) {
        // 1 s at 8000 Hz and 2 bytes a sample is 16000 bytes; stretched to 150 % that is 24000,
        // allowed to be 10 % off, and the 44 Hz pitch tolerance is 5 % of 880.
        assertEquals(24000, pcm.length, 2400);
        assertEquals(880, toneHz(pcm, 4000, pcm.length - 8000, 8000), 44);
    }

    @Test
    public void processedPlaybackSendsShiftedStretchedAudioToTheTrack() throws Exception {
        long[] between = new long[1]; // a position between whole seconds
        startWith(1);
        // The remainder of seekPosition by 1,000,000 is nonzero only when an event reports a
        // position off a whole second, so the later check shows the position moves in steps finer
        // than one second.
        AudioTools.listeners.add(e -> between[0] = Math.max(between[0], AudioTools.seekPosition % 1000000));
        activity.processPlayButton.performClick();
        assertEquals(R.drawable.ic_media_pause, icon(activity.processPlayButton));
        // Playback runs on its own thread; waitFor polls until it ends, and idle then runs what
        // was posted to the main looper before the label and icon are checked.
        waitFor(() -> !AudioTools.isPlaying());
        idle();
        assertShiftedAndStretched(played.toByteArray());
        assertTrue(between[0] > 0);
        assertTrue(text(R.id.textViewOutputFile), text(R.id.textViewOutputFile).matches("PLAY: 00:00:0\\d / 00:00:01"));
        assertEquals(R.drawable.ic_media_play_process, icon(activity.processPlayButton));
    }

    @Test
    public void processedPlaybackPausesResumesAndStops() throws Exception {
        // A 10 s input gives 15 s of output, 240000 bytes, long enough to pause and stop in the
        // middle.
        startWith(10).processPlayButton.performClick();
        waitFor(() -> playedBytes() > 0);
        activity.processPlayButton.performClick();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, AudioTools.audioTrack.getPlayState());
        assertEquals(R.drawable.ic_media_play_process, icon(activity.processPlayButton));
        Thread.sleep(50); // a chunk already past the pause check may still arrive
        int paused = playedBytes();
        // No byte may reach the track in these 100 ms after the 50 ms grace, or the paused count
        // changes.
        Thread.sleep(100);
        assertEquals("decoding goes on while paused", paused, playedBytes());
        activity.processPlayButton.performClick();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, AudioTools.audioTrack.getPlayState());
        assertEquals(R.drawable.ic_media_pause, icon(activity.processPlayButton));
        waitFor(() -> playedBytes() > paused);
        activity.stopButton2.performClick();
        // Stop must end the play thread within 5 s; fewer than 120000 bytes, half of the full
        // 240000, shows playback did not run to the end.
        AudioTools.playThread.join(5000);
        assertFalse(AudioTools.isPlaying());
        assertTrue(playedBytes() < 5 * 24000);
        idle();
        assertEquals(R.drawable.ic_media_play_process, icon(activity.processPlayButton));
    }

    @Test
    public void exportWritesShiftedStretchedWavAndShowsItsPath() throws Exception {
        startWith(1).processFileButton.performClick();
        assertEquals(R.drawable.ic_media_stop, icon(activity.processFileButton));
        // The watcher keeps every text the output label takes, since the progress lines are
        // replaced by the final path before the assertion can read them.
        StringBuilder shown = new StringBuilder();
        activity.outputFileView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { shown.append(s).append('\n'); }
        });
        // idle runs what the export thread posted to the main looper, so the label shows its final
        // text.
        waitFor(() -> !AudioTools.outputThread.isAlive());
        idle();
        File out = new File(Environment.getExternalStorageDirectory(), "Vectors_Output/" + activity.outputFileName);
        assertEquals("OUT: " + out.getPath(), text(R.id.textViewOutputFile));
        assertTrue(shown.toString(), shown.toString().matches("(?s).*OUT: \\d+ % is completed.*"));
        byte[] wav = Files.readAllBytes(out.toPath());
        // The canonical header is 44 bytes, so only the PCM after it is measured.
        assertShiftedAndStretched(Arrays.copyOfRange(wav, 44, wav.length));
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 4 holds the RIFF size, the file length less 8, and offset 40 the data size, the
        // length less 44: for 24000 PCM bytes the file is 24044 long, giving 24036 and 24000.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals(wav.length - 44, header.getInt(40));
        assertTrue(activity.playButton2.isEnabled() && activity.stopButton2.isEnabled());
        assertEquals(R.drawable.ic_sync, icon(activity.processFileButton));
    }

    @Test
    public void exportClickedAgainWhileRunningIsInterrupted() throws Exception {
        startWith(10).processFileButton.performClick();
        Thread export = AudioTools.outputThread;
        // Waiting for a progress line makes sure the export is under way before the second click.
        waitFor(() -> text(R.id.textViewOutputFile).endsWith("% is completed"));
        activity.processFileButton.performClick();
        export.join(5000);
        assertFalse(export.isAlive());
        // The same thread object still being there shows the second click stopped the export
        // rather than starting a new one; the file left behind is under half of the full 240000
        // bytes.
        assertSame(export, AudioTools.outputThread);
        idle();
        assertEquals(R.drawable.ic_sync, icon(activity.processFileButton));
        File out = new File(Environment.getExternalStorageDirectory(), "Vectors_Output/" + activity.outputFileName);
        assertTrue(out.length() < 5 * 24000);
    }

    @Test
    public void inputPlayerPlaysPausesResumesStopsAndEndsOnCompletion() {
        start(true);
        assertPlaysPausesResumes(activity.playButton1, () -> activity.mediaPlayer1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the bundled asset lasts 2 s
        // After completion the test expects the player released to null and the play icon back.
        assertNull(activity.mediaPlayer1);
        assertEquals(R.drawable.ic_media_play, icon(activity.playButton1));
        // Stop right after play must also drop the player.
        activity.playButton1.performClick();
        activity.stopButton1.performClick();
        assertNull(activity.mediaPlayer1);
        assertEquals(R.drawable.ic_media_play, icon(activity.playButton1));
    }

    @Test
    public void outputPlayerNeedsAnExportThenPlaysPausesResumesAndStops() throws Exception {
        // Before any export the output file is missing, so the click only shows a toast and makes
        // no player.
        startWith(1).playButton2.performClick();
        assertEquals("Audio file does not exist", ShadowToast.getTextOfLatestToast());
        assertNull(activity.mediaPlayer2);
        activity.processFileButton.performClick();
        waitFor(() -> !AudioTools.outputThread.isAlive());
        idle();
        assertPlaysPausesResumes(activity.playButton2, () -> activity.mediaPlayer2);
        activity.stopButton2.performClick();
        assertNull(activity.mediaPlayer2);
        assertEquals(R.drawable.ic_media_play, icon(activity.playButton2));
    }

    @Test
    public void inputThatCannotBeOpenedShowsAnErrorAndEndsPlaybackAndExport() {
        start(true);
        String error = activity.getString(R.string.error_loading_data);
        activity.inputFileName = "none.wav"; // neither a path nor an asset
        activity.showInputFormat();
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // The icons are set to their busy look first, so seeing play and sync afterwards shows
        // that the failed decoder and export put them back.
        activity.processPlayButton.setImageResource(R.drawable.ic_media_pause);
        // run() is called on the test thread, so each task has ended before the next line; idle
        // later applies what they posted.
        new PlaybackDecoder(activity.inputFileName, activity).run();
        // Clearing the toasts here makes the final check see a toast from the export task, not one
        // from the decoder.
        ShadowToast.reset();
        activity.processFileButton.setImageResource(R.drawable.ic_media_stop);
        new WavExportTask(100, 100, activity, activity.inputFileName, new File(activity.getCacheDir(), "out.wav"), true).run();
        idle();
        assertEquals(R.drawable.ic_media_play_process, icon(activity.processPlayButton));
        assertEquals(R.drawable.ic_sync, icon(activity.processFileButton));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playersRefuseAFileThatCannotBePrepared() throws Exception {
        start(true);
        File broken = new File(Environment.getExternalStorageDirectory(), "Vectors_Output/" + activity.outputFileName);
        // Only a 4-byte RIFF tag is written, so neither player can be prepared; the same file
        // serves as the input and as the output.
        Files.write(broken.toPath(), new byte[] {'R', 'I', 'F', 'F'}); // as an interrupted export leaves it
        activity.inputFileName = broken.getPath();
        activity.playButton1.performClick();
        assertNull(activity.mediaPlayer1);
        // The toast is cleared between the two clicks so the final check belongs to the output
        // player.
        ShadowToast.reset();
        activity.playButton2.performClick();
        assertNull(activity.mediaPlayer2);
        assertEquals(activity.getString(R.string.error_loading_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void processingButtonsRefuseMissingFileAndUnsupportedFormat() {
        start(true);
        // The current threads are kept so assertSame can prove that no click started a new one.
        Thread play = AudioTools.playThread, export = AudioTools.outputThread;
        activity.inputFileName = new File(Environment.getExternalStorageDirectory(), "none.wav").getPath();
        for (ImageView button : new ImageView[] {activity.processPlayButton, activity.processFileButton}) {
            button.performClick();
            assertEquals("Audio file does not exist: " + activity.inputFileName, ShadowToast.getTextOfLatestToast());
        }
        // The input is still missing here, yet the format toast is expected, so the format check
        // must come before the file check.
        AudioTools.mimeType = "video/mp4v-es";
        for (ImageView button : new ImageView[] {activity.processPlayButton, activity.processFileButton}) {
            button.performClick();
            assertEquals("Current format does not support !", ShadowToast.getTextOfLatestToast());
        }
        assertSame(play, AudioTools.playThread);
        assertSame(export, AudioTools.outputThread);
    }

    @Test
    public void exportWithoutPermissionsOnlyRequestsThem() {
        start(false);
        Thread export = AudioTools.outputThread;
        activity.processFileButton.performClick();
        // With start(false) the permissions are not granted, so the click is expected to ask for
        // both, with request code 1, and to start no export thread.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertSame(export, AudioTools.outputThread);
    }
}
