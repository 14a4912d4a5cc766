// Stand-in for the device's media under Robolectric: the WAV reader shared by the media shadows
// (ShadowWavExtractor, ShadowWavPlayer, ShadowMicRecord). It reads 16-bit PCM WAV files only.
package host;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Reads only 16-bit PCM WAV, while Android's media stack also decodes other formats and bit
 * depths; for those, and on any read error, parse gives null instead of throwing. Durations round
 * down to whole microseconds, so 22050 stereo frames at 44100 Hz give 500000.
 */
final class Wav {
  final int sampleRate;
  final int channels;
  final byte[] pcm; // little-endian 16-bit samples, whole frames only

  private Wav(int sampleRate, int channels, byte[] pcm) {
    this.sampleRate = sampleRate;
    this.channels = channels;
    this.pcm = pcm;
  }

  long frames() {
    return pcm.length / (2L * channels);
  }

  long durationUs() {
    return frames() * 1_000_000L / sampleRate;
  }

  /** The WAV at path, or null if it is missing, unreadable or not 16-bit PCM WAV. */
  static Wav parse(String path) {
    try {
      return parse(Files.readAllBytes(Paths.get(path)));
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  /**
   * The WAV stored in fd at [offset, offset + length) (length < 0: to the end), or null. Reads with
   * positional reads, so the fd is neither moved nor closed.
   */
  static Wav parse(FileDescriptor fd, long offset, long length) {
    try {
      // A stream made from an fd is not closed when dropped; closing it would close the fd.
      FileChannel channel = new FileInputStream(fd).getChannel();
      long size = length >= 0 ? length : channel.size() - offset;
      ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(size, Integer.MAX_VALUE - 8));
      while (buffer.hasRemaining()
          && channel.read(buffer, offset + buffer.position()) > 0) { }
      return parse(Arrays.copyOf(buffer.array(), buffer.position()));
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  /** Walks the RIFF chunks for "fmt " and "data"; null unless PCM (or extensible) with 16 bits. */
  static Wav parse(byte[] file) {
    ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
    if (file.length < 12 || !tag(file, 0, "RIFF") || !tag(file, 8, "WAVE")) {
      return null;
    }
    int rate = 0, channels = 0, bits = 0, format = 0;
    for (int pos = 12; pos + 8 <= file.length; ) {
      long size = b.getInt(pos + 4) & 0xFFFFFFFFL;
      int body = pos + 8;
      if (tag(file, pos, "fmt ") && size >= 16 && body + 16 <= file.length) {
        format = b.getShort(body) & 0xFFFF;
        channels = b.getShort(body + 2) & 0xFFFF;
        rate = b.getInt(body + 4);
        bits = b.getShort(body + 14) & 0xFFFF;
      } else if (tag(file, pos, "data")) {
        if ((format != 1 && format != 0xFFFE) || bits != 16 || channels < 1 || rate < 1) {
          return null;
        }
        // Writers that never fix the size up (0, -1 or too big) get the rest of the file.
        long available = file.length - body;
        long end = body + (size == 0 || size > available ? available : size);
        int frameBytes = 2 * channels;
        end -= (end - body) % frameBytes;
        return new Wav(rate, channels, Arrays.copyOfRange(file, body, (int) end));
      }
      pos = (int) Math.min(file.length, body + size + (size & 1)); // chunks are padded to even
    }
    return null;
  }

  private static boolean tag(byte[] file, int pos, String tag) {
    for (int i = 0; i < 4; i++) {
      if (pos + i >= file.length || file[pos + i] != tag.charAt(i)) {
        return false;
      }
    }
    return true;
  }
}
