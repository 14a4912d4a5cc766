// Stand-in for the Android host that starts the app: under Robolectric it grants the permissions
// the user would allow, launches MainActivity and prints what the main screen shows.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import com.google.android.material.tabs.TabLayout;
import com.weldalia.ts.MainActivity;
import com.weldalia.ts.R;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(AppHost.class);
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTestHeader() + " failed:");
      System.out.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() {
    Application application = RuntimeEnvironment.getApplication();
    // Both permissions are granted up front, whereas on a device the user is asked.
    shadowOf(application).grantPermissions(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    System.out.println("Input file: " + text(activity, R.id.textViewInputFile));
    System.out.println("Audio format: " + text(activity, R.id.textViewAudioFormat));
    System.out.println("Output file: " + text(activity, R.id.textViewOutputFile));
    printTabs("Input tab", activity.findViewById(R.id.tabLayout));
    printTabs("Parameters tab", activity.findViewById(R.id.tabLayoutParameters));
  }

  private static CharSequence text(MainActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText();
  }

  private static void printTabs(String name, TabLayout tabs) {
    for (int i = 0; i < tabs.getTabCount(); i++) {
      System.out.println(name + " " + (i + 1) + ": " + tabs.getTabAt(i).getText());
    }
  }
}
