/*
 * Shows a folder browser tab and turns a picked file into the app's input. showLocalFolder first
 * requires storage and record-audio permission. It then binds the FolderLayout inside rootView and
 * opens the folder saved in preferences, falling back to the external storage root. onFileClicked
 * stores the chosen path in AudioState.inputPath, saves its parent folder for the next
 * showLocalFolder call, and notifies every registered RecordStateListener with fileSelected. The
 * fragment instance is retained across configuration changes.
 */
package app.audio;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.common.util.prefs.AppPref;

import com.weldalia.ts.FolderLayout;
import com.weldalia.ts.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderFragment extends Fragment implements View.OnClickListener, FolderItemListener {

  public static final String TAG = FolderFragment.class.getSimpleName();

  public View rootView;
  public FolderLayout folderLayout;
  public String currentPath = null;
  public String pendingPath = null;

  /**
   * Static, so shared by all instances; listeners are notified in the order they were added.
   */
  public static List<RecordStateListener> listeners  = new ArrayList<>();


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Log.d(TAG, "onActivityCreated");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Fields such as folderLayout stay with the retained instance when the activity is re-created.
    setRetainInstance(true);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    Log.d(TAG, "onDetach");
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume");
  }

  @Override
  public void onStart() {
    super.onStart();
    Log.d(TAG, "onStart");
  }

  @Override
  public void onStop() {
    super.onStop();
    Log.d(TAG, "onStop");
  }

  public void showLocalFolder() {
    Log.d(TAG, "showLocalFolder");
    File file;
    String inputPath = null;

    // When a permission is missing, the request is sent and the method returns with folderLayout
    // still null, so a later call goes through this branch again.
    if (folderLayout == null) {
      // Get permissions
      FragmentActivity activity = getActivity();
      int storagePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      int audioPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
      if (storagePermission != PackageManager.PERMISSION_GRANTED || audioPermission != PackageManager.PERMISSION_GRANTED) {
        String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(activity, permissions, 1);
        return;
      }
      folderLayout = rootView.findViewById(R.id.localfolders);
      folderLayout.setIFolderItemListener(this);
      inputPath = AppPref.getPrefs(getContext()).getString("input_folder_", "/");
      file = new File(inputPath);
      // Example: a saved folder that was deleted fails both exists() and isDirectory(), so the
      // storage root is used; the default "/" is replaced the same way.
      if (!(file.exists() || file.isDirectory()) || inputPath.contentEquals("/")) {
        inputPath = Environment.getExternalStorageDirectory().getAbsolutePath();
      }
      Log.d(TAG, "showLocalFolder, inputPath: " + inputPath);
    } else {
      inputPath = AppPref.getPrefs(getContext()).getString("input_folder_", "/");
      file = new File(inputPath);
      if (!(file.exists() || file.isDirectory()) || inputPath.contentEquals("/")) {
        inputPath = Environment.getExternalStorageDirectory().getAbsolutePath();
      }
      Log.d(TAG, "showLocalFolder, inputPath:: " + inputPath);
    }
    folderLayout.setDir(inputPath);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.tab_files_fragment, container, false);

    // Runs after rootView is set, since showLocalFolder looks up the folder view inside it.
    showLocalFolder();

    return rootView;
  }

  @Override
  public void onClick(View v) {
    Log.d(TAG, "onClick");
  }

  @Override
  public void onCannotFileRead(File file) {
    new AlertDialog.Builder(getActivity())
      .setTitle("[" + file.getName() + "] folder can't be read!")
      .setPositiveButton("OK", new DismissClickListener(this))
      .show();
  }

  @Override
  public void onFileClicked(File file) {
    // The picked file becomes the input, and its folder is where the browser opens next time.
    AudioState.inputPath = file.getAbsolutePath();
    // The key matches the one showLocalFolder reads, so the browser reopens in this file's folder.
    AppPref.getPrefs(getContext()).edit().putString("input_folder_", file.getParent()).apply();
    // Runs after inputPath is set, so listeners can read the new path.
    for (int i = 0; i < listeners.size(); i++) {
      listeners.get(i).onRecordCommand(RecordCommand.fileSelected);
    }
  }
}
