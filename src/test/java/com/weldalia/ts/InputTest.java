/*
 * Robolectric tests of the input side. They cover the folder browser's listing, navigation and
 * file choice, the unreadable-folder dialog, and recording to a WAV that becomes the input. They
 * also cover a record folder that can't be made and the behaviour before permissions are granted.
 * Files are made under the emulated external storage and checked through the browser's fields and
 * the main screen's text views.
 */
package com.weldalia.ts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;

import app.audio.AudioTools;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class InputTest extends AppTest {

    /**
     * Test folder under the emulated storage root; the browsing tests fill it before starting the
     * activity.
     */
    final File root = new File(Environment.getExternalStorageDirectory(), "music");

    /**
     * The fragment's FolderLayout, which is null while permissions are missing, as the last test
     * checks.
     */
    FolderLayout browser() {
        return activity.inputPagerAdapter.folderFragment.folderLayout;
    }

    void click(String item) {
        // Finds the row by its shown text, so folder names must include their trailing "/"; idle
        // then lets posted dialogs and view updates run.
        browser().listView.performItemClick(null, browser().items.indexOf(item), 0);
        idle();
    }

    @Test
    public void browserListsOpensSubFolderGoesUpAndPicksWav() throws Exception {
        toneWav(new File(root, "b.wav"), 8000, 440, 3);
        toneWav(new File(root, "sub/inner.wav"), 8000, 440, 1);
        new File(root, "a.txt").createNewFile();
        new File(root, "Album").mkdirs();
        start(true);
        browser().setDir(root.getPath());
        assertEquals(root.getPath(), browser().pathView.getText().toString());
        // The parent row comes first, then folders with upper case first, then files; a.txt is
        // listed even though it is not audio.
        assertEquals(Arrays.asList("../", "Album/", "sub/", "a.txt", "b.wav"), browser().items);
        click("sub/");
        assertEquals(new File(root, "sub").getPath(), browser().pathView.getText().toString());
        assertEquals(Arrays.asList("../", "inner.wav"), browser().items);
        click("../");
        assertEquals(root.getPath(), browser().pathView.getText().toString());
        click("b.wav");
        String wav = new File(root, "b.wav").getPath();
        assertEquals(wav, activity.inputFileName);
        assertEquals("INP: " + wav, text(R.id.textViewInputFile));
        // 8000 samples per second for 3 s shows as 00:00:03.
        assertEquals("Format: audio/raw, 8000 Hz, 1 ch, time: 00:00:03", text(R.id.textViewAudioFormat));
        // The browser opens next time in the folder of the picked file
        controller.pause().stop().destroy();
        start(true);
        assertEquals(root.getPath(), browser().pathView.getText().toString());
    }

    @Test
    public void folderThatCannotBeReadShowsTheDialog() {
        new File(root, "gone").mkdirs();
        start(true);
        browser().setDir(root.getPath());
        // Deleted after the listing, so the row is still shown but can no longer be listed when
        // clicked.
        new File(root, "gone").delete();
        click("gone/");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("[gone] folder can't be read!", shadowOf(dialog).getTitle().toString());
        // The failed folder is not opened, so the browser stays on root.
        assertEquals(root.getPath(), browser().pathView.getText().toString());
    }

    @Test
    public void recordingWritesTheHeardPcmAsWavAndMakesItTheInput() throws Exception {
        // 0.5 s of 1000 Hz at 48000 Hz is 24000 samples, or 48000 data bytes after the 44-byte
        // header.
        File mic = toneWav(new File(RuntimeEnvironment.getApplication().getCacheDir(), "mic.wav"), 48000, 1000, 0.5);
        // Set only for this test and cleared in finally, so later tests start without it.
        System.setProperty("host.mic.wav", mic.getPath());
        try {
            start(true);
            activity.inputPagerAdapter.recordFragment.recordButton.performClick();
            // Kept in a local so that the liveness check below sees this recording's thread after
            // the stop click.
            Thread recorder = AudioTools.recordThread;
            // Longer than the 0.5 s tone; the comparison below looks only at the first fed.length
            // bytes.
            Thread.sleep(1000);
            activity.inputPagerAdapter.recordFragment.recordButton.performClick();
            // Checked right after the stop click, so stopping must wait for the recording thread
            // to end before it returns.
            assertFalse("the recorder is released while its thread may read", recorder.isAlive());
        } finally {
            System.clearProperty("host.mic.wav");
        }
        File[] records = new File(Environment.getExternalStorageDirectory(), "Vectors_Record").listFiles();
        assertEquals(1, records.length);
        assertTrue(records[0].getName(), records[0].getName().matches("record\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.wav"));
        byte[] wav = Files.readAllBytes(records[0].toPath());
        ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The RIFF size is the file length minus the 8-byte RIFF header; the data size checked
        // below is the length minus the full 44 bytes.
        assertEquals(wav.length - 8, h.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        assertEquals(1, h.getShort(20));
        assertEquals(1, h.getShort(22));
        assertEquals(48000, h.getInt(24));
        // Byte rate is 48000 × 1 channel × 2 bytes = 96000; block align is 1 × 2 = 2.
        assertEquals(96000, h.getInt(28));
        assertEquals(2, h.getShort(32));
        assertEquals(16, h.getShort(34));
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(wav.length - 44, h.getInt(40));
        byte[] fed = Files.readAllBytes(mic.toPath());
        // Only the first fed.length bytes are compared, since the recording may run past the end
        // of the tone.
        assertArrayEquals(Arrays.copyOfRange(fed, 44, fed.length), Arrays.copyOfRange(wav, 44, fed.length));
        assertEquals("INP: " + records[0].getPath(), text(R.id.textViewInputFile));
        assertTrue(text(R.id.textViewAudioFormat).startsWith("Format: audio/raw, 48000 Hz, 1 ch, time: "));
    }

    @Test
    public void recordFolderThatCannotBeMadeStartsNoRecording() throws Exception {
        // A plain file with the record folder's name, so the folder can't be made.
        new File(Environment.getExternalStorageDirectory(), "Vectors_Record").createNewFile();
        start(true);
        activity.inputPagerAdapter.recordFragment.recordButton.performClick();
        assertEquals("Record file could not be created", ShadowToast.getTextOfLatestToast());
        assertFalse(AudioTools.isRecording);
        // The input keeps its initial name because no recording started.
        assertEquals("INP: inp8khzmono.wav", text(R.id.textViewInputFile));
    }

    @Test
    public void clicksWithoutPermissionsOnlyRequestThem() {
        start(false);
        // Without grants the browser is never made.
        assertNull(browser());
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        List<String> both = Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(both, Arrays.asList(asked.requestedPermissions));
        activity.inputPagerAdapter.recordFragment.recordButton.performClick();
        PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // A new request object shows that the record click asked for permissions again instead of
        // recording.
        assertNotSame(asked, again);
        assertEquals(both, Arrays.asList(again.requestedPermissions));
        assertFalse(AudioTools.isRecording);
        // list() would return null if the folder were missing, so this also expects the folder
        // itself to exist and be empty.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "Vectors_Record").list().length);
        // Once granted, showing the files tab again binds the browser
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(both.toArray(new String[0]));
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Tab 1 is selected first, because selecting the already selected tab 0 would only reach
        // the empty onTabReselected and never bind the browser.
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        idle();
        // The browser now shows the storage root.
        assertEquals(Environment.getExternalStorageDirectory().getPath(), browser().pathView.getText().toString());
    }
}
