/*
 * Static format fields filled while recording and read by RecordListener to build the main
 * screen's format line; unset strings print as null.
 */
package app.audio;

/**
 * Format of the current recording, filled by RecordFragment for the main screen.
 */
public class DisplayInfo {

  public static String mimeType;
  public static int sampleRate;
  public static int channelCount;
  public static String timeText;

}
