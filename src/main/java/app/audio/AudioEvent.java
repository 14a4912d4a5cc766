/*
 * Names the events AudioTools.dispatchEvent passes to each registered listener.
 */
package app.audio;

public enum AudioEvent {
  DecoderPlay_isFinished,
  DecoderPlayNC_isFinished,
  DecoderPlayNC_getTimePosition,
  DecoderNCToWavFile_isFinished,
  DecoderNCToWavFile_isRun,
  AudioRecorder_getTimePosition,
  AudioRecorder_isRun
}
