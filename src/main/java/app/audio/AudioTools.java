package app.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.weldalia.ts.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared static state for one decode and one recording at a time: all fields are static, so every
 * caller sees and changes the same decoder, extractor, track and recorder.
 */
public class AudioTools {

  public static String mimeType = "audio/raw";
  public static int sampleRate  = 8000;
  public static int channelCount = 1;

  public static long durationUs;
  public static MediaExtractor extractor;

  public static MediaCodec decoder;
  public static ByteBuffer[] inputBuffers;
  public static ByteBuffer[] outputBuffers;       // for streams
  public static MediaCodec.BufferInfo bufferInfo; // for streams Meta info about the ByteBuffer
  public static boolean inputEos;                 // for streams
  public static boolean outputEos;                // for streams
  public static long timeoutUs = 1000;            // dequeue timeout for the codec buffers

  public static int bytesPerSample = 2;
  public static boolean playbackPaused;
  public static Thread playThread;
  public static Thread outputThread;
  public static AudioTrack audioTrack;

  public static boolean isRecording;
  public static Thread recordThread;
  public static AudioRecord audioRecord;
  public static int recordSampleRate = 8000;
  public static int recordChannels = 1;
  public static long recordedBytes;
  public static int speedFactor = 100;
  public static int pitchPercent = 100;

  public static List<AudioEventListener> listeners  = new ArrayList<>();
  public static void dispatchEvent(AudioEvent event) {
    // Listeners run on the dispatching thread, in the order they were added.
    for (int i = 0; i < listeners.size(); i++) {    // Observer pattern
      listeners.get(i).onEvent(event);
    }
  }

  public static int exportPercent = 0;
  public static long positionUs = 0;
  public static long seekPosition = 0;   // playback position of the processed track, microseconds

  public static String getTempRecordPath() {
    String defaultFolderName = "AudioRecorder";
    String defaultFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
    File appFolder = new File(defaultFolder, defaultFolderName);
    if (!appFolder.exists() && !appFolder.isDirectory()) {
      appFolder.mkdirs();
    }
    final File fileName = new File(appFolder, "record_temp.raw");
    if (fileName.exists()) {
      fileName.delete();
    }
    return appFolder.getAbsolutePath() + "/" + "record_temp.raw";
  }

  // WAV file access
  public static void writeWavHeader(DataOutputStream out, int encoding, int sampleRate,
                                    int channels, int bitDepth, int rawSize) {
    // Side effect: this overwrites the static bytesPerSample, e.g. bitDepth 16 gives 2.
    bytesPerSample = bitDepth / 8;
    // Example: 48000 Hz mono 16-bit gives 48000 * 1 * 2 = 96000 bytes per second and a block align
    // of 2.
    int avgByteRate = sampleRate * (channels * bytesPerSample);
    int blockAlign = channels * bytesPerSample;
    try {
      writeAscii(out, "RIFF");
      // 36 is "WAVE" (4) plus the fmt chunk header and body (8 + 16) plus the data chunk header
      // (8).
      writeIntLE(out, 36 + rawSize);
      writeAscii(out, "WAVE");
      writeAscii(out, "fmt ");
      writeIntLE(out, 16); // FMT chunk size
      // write(int) keeps only the low 8 bits, so two writes give a 16-bit little-endian field.
      out.write(encoding >> 0); // Audio format
      out.write(encoding >> 8);
      out.write(channels >> 0);
      out.write(channels >> 8);
      writeIntLE(out, sampleRate);
      writeIntLE(out, avgByteRate);
      out.write(blockAlign >> 0);
      out.write(blockAlign >> 8);
      out.write(bitDepth >> 0);
      out.write(bitDepth >> 8);
      writeAscii(out, "data");
      writeIntLE(out, rawSize); // data chunk size
    } catch (IOException e) {
      // IO errors are printed and not rethrown, so the caller cannot tell how much of the header
      // was written.
      e.printStackTrace();
    }
  }

