/*
 * Commands that RecordListener and FolderListener switch on: FolderListener acts only on
 * fileSelected, while RecordListener refreshes the format line on every command.
 */
package app.audio;

/**
 * Commands sent to RecordStateListener by RecordFragment and FolderFragment.
 */
public enum RecordCommand {
  runFileRecord,
  stopFileRecord,
  fileSelected
}
