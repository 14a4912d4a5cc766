// Stand-in for the device's media extractor (android.media.MediaExtractor) under Robolectric:
// a 16-bit PCM WAV file or asset becomes one "audio/raw" track whose samples are its PCM bytes.
package host;

import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import java.io.FileDescriptor;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaExtractor.class)
public class ShadowWavExtractor extends ShadowMediaExtractor {

  @Implementation
  @Override
  protected void setDataSource(String path) {
    register(DataSource.toDataSource(path), Wav.parse(path));
    super.setDataSource(path);
  }

  @Implementation
  @Override
  protected void setDataSource(FileDescriptor fd, long offset, long length) {
    register(DataSource.toDataSource(fd, offset, length), Wav.parse(fd, offset, length));
    super.setDataSource(fd, offset, length);
  }

  /** Registers the WAV as the source's only track; anything else stays as the test left it. */
  private static void register(DataSource source, Wav wav) {
    // Only a 16-bit PCM WAV becomes a track here; the real MediaExtractor parses many container
    // formats itself.
    if (wav == null) {
      return;
    }
    // addTrack appends, so drop what an earlier open of the same source registered: the file may
    // have been rewritten since (Robolectric pinned at 4.18.1, where the map is "tracksMap").
    ReflectionHelpers.<Map<DataSource, ?>>getStaticField(ShadowMediaExtractor.class, "tracksMap")
        .remove(source);
    MediaFormat format = MediaFormat.createAudioFormat("audio/raw", wav.sampleRate, wav.channels);
    format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
    format.setLong(MediaFormat.KEY_DURATION, wav.durationUs());
    addTrack(source, format, wav.pcm);
  }
}
