/*
 * Mirrors five PdfPreferences values in a working copy. onCreate loads the save folder into path
 * and pathInfo, and the four flags into the checkboxes. Picking a folder changes only that copy.
 * The save menu item writes all five values back, shows a toast and closes the screen. The Up
 * arrow closes it without writing anything, so unsaved edits are dropped. path also goes into the
 * instance-state bundle, so a folder picked before recreation survives it.
 */
package velvovan.pdfpageeditor;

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
import android.widget.Toast;

import velvovan.filemanagment.controller.DialogSelectionListener;
import velvovan.filemanagment.model.DialogProperties;
import velvovan.filemanagment.preferences.PdfPreferences;
import velvovan.filemanagment.view.FilePickerDialog;

import java.util.List;

/**
 * Screen that edits the editor's PdfPreferences: the save folder, page rendering, where a merged
 * file goes and the picker choice. Changes stay on screen until the save action writes them.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Bundle key under which onSaveInstanceState stores path and onCreate reads it back.
     */
    public static final String PATH = "path";
    private CheckBox renderPdfFile;
    private CheckBox mergeFileLast;
    private CheckBox showFilePicker;
    private CheckBox nativePicker;
    private PdfPreferences pdfPreferences;
    private TextView pathInfo;
    /**
     * Folder shown in pathInfo. After a pick it differs from the stored preference, and only the
     * save action writes it.
     */
    private String path;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        pdfPreferences = PdfPreferences.newInstance(this);
        // A folder picked before a configuration change wins over the stored one.
        path = savedInstanceState != null ? savedInstanceState.getString(PATH) : null;
        // Null here means a first start, or a bundle that held no path, so the stored folder is
        // used.
        if (path == null) {
            path = pdfPreferences.getSavePdfFilePath();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        renderPdfFile = findViewById(R.id.render_pdf_pages);
        mergeFileLast = findViewById(R.id.merge_file_last);
        showFilePicker = findViewById(R.id.show_file_picker_dialog);
        nativePicker = findViewById(R.id.use_native_file_picker);
        pathInfo = findViewById(R.id.path_info);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the Up arrow and title are set only when a bar
        // exists.
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left);
            supportActionBar.setTitle(R.string.settings_title_label);
        }

        // The boxes are set from the stored values here; of the edited values, only path is put
        // into the bundle by this class.
        renderPdfFile.setChecked(pdfPreferences.renderPdfFile());
        mergeFileLast.setChecked(pdfPreferences.mergeFilePositionLast());
        showFilePicker.setChecked(pdfPreferences.showFilePickerDialog());
        nativePicker.setChecked(pdfPreferences.showNativePicker());
        pathInfo.setText(path);
        findViewById(R.id.path_chooser).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showPathSelectPopup();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, rotating after picking a folder would reload the stored folder and lose
        // the pick.
        outState.putString(PATH, path);
    }

    /**
     * Opens a folder picker rooted at external storage. Picking only updates path and the label,
     * not the preferences. With several paths, only the first is used.
     */
    public void showPathSelectPopup() {
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = 0;
        properties.selection_type = 1;
        // Browsing starts at the external storage root, whatever folder path currently holds.
        properties.root = Environment.getExternalStorageDirectory();
        FilePickerDialog dialog = new FilePickerDialog(this, properties, false);
        dialog.show();
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override public void onSelectedFilePaths(List<String> files) {
                // An empty selection leaves path and the label as they were.
                if (files.size() > 0) {
                    path = files.get(0);
                    pathInfo.setText(path);
                }
            }
        });
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Every field is written from its on-screen state, so unchanged boxes are rewritten with
        // the same values. The toast and finish come only after all writes.
        if (item.getItemId() == R.id.action_save_settings) {
            pdfPreferences.setSavePdfFilePath(path);
            pdfPreferences.setRenderPdfFile(renderPdfFile.isChecked());
            pdfPreferences.setMergeFilePositionLast(mergeFileLast.isChecked());
            pdfPreferences.setShowPopupFilePicker(showFilePicker.isChecked());
            pdfPreferences.setNativePicker(nativePicker.isChecked());
            Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
            finish();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Supplies the action_save_settings item. Returning true makes the menu show.
        inflater.inflate(R.menu.file_explorer_menu_settings, menu);
        return true;
    }
}
