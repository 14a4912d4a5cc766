/*
 * Single callback through which recording and file-selection commands reach RecordListener and
 * FolderListener.
 */
package app.audio;

/**
 * Receives the commands of RecordFragment and FolderFragment.
 */
public interface RecordStateListener {
  void onRecordCommand(RecordCommand command);
}
