/*
 * Robolectric checks of MainActivity right after start: the main screen shows the bundled input
 * asset, its format and an empty output, and recreating the activity leaves the static listener
 * lists of AudioTools and the fragments at the same sizes.
 */
package com.weldalia.ts;

import static org.junit.Assert.assertEquals;

import app.audio.AudioTools;
import app.audio.FolderFragment;
import app.audio.PitchFragment;
import app.audio.RecordFragment;
import app.audio.TimeStretchFragment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void mainScreenShowsTheBundledInputAndItsFormat() {
        start(true);
        assertEquals("INP: inp8khzmono.wav", text(R.id.textViewInputFile));
        // The asset holds 2 s of 8 kHz mono 16-bit PCM.
        assertEquals("Format: audio/raw, 8000 Hz, 1 ch, time: 00:00:02", text(R.id.textViewAudioFormat));
        assertEquals("OUT: ", text(R.id.textViewOutputFile));
    }

    @Test
    public void recreatedActivityLeavesOneEntryInEachStaticListenerList() {
        start(true);
        List<List<?>> lists = Arrays.asList(AudioTools.listeners, FolderFragment.listeners,
                RecordFragment.listeners, PitchFragment.listeners, TimeStretchFragment.listeners);
        // Sizes are compared as one string, so a list that grows because the old activity's
        // listener stayed registered fails with all sizes shown.
        String sizes = lists.stream().map(List::size).collect(Collectors.toList()).toString();
        controller.recreate();
        idle();
        assertEquals(sizes, lists.stream().map(List::size).collect(Collectors.toList()).toString());
    }
}
