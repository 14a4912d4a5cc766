/*
 * Robolectric tests of MainActivity's options menu: the about dialog's links and rating button,
 * and the folders dialog with its save, default and cancel buttons. Each test first calls
 * start(true) from AppTest, then opens a menu item and acts on the latest AlertDialog. Results are
 * checked in three places at once: the activity's folder fields, the stored preferences and the
 * directories under external storage. Started VIEW intents are taken from Robolectric's queue one
 * per click, so clicks and next() calls must stay paired.
 */
package com.weldalia.ts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import app.audio.AudioTools;
import app.audio.RecordFragment;
import app.common.util.prefs.SettingsUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class MenuTest extends AppTest {

    /**
     * Selects the menu item with the given id and returns the most recent dialog Robolectric has
     * seen; if the item opened none, that is an earlier dialog or null, so callers must pick items
     * that show one.
     */
    AlertDialog open(int item) {
        activity.onOptionsItemSelected(new RoboMenuItem(item));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Opens the folders dialog from the save item and types both names without pressing a button,
     * so each test chooses whether to save, reset or cancel.
     */
    AlertDialog folders(String out, String rec) {
        AlertDialog d = open(R.id.action_save);
        ((EditText) d.findViewById(R.id.etOutDirectory)).setText(out);
        ((EditText) d.findViewById(R.id.etRecordDirectory)).setText(rec);
        return d;
    }

    /**
     * Checks both the activity's in-memory folders and the values stored under the two preference
     * keys, so a value that is shown but not saved, or saved but not applied, fails.
     */
    void assertFolders(String out, String rec) {
        SharedPreferences p = SettingsUtils.getPreferences(activity);
        assertEquals(out, activity.outputFolder);
        assertEquals(rec, activity.recordFolder);
        assertEquals(out, p.getString("output_folder_", null));
        assertEquals(rec, p.getString("record_folder_", null));
    }

    /**
     * Idling after the click lets the work the click posts to the main looper finish before the
     * caller asserts.
     */
    void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    /**
     * Each call removes the next started activity from Robolectric's queue, so the calls must
     * follow the clicks one for one and in the same order.
     */
    String next() {
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    @Test
    public void aboutShowsVersionOpensLinksAndRates() {
        start(true);
        AlertDialog d = open(R.id.action_about);
        assertEquals("Version 1.0", ((TextView) d.findViewById(R.id.textViewVersion)).getText().toString());
        d.findViewById(R.id.textViewUrl).performClick();
        assertEquals("https://example.com/", next());
        d.findViewById(R.id.textViewUrlPrivacyPolicy).performClick();
        assertEquals("https://example.com/privacy", next());
        d.findViewById(R.id.textViewUrlUserAgreement).performClick();
        assertEquals("https://example.com/agreement", next());
        // With no activity check yet, the neutral button's market URI is started as it is.
        press(d, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("market://details?id=com.weldalia.ts", next());
        // Without a store app the page opens in a browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.weldalia.ts"));
        // checkActivities(true) makes startActivity fail for an intent that no activity resolves,
        // so the market URI fails and only this web intent, given a bare ResolveInfo, can be
        // started.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        press(open(R.id.action_about), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(web.getDataString(), next());
    }

    @Test
    public void savedFoldersTakeExportAndRecordingAndSurviveRestart() throws Exception {
        start(true);
        File ext = Environment.getExternalStorageDirectory();
        // The spaces around MyOut are expected to be trimmed, so the saved name and the directory
        // made are both MyOut.
        press(folders(" MyOut ", "MyRec"), AlertDialog.BUTTON_POSITIVE);
        assertFolders("MyOut", "MyRec");
        assertTrue(new File(ext, "MyOut").isDirectory() && new File(ext, "MyRec").isDirectory());
        // The export is expected to keep the bundled input's file name inside the new output
        // folder.
        File out = new File(ext, "MyOut/inp8khzmono.wav");
        activity.findViewById(R.id.fabProcessToFile).performClick();
        waitFor(() -> text(R.id.textViewOutputFile).equals("OUT: " + out.getPath()));
        assertTrue(out.isFile());
        // Recording goes to the new record folder.
        RecordFragment recorder = activity.inputPagerAdapter.recordFragment;
        recorder.recordButton.performClick();
        // recordThread is read right after the first click, so the thread joined below is the one
        // that writes the file; about 300 ms is recorded before the stop click.
        Thread recording = AudioTools.recordThread;
        Thread.sleep(300);
        recorder.recordButton.performClick();
        recording.join(5000);
        File rec = new File(ext, "MyRec/" + recorder.recordFileName);
        assertTrue(rec.isFile());
        assertEquals("INP: " + rec.getPath(), text(R.id.textViewInputFile));

        controller.pause().stop().destroy();
        // The restarted app makes the saved folders again.
        for (File f : new File[] {out, rec, out.getParentFile(), rec.getParentFile()}) f.delete();
        start(true);
        assertFolders("MyOut", "MyRec");
        assertTrue(new File(ext, "MyOut").isDirectory() && new File(ext, "MyRec").isDirectory());
    }

    @Test
    public void defaultBringsTheDefaultFoldersBack() {
        start(true);
        // Saving A and B first makes the reset visible: the dialog must reopen with them, and only
        // the neutral button brings back the defaults.
        press(folders("A", "B"), AlertDialog.BUTTON_POSITIVE);
        AlertDialog d = open(R.id.action_save);
        // The dialog opens with the saved names.
        EditText out = d.findViewById(R.id.etOutDirectory), rec = d.findViewById(R.id.etRecordDirectory);
        assertEquals("A", out.getText().toString());
        assertEquals("B", rec.getText().toString());
        // The neutral button rewrites the fields of the still-open dialog and also saves and
        // applies the defaults, as assertFolders checks.
        press(d, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Vectors_Output", out.getText().toString());
        assertEquals("Vectors_Record", rec.getText().toString());
        assertFolders("Vectors_Output", "Vectors_Record");
    }

    @Test
    public void cancelChangesNothing() {
        start(true);
        AlertDialog d = folders("X", "Y");
        press(d, AlertDialog.BUTTON_NEGATIVE);
        // Cancel closes the dialog, leaves the activity on its default folders, stores no
        // preference key and makes no directory X.
        assertFalse(d.isShowing());
        assertEquals("Vectors_Output", activity.outputFolder);
        assertEquals("Vectors_Record", activity.recordFolder);
        assertFalse(SettingsUtils.getPreferences(activity).contains("output_folder_"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "X").exists());
    }
}