  public static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
    out.write(bytes);
  }

  public static void closeStream(DataOutputStream out) {
    try {
      out.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * WAV needs little-endian, while DataOutputStream.writeInt is big-endian. Example: 0x12345678 is
   * written as 78 56 34 12.
   */
  public static void writeIntLE(DataOutputStream output, int value) throws IOException {
    output.write(value >> 0);
    output.write(value >> 8);
    output.write(value >> 16);
    output.write(value >> 24);
  }

  /**
   * Writes only the low byte of each char, so this is only for ASCII chunk tags.
   */
  public static void writeAscii(DataOutputStream output, String chars) throws IOException {
    for (int i = 0; i < chars.length(); i++) {
      output.write(chars.charAt(i));
    }
  }

  public static long getRecordTimeUs() {
    // 2 bytes per sample. Example: 96000 bytes at 48000 Hz mono gives 1000000 us. recordSampleRate and recordChannels must be nonzero.
    return recordedBytes * 1000000
      / (recordSampleRate * 2 * recordChannels);
  }

  public static Boolean isPlaying() {
    // True only while the play thread is alive.
    return playThread != null && playThread.isAlive();
  }

  // Decoder without output audio thread
  // dequeueInputBuffer <- readSampleData <--- source stream
  // queueInputBuffer   -> in MediaCodec
  // dequeueOutputBuffer -> get from MediaCodec
  // get ByteBuffer from dequeueOutputBuffer -> releaseOutputBuffer

  public static byte[] decodeChunk() {
    // One pump step. It returns decoded bytes, or null when no output is ready on this call.
    // decoder, extractor, inputBuffers, outputBuffers and bufferInfo must already be set.
    Log.d("AudioTools", "=================decoderProcessOutPutRawBuffer");

    // read input data
    if (!inputEos) {
      int inIndex = decoder.dequeueInputBuffer(timeoutUs);       // -1 if none dequeueInputBuffers available
      if (inIndex >= 0) { // an input buffer is available

        ByteBuffer buffer = inputBuffers[inIndex];
        Log.d("AudioTools", buffer + ", " + inIndex + ", " + buffer.position());
        int sampleSize = extractor.readSampleData(buffer, 0);  // ByteBuffer - put data in input clster buffer
        long presentationTimeUs = 0;
        // At the end an empty buffer is still queued with END_OF_STREAM, so the codec flushes its
        // remaining output. inputEos stops any further input.
        if (sampleSize < 0) {                                      // no more data
          Log.d("AudioTools", "input EOS.");
          inputEos = true;
          sampleSize = 0;
        } else {
          presentationTimeUs = extractor.getSampleTime();          // timestamp of the current sample
        }
        decoder.queueInputBuffer(inIndex,                           // clster buffer id
          0,                                        // offset
          sampleSize,                               // size of the sample data
          presentationTimeUs,                       // from extractor.getSampleTime()
          inputEos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

        // Advance only after a real sample was queued.
        if (!inputEos) {
          extractor.advance();                                      // move to next cluster in source media audio stream
        }
      }
    }

    // retrieving output data
    int outIndex = decoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
    if (outIndex >= 0) {
      ByteBuffer outBuffer = outputBuffers[outIndex];
      // The buffer goes back to the codec below, so its bytes are copied out first.
      byte[] chunk = new byte[bufferInfo.size];
      int position = outBuffer.position();
      outBuffer.get(chunk);                       // make a copy of output buffered audio data in
      outBuffer.position(position);                 // restore the buffer position before 'releaseOutputBuffer'
      decoder.releaseOutputBuffer(outIndex, false);   // release buffer 'outIndex' in internal codec queue, all data that buffer is copied to 'chunk'

      if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
        Log.d("AudioTools", "output eos.");
        outputEos = true;
      }
      return chunk;
    }
    // The cached output array is stale after this. Indexes from later calls must use the refreshed
    // array.
    if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
      Log.d("AudioTools", "output buffer changed.");
      outputBuffers = decoder.getOutputBuffers();
    } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
      Log.d("AudioTools", "output format changed. " + decoder.getOutputFormat());
    }
    return null;
  }

  /**
   * A name containing "/" is opened as a file path. Any other name is opened as an asset.
   */
  public static void loadAudioSource(Context context, String inFileName) {

    // This local shadows the static extractor field, which stays unchanged here.
    MediaExtractor extractor = new MediaExtractor();
    try {
      if (inFileName.contains("/")) {
        extractor.setDataSource(inFileName);
      } else {
        try (AssetFileDescriptor afd  = context.getAssets().openFd(inFileName)) {
          extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
      }
    } catch (IOException e) {
      // Nothing was read: the format fields keep their values.
      Toast.makeText(context, R.string.error_loading_data, Toast.LENGTH_SHORT).show();
      e.printStackTrace();
      return;
    }
    MediaFormat format = extractor.getTrackFormat(0);

    int trackCount = extractor.getTrackCount();
    // mimeType ends up as the last track's type, while format comes from track 0.
    for (int i = 0; i < trackCount; i++) {
      mimeType = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
    }

    // Only raw and MPEG tracks set duration, rate and channels. For any other type they are 0, and
    // readers must treat 0 as unknown.
    if (mimeType.startsWith("audio/raw") || mimeType.startsWith("audio/mpeg")) {

      durationUs   = format.getLong("durationUs");
      sampleRate = format.getInteger("sample-rate");
      channelCount = format.getInteger("channel-count");
    } else {
      durationUs   = 0;
      sampleRate   = 0;
      channelCount = 0;
    }
  }
}
