/*
 * Lets the user browse external storage and pick one file, returning its path, name and file Uri
 * to the caller through the activity result. onCreate reads an optional list of allowed
 * extensions, builds a filter from it and lists the storage root. Each tap on a folder or on ".."
 * changes currentDir and re-lists it. The back key walks up to the parent until it reaches the
 * storage root. Choosing a file sets RESULT_OK with the extras and finishes; any other exit leaves
 * the RESULT_CANCELED set in onCreate.
 */
package com.smart.filechooser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooser extends GroupsBaseActivity implements
        AdapterView.OnItemClickListener {
    private File selectedFile;
    private ArrayList<String> filterExtensions;
    private FileFilter fileFilter;
    private String rootName;
    private File currentDir;
    private FileAdapter adapter;
    private ListView listView;
    private TextView titleText;
    private LinearLayout titleBarLeftButton;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filechooser);

        restoreConnection();

        final Bundle extras = getIntent().getExtras();

        if ((extras != null)
                && (extras.getStringArrayList("filterFileExtension") != null)) {
            filterExtensions = extras
                    .getStringArrayList("filterFileExtension");

            // Accepts every directory and any file whose suffix, from the last dot inclusive, is
            // in the list: "song.mp3" yields ".mp3", so list entries must include the leading dot.
            // Names without a dot are rejected.
            fileFilter = new FileFilter() {

                public boolean accept(File file) {

                    return file.isDirectory()
                            || (file.getName().contains(".") && filterExtensions
                                    .contains(file.getName().substring(
                                            file.getName().lastIndexOf("."))));

                }

            };
        }

        rootName = Environment.getExternalStorageDirectory().getName();
        String defaultPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath();

        currentDir = new File(defaultPath);

        listDirectory(currentDir);

        // The default result is set to cancelled, so leaving by back key or title button reports
        // no selection; only onItemClick overrides it.
        this.setResult(RESULT_CANCELED);
    }

    private void restoreConnection() {
        listView = (ListView) findViewById(R.id.list);
        titleBarLeftButton = (LinearLayout) this
                .findViewById(R.id.groups_titlebar_left_btn);
        titleBarLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView) this
                .findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("选择文件");
    }

    @Override
    public void onUserChanged(boolean isCurrent) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back finishes the activity at the external storage root, or where there is no
            // parent. Otherwise it moves one level up, so the user cannot climb above storage with
            // the back key.
            if (currentDir.getAbsolutePath().equals(Environment
                    .getExternalStorageDirectory().getAbsolutePath())
                    || (currentDir.getParentFile() == null)) {
                this.finish();
            } else {
                currentDir = currentDir.getParentFile();
                listDirectory(currentDir);

            }

        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Builds the entries for one directory, with folders first and then files, each group sorted
     * case-insensitively by name, and a ".." entry at the top when a parent exists. It then
     * installs a new adapter on the list.
     */
    private void listDirectory(File directory) {

        File[] files = null;

        if (fileFilter != null) {
            files = directory.listFiles(fileFilter);
        } else {
            files = directory.listFiles();
        }

        List<FileItem> directories = new ArrayList<FileItem>();
        List<FileItem> fls = new ArrayList<FileItem>();

        // listFiles returns null when the directory cannot be read; iterating it then throws, the
        // exception is caught, and whatever entries were gathered are still shown.
        try {
            for (File file : files) {

                // Hidden entries are skipped in both branches, so dot-files never appear even when
                // the filter would accept them.
                if (file.isDirectory() && !file.isHidden()) {
                    directories.add(new FileItem(file.getName(),
                            getString(R.string.folder), file.getAbsolutePath(),
                            true, false));
                } else if (!file.isHidden()) {
                    fls.add(new FileItem(file.getName(),
                            CommonUtils.formatFileSize(file.length()),
                            file.getAbsolutePath(), false, false));
                }
            }
        } catch (Exception e) {

        }

        Collections.sort(directories);
        Collections.sort(fls);
        directories.addAll(fls);
        // The ".." entry is inserted at index 0 after sorting so it stays first; it carries the
        // parent path and backEntry=true, which onItemClick uses for navigation.
        if (directory.getParentFile() != null) {
            directories.add(0, new FileItem("..",
                    getString(R.string.parentDirectory), directory.getParent(),
                    false, true));
        }
        adapter = new FileAdapter(this, R.layout.file_view, directories);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        FileItem fileItem = adapter.getItemAt(position);

        // Folders and the back entry both navigate, because both hold a directory path; only
        // ordinary files end the activity.
        if (fileItem.isFolder() || fileItem.isBackEntry()) {
            currentDir = new File(fileItem.getPath());
            listDirectory(currentDir);
        } else {
            selectedFile = new File(fileItem.getPath());

            Intent result = new Intent();
            // The caller reads the absolute path, the bare file name and a file Uri from these
            // three extras.
            result.putExtra("INTENT_CHOOSE_FILE_KEY",
                    selectedFile.getAbsolutePath());
            result.putExtra("INTENT_CHOOSE_FILE_NAME_KEY",
                    selectedFile.getName());
            result.putExtra("INTENT_CHOOSE_FILE_URI_KEY",
                    Uri.fromFile(selectedFile));

            setResult(RESULT_OK, result);

            this.finish();
        }

    }

}
