/*
 * A settings screen for the file explorer. onCreate fills each checkbox and the path label from
 * FileExplorerPreferences. The path chooser opens a directory picker, and the first path it
 * returns replaces both the label and the pending path field. Nothing is written to preferences
 * until the save menu item is chosen. That item copies every checkbox and the label text into
 * preferences, sets FILE_SETTINGS_RESULT and finishes. A path picked but not yet saved survives
 * recreation through the saved-state bundle under the PATH key.
 */
package velvovan.filemanagment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import velvovan.filemanagment.controller.DialogSelectionListener;
import velvovan.filemanagment.model.DialogProperties;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.view.FilePickerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileExplorerSettingsActivity extends AppCompatActivity {

    /**
     * Result code passed to setResult by saveSettings. Leaving through home sets no result, so the
     * caller sees the default one.
     */
    public final static int FILE_SETTINGS_RESULT = 240;

    public static final String PATH = "path";
    public static final String TAG = "FileSelectSettingsFragment";
    private CheckBox showAllFiles;
    private CheckBox showHiddenFiles;
    private CheckBox useDefaultFilePath;
    private CheckBox showStatusPopup;
    private CheckBox showImageSize;
    private CheckBox showFileSize;
    private CheckBox renderPdfFile;
    private FileExplorerPreferences fileExplorerPreferences;
    private TextView pathInfo;
    /**
     * Directory picked in this session but not saved yet. It is null until the picker returns a
     * path, and while it is null the label shows the stored path instead.
     */
    private String path;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explorer_settings);
        // This must run before the label is filled further down, so that after recreation the
        // pending pick is shown rather than falling back to the stored path.
        if (savedInstanceState != null) {
            //retrieve
            path = savedInstanceState.getString(PATH);
        }
        fileExplorerPreferences = FileExplorerPreferences.newInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        showAllFiles = findViewById(R.id.show_all_files);
        showHiddenFiles = findViewById(R.id.show_hidden_files);
        showFileSize = findViewById(R.id.show_file_size);
        showImageSize = findViewById(R.id.show_photo_size);
        useDefaultFilePath = findViewById(R.id.use_default_path);
        showStatusPopup = findViewById(R.id.show_file_save_status);
        renderPdfFile = findViewById(R.id.render_preview_pages);
        pathInfo = findViewById(R.id.path_info);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left);
            supportActionBar.setTitle(R.string.settings_title_label);
        }

        showAllFiles.setChecked(fileExplorerPreferences.showAllFilesValue());
        showHiddenFiles.setChecked(fileExplorerPreferences.showHiddenFiles());
        showFileSize.setChecked(fileExplorerPreferences.getShowFileSize());
        showImageSize.setChecked(fileExplorerPreferences.showPhotoDimensions());
        useDefaultFilePath.setChecked(fileExplorerPreferences.useDefaultFilePath());
        showStatusPopup.setChecked(fileExplorerPreferences.showStatusPopup());
        renderPdfFile.setChecked(fileExplorerPreferences.renderPdfFile());
        // A pending pick wins over the stored value. For example, after a rotation with
        // "/sdcard/Docs" picked, the label shows that path and not getStorePath().
        pathInfo.setText(path != null ? path : fileExplorerPreferences.getStorePath());
        View viewpath = findViewById(R.id.path_chooser);

        viewpath.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showPathSelectPopup();
            }
        });
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The path may be null here. On restore getString then gives null back, and the label
        // falls back to the stored path.
        outState.putString(PATH, path);
    }

    public void showPathSelectPopup() {
        DialogProperties properties = new DialogProperties();
        // single selection of a directory
        properties.selection_mode = 0;
        properties.selection_type = 1;
        // The picker is rooted at the external storage directory, so only directories under it can
        // be chosen.
        properties.root = Environment.getExternalStorageDirectory();
        FilePickerDialog dialog = new FilePickerDialog(this, properties, false);
        dialog.show();
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override public void onSelectedFilePaths(List<String> files) {
                List<Uri> uriList = new ArrayList<>();
                for (String file : files) {
                    File path = new File(file);
                    Uri uri = Uri.fromFile(path);
                    uriList.add(uri);
                }
                // Only the first returned path is used. An empty list leaves both the label and
                // the path field unchanged. getPath() of a file URI yields the absolute path back.
                if (uriList.size() > 0 && pathInfo != null) {
                    String path = uriList.get(0).getPath();
                    FileExplorerSettingsActivity.this.path = path;
                    pathInfo.setText(path);
                }
            }
        });
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored, and true is returned for every item, including ones
        // handled by neither branch.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.action_save_settings) {
            fileExplorerPreferences.setShowAllFilesValue(showAllFiles.isChecked());
            fileExplorerPreferences.setHiddenFilesValue(showHiddenFiles.isChecked());
            fileExplorerPreferences.setShowFileSize(showFileSize.isChecked());
            fileExplorerPreferences.setShowPhotoSize(showImageSize.isChecked());
            // The label text is saved, which is either the pending pick or the stored path. Saving
            // without picking therefore writes the same stored path again.
            fileExplorerPreferences.setSaveFilePath(pathInfo.getText().toString());
            fileExplorerPreferences.setDefaultFilePath(useDefaultFilePath.isChecked());
            fileExplorerPreferences.setShowStatusPopup(showStatusPopup.isChecked());
            fileExplorerPreferences.setRenderPdfFile(renderPdfFile.isChecked());
            saveSettings();
        } else if (item.getItemId() == android.R.id.home) {
            // Home finishes without writing preferences, so checkbox changes and any pick are
            // discarded.
            finish();
        }
        return true;
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.file_explorer_menu_settings, menu);
        return true;
    }

    public void saveSettings() {
        Intent intent = new Intent();
        // The intent carries no extras; only the result code tells the caller that settings were
        // saved.
        setResult(FILE_SETTINGS_RESULT, intent);
        finish();
    }
}
