/*
 * Callbacks that FolderLayout makes when a file row is clicked or when a folder's contents can't
 * be listed.
 */
package app.audio;

import java.io.File;

/**
 * Told by FolderLayout when a folder can't be read or a file is clicked.
 */
public interface FolderItemListener {
  void onCannotFileRead(File file);
  void onFileClicked(File file);
}
