/*
 * Robolectric tests of the pitch, tempo and volume pages of MainActivity's parameters pager. Each
 * moves a seek bar, then checks the activity's factor, the bar and its label; for pitch and tempo
 * it also checks that the default button resets them and that a full restart restores the last
 * value from saved settings. The volume test checks that its bar mirrors and writes the
 * AudioManager music stream.
 */
package com.weldalia.ts;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

import app.audio.PitchFragment;
import app.audio.TimeStretchFragment;
import app.audio.VolumeFragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

public class ParametersTest extends AppTest {

    /**
     * Destroys the activity and starts a new one, so anything checked afterwards was read back
     * from saved settings, not from the old views.
     */
    void restart() {
        controller.pause().stop().destroy();
        start(true);
    }

    PitchFragment ps() {
        return activity.parametersPagerAdapter.psFragment;
    }

    TimeStretchFragment ts() {
        return activity.parametersPagerAdapter.tsFragment;
    }

    @Test
    public void pitchBarSetsFactorAndLabelDefaultResetsAndRestartRestores() {
        start(true);
        assertEquals("100 % (norm)", ps().pitchText.getText().toString());
        // The tests expect factor = 50 + progress: progress 30 gives 80, 70 gives 120, 50 gives
        // 100 and 90 gives 140; below 100 the label says high and above it low.
        ps().pitchSeekBar.setProgress(30);
        assertEquals(80, activity.pitchFactor);
        assertEquals("80 % (high)", ps().pitchText.getText().toString());
        ps().pitchSeekBar.setProgress(70);
        assertEquals(120, activity.pitchFactor);
        assertEquals("120 % (low)", ps().pitchText.getText().toString());
        ps().defaultButton.performClick();
        assertEquals(100, activity.pitchFactor);
        assertEquals(50, ps().pitchSeekBar.getProgress());
        assertEquals("100 % (norm)", ps().pitchText.getText().toString());
        ps().pitchSeekBar.setProgress(90);
        // Progress 90 is left set before the restart, so the new activity must bring back 140 % in
        // the factor, on the bar and in the label.
        restart();
        assertEquals(140, activity.pitchFactor);
        assertEquals(90, ps().pitchSeekBar.getProgress());
        assertEquals("140 % (low)", ps().pitchText.getText().toString());
    }

    // A restored pitch whose bar does not move (back from the background; 50 % = progress 0) keeps its label
    @Test
    public void restoredPitchLabelMatchesTheValueWhenTheBarStays() {
        start(true);
        ps().pitchSeekBar.setProgress(70);
        // Pause, stop, restart and resume bring the same activity back from the background without
        // recreating it, and the label must still read 120 %.
        controller.pause().stop().restart().resume();
        idle();
        assertEquals("120 % (low)", ps().pitchText.getText().toString());
        // ProgressBar ignores setProgress to the value it already holds and calls no listener, so
        // a bar that does not move cannot be relied on to write the label.
        ps().pitchSeekBar.setProgress(0);
        restart();
        assertEquals(50, activity.pitchFactor);
        assertEquals("50 % (high)", ps().pitchText.getText().toString());
    }

    @Test
    public void tempoBarSetsFactorAndLabelDefaultResetsAndRestartRestores() {
        start(true);
        assertEquals("100 % (norm)", ts().stretchText.getText().toString());
        // Tempo uses the same mapping, factor = 50 + progress: 20 gives 70 % (faster), 80 gives
        // 130 % (slower) and 0 gives 50 %.
        ts().stretchSeekBar.setProgress(20);
        assertEquals(70, activity.stretchFactor);
        assertEquals("70 % (faster)", ts().stretchText.getText().toString());
        ts().stretchSeekBar.setProgress(80);
        assertEquals(130, activity.stretchFactor);
        assertEquals("130 % (slower)", ts().stretchText.getText().toString());
        ts().defaultButton.performClick();
        assertEquals(100, activity.stretchFactor);
        assertEquals(50, ts().stretchSeekBar.getProgress());
        assertEquals("100 % (norm)", ts().stretchText.getText().toString());
        ts().stretchSeekBar.setProgress(0);
        restart();
        assertEquals(50, activity.stretchFactor);
        assertEquals(0, ts().stretchSeekBar.getProgress());
        assertEquals("50 % (faster)", ts().stretchText.getText().toString());
    }

    @Test
    public void volumeBarShowsAndSetsTheMusicStreamVolume() {
        start(true);
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume 9 is set before the volume page exists, so the page must read the stream's
        // current volume when it is made rather than keep a default.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        // The volume page is made when its tab is shown
        ((TabLayout) activity.findViewById(R.id.tabLayoutParameters)).getTabAt(2).select();
        idle();
        VolumeFragment vf = activity.parametersPagerAdapter.volumeFragment;
        // The bar's range is the music stream's own maximum, and moving it to 3 is expected to
        // write straight through to AudioManager.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), vf.volumeSeekBar.getMax());
        assertEquals(9, vf.volumeSeekBar.getProgress());
        assertEquals("Volume: 9", vf.volumeText.getText().toString());
        vf.volumeSeekBar.setProgress(3);
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("Volume: 3", vf.volumeText.getText().toString());
    }
}
