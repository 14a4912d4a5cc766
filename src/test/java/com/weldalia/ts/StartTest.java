package com.weldalia.ts;

import static org.junit.Assert.assertEquals;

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
}
