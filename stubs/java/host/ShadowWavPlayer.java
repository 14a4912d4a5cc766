// Stand-in for the device's media player (android.media.MediaPlayer) under Robolectric: a 16-bit
// PCM WAV file or asset plays for its real duration (getDuration, completion after that time).
package host;

import android.media.MediaPlayer;
import java.io.FileDescriptor;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Unlike MediaPlayer, which reads many formats, this stub learns a duration only from 16-bit PCM
 * WAV; any other source falls to ShadowMediaPlayer's rules.
 */
@Implements(MediaPlayer.class)
public class ShadowWavPlayer extends ShadowMediaPlayer {

  @Implementation
  @Override
  protected void setDataSource(String path) throws IOException {
    register(DataSource.toDataSource(path), Wav.parse(path));
    super.setDataSource(path);
  }

  @Implementation
  @Override
  protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
    register(DataSource.toDataSource(fd, offset, length), Wav.parse(fd, offset, length));
    super.setDataSource(fd, offset, length);
  }

  /** Not a WAV: left alone, so the super behaviour (unknown source throws) applies. */
  private static void register(DataSource source, Wav wav) {
    if (wav != null) {
      addMediaInfo(source, new MediaInfo((int) (wav.durationUs() / 1000), 0));
    }
  }
}
