// Stand-in for the device's microphone (android.media.AudioRecord) under Robolectric: it "hears"
// the PCM of the WAV named by the system property host.mic.wav (if set and readable; the bytes are
// used as they are, so that WAV should have the record's rate and channels), then silence, and
// delivers it at the pace of a real recording. Robolectric's ShadowAudioRecord is final, so this
// shadow replaces it rather than extending it, and keeps its min-buffer-size and start answers.
package host;

import android.media.AudioFormat;
import android.media.AudioRecord;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AudioRecord.class)
public class ShadowMicRecord {
  @RealObject private AudioRecord record;
  private byte[] heard = new byte[0]; // what the microphone picks up before silence
  private long startNanos = -1;       // set by startRecording
  private long recorded;              // bytes handed out since startRecording

  /** A quarter of a second of audio, as Robolectric's ShadowAudioRecord answers. */
  @Implementation
  protected static int native_get_min_buff_size(int sampleRate, int channelCount, int format) {
    int sampleBytes = format == AudioFormat.ENCODING_PCM_16BIT ? 2
        : format == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 0;
    return sampleBytes == 0
        ? AudioRecord.ERROR_BAD_VALUE : sampleBytes * channelCount * (sampleRate / 4);
  }

  @Implementation
  protected int native_start(int syncEvent, int sessionId) {
    String path = System.getProperty("host.mic.wav");
    Wav wav = path == null ? null : Wav.parse(path);
    if (path != null && wav == null) {
      System.err.println("host.mic.wav: not a readable 16-bit PCM WAV: " + path);
    }
    heard = wav == null ? new byte[0] : wav.pcm;
    recorded = 0;
    startNanos = System.nanoTime();
    return 0; // AudioSystem.SUCCESS
  }

  @Implementation
  protected boolean native_setInputDevice(int deviceId) {
    // Any device id is accepted and ignored here; on a device the native call routes input to that
    // device and can fail.
    return true;
  }

  @Implementation
  protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
    return record(data, offset, size, blocking);
  }

  @Implementation
  protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
    byte[] bytes = new byte[2 * size];
    int read = record(bytes, 0, bytes.length, blocking);
    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data, offset, read / 2);
    return read / 2;
  }

  @Implementation
  protected int native_read_in_direct_buffer(Object buffer, int size, boolean blocking) {
    ByteBuffer target = ((ByteBuffer) buffer).duplicate();
    byte[] bytes = new byte[Math.min(size, target.remaining())];
    int read = record(bytes, 0, bytes.length, blocking);
    target.put(bytes, 0, read);
    return read;
  }

  /**
   * Fills data[offset, offset + size) with what the microphone heard next and returns when a real
   * one would have recorded it: the time for all bytes handed out since startRecording, so reads
   * do not drift. A non-blocking read returns at once with what has been recorded by now.
   */
  private int record(byte[] data, int offset, int size, boolean blocking) {
    if (startNanos < 0) {
      return 0; // not recording
    }
    int frameBytes = 2 * record.getChannelCount();
    long bytesPerSecond = (long) frameBytes * record.getSampleRate();
    if (!blocking) {
      long ready = (System.nanoTime() - startNanos) * bytesPerSecond / 1_000_000_000L - recorded;
      size = (int) Math.max(0, Math.min(size, ready - ready % frameBytes));
    }
    int fromWav = (int) Math.max(0, Math.min(size, heard.length - recorded));
    if (fromWav > 0) {
      System.arraycopy(heard, (int) recorded, data, offset, fromWav);
    }
    // After the WAV's PCM runs out the read gives zeros, whereas a real microphone keeps
    // delivering what it picks up.
    Arrays.fill(data, offset + fromWav, offset + size, (byte) 0);
    recorded += size;
    long due = startNanos + recorded * 1_000_000_000L / bytesPerSecond;
    for (long wait; (wait = due - System.nanoTime()) > 0; ) {
      try {
        Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt(); // the reader is being stopped: give it the data now
        break;
      }
    }
    return size;
  }
}
