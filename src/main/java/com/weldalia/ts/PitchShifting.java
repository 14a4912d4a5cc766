/*
 * Java side of a native pitch shifter. The constructor reads the engine version, initializes the
 * engine with the given rate, channels and pitch percent, then reads the frame sizes in bytes. If
 * a native function cannot be linked, the UnsatisfiedLinkError is logged and the fields keep their
 * default 0.
 */
package com.weldalia.ts;

import android.util.Log;

public class PitchShifting
{
    private static final String TAG = "PitchShifting";

    public PitchShifting(  int sampleRate, int channels, int pitchPercent ) {

        try {
            engineVersion = PitchShiftVersion() ;
            Log.d(TAG, "engine version: " + engineVersion) ;
            // Passes 30 as seqLenMs; the frame sizes are read only after this init call.
            PitchShiftInit(sampleRate, channels, 30, pitchPercent);
            lenInputFrame  = GetLenInputFrameInByte();
            lenOutputFrame = GetLenOutputFrameInByte();
            Log.d(TAG, "lenInp: " + lenInputFrame +" lenOut: " + lenOutputFrame) ;
        } catch(UnsatisfiedLinkError e) {
            Log.e(TAG, "WARNING: Could not load function from the native library : " + e.getMessage()) ;
        }
    }
    public float engineVersion;
    public int lenInputFrame, lenOutputFrame;

    public final native float PitchShiftVersion();
    public final native int   PitchShiftInit( int sampleRate, int channels, int seqLenMs, int pitchPercent );
    public final native int   PitchShiftReset( int pitchPercent );
    /**
     * SetBuffer and GetBuffer move byte frames into and out of the engine.
     */
    public final native int   GetBuffer( byte[] outputBuffer );
    public final native int   SetBuffer( int bytesInInputBuffer, byte[] inputBuffer );
    public final native  int  GetLenInputFrameInByte();
    public final native  int  GetLenOutputFrameInByte();

}
