/*
 * setDir lists a folder into items and the ListView's adapter, and onItemClick uses the clicked
 * row to decide whether to go down, go up, or report to folderListener. items and the adapter rows
 * are the same list, so a click position indexes items directly. currentDir is the folder that the
 * list describes.
 */
package com.weldalia.ts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.audio.FolderItemListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folder browser: the path of the shown folder, an entry to go up, then its sub-folders (ending
 * in "/") and its files. A folder is opened on click; a file, or a folder that can't be read, is
 * handed to the FolderItemListener.
 */
public class FolderLayout extends LinearLayout implements AdapterView.OnItemClickListener {

    public FolderItemListener folderListener;
    public TextView pathView;
    public ListView listView;
    public File currentDir;
    /**
     * Row 0 is always "../". Folder names carry a trailing "/", which is how onItemClick tells
     * them apart from files.
     */
    public List<String> items = new ArrayList<>();

    public FolderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.folder_view, this, true);
        pathView = findViewById(R.id.textViewFolderPath);
        listView = findViewById(R.id.listViewFolder);
        listView.setOnItemClickListener(this);
    }

    public void setIFolderItemListener(FolderItemListener listener) {
        folderListener = listener;
    }

    public void setDir(String path) {
        currentDir = new File(path);
        pathView.setText(currentDir.getAbsolutePath());
        List<String> folders = new ArrayList<>();
        List<String> files = new ArrayList<>();
        // listFiles returns null when the path is not a folder or can't be listed; the list then
        // holds only "../".
        File[] entries = currentDir.listFiles();
        for (File f : entries == null ? new File[0] : entries) {
            if (f.isDirectory()) folders.add(f.getName() + "/");
            else files.add(f.getName());
        }
        // Natural String order puts upper case before lower case, so "Album/" comes before "sub/".
        // Folders always come before files.
        folders.sort(null);
        files.sort(null);
        items = new ArrayList<>(Arrays.asList("../"));
        items.addAll(folders);
        items.addAll(files);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = items.get(position);
        // Row 0 is the parent of the absolute path; at the file-system root the parent is null and
        // the click is ignored.
        File file = position == 0 ? currentDir.getAbsoluteFile().getParentFile() : new File(currentDir, name);
        if (file == null) {
            return;
        }
        if (position > 0 && !name.endsWith("/")) {
            folderListener.onFileClicked(file);
        } else if (file.canRead() && file.listFiles() != null) {
            setDir(file.getAbsolutePath());
        } else {
            folderListener.onCannotFileRead(file);
        }
    }
}
