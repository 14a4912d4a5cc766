/*
 * Shared static input and output paths, plus tempo and pitch percentages defaulting to 100.
 */
package app.audio;

public class AudioState {

  public static String inputPath;
  public static String outputPath;
  public static int tempoFactor = 100;
  public static int pitchFactor = 100;

}
