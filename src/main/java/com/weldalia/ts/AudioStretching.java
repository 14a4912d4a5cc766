/*
 * Java side of a native time-stretching engine. The constructor reads the engine version and
 * initialises the engine for the given rate, channels and stretch percentage. It then stores the
 * input and output frame sizes the engine reports. SetBuffer, GetBuffer and AudioStretchReset are
 * left to callers.
 */
package com.weldalia.ts;

import android.util.Log;

public class AudioStretching
{
    private static final String TAG = "AudioStretching";

    /**
     * Any UnsatisfiedLinkError is logged and swallowed, leaving engineVersion and both frame
     * lengths at 0. The fixed 30 is passed as seqLenMs. The frame lengths are read only after
     * AudioStretchInit.
     */
    public AudioStretching(  int sampleRate, int channels, int stretchPercent ) {

        try {
            engineVersion = AudioStretchVersion() ;
            Log.d(TAG, "engine version: " + engineVersion) ;
            AudioStretchInit(sampleRate, channels, 30, stretchPercent);
            lenInputFrame  = GetLenInputFrameInByte();
            lenOutputFrame = GetLenOutputFrameInByte();
            Log.d(TAG, "lenInp: " + lenInputFrame +" lenOut: " + lenOutputFrame) ;
        } catch(UnsatisfiedLinkError e) {
            Log.e(TAG, "WARNING: Could not load function from the native library : " + e.getMessage()) ;
        }
    }
    /**
     * Stays 0 until AudioStretchVersion returns; it is logged on creation.
     */
    public float engineVersion;
    /**
     * Set from the two frame-length getters, and only if every native call before them in the
     * constructor succeeded.
     */
    public int lenInputFrame, lenOutputFrame;

    /**
     * Declared native with no Java bodies; calling one whose native code isn't linked throws
     * UnsatisfiedLinkError.
     */
    public final native float AudioStretchVersion();
    public final native int   AudioStretchInit( int sampleRate, int channels, int seqLenMs, int stretchPercent );
    public final native int   AudioStretchReset( int stretchPercent );
    public final native int   GetBuffer( byte[] outputBuffer );
    public final native int   SetBuffer( int bytesInInputBuffer, byte[] inputBuffer );
    public final native  int  GetLenInputFrameInByte();
    public final native  int  GetLenOutputFrameInByte();

}
