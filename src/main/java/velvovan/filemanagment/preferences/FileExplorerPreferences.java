/*
 * Stores the file explorer's settings in one private SharedPreferences file, with a getter and
 * setter over one key for each setting and the default given in the getter. A getter returns its
 * default until the matching setter has run. Every setter commits with apply, so the new value can
 * be read at once while the disk write runs in the background and reports no failure. Instances
 * come only from newInstance, and instances built from the same context share the same underlying
 * preferences.
 */
package velvovan.filemanagment.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class FileExplorerPreferences {
    /**
     * These key strings are what is stored on disk, so changing one makes its saved value fall
     * back to the default.
     */
    private static final String SHOW_ALL_FILES = "show_all_files";
    private static final String SHOW_HIDDEN_FILES = "show_hidden_files";
    private static final String USE_DEFAULT_FILE_PATH = "default_file_path";
    private static final String PRESELECTED_PATH = "preselected_path";
    /**
     * This is the name of the preferences file, not a key, so keys with the same string in other
     * preference files are kept apart from these.
     */
    private static final String SETTINGS = "file_explorer_settings";
    private static final String GRID_LIST_VIEW = "grid_list_view";
    private static final String SELECT_FILE_GRID_LIST_VIEW = "select_file_grid_list_view";
    private static final String SHOW_FILE_SIZE = "show_file_size";
    private static final String SHOW_PHOTO_SIZE = "show_photo_size";
    private static final String SHOW_FILE_IMAGES = "show_file_images";
    private static final String PRE_RENDER_FILES = "pre_render_files";
    private static final String SKIP_FILE_PICKER = "skip_file_picker";
    private static final String FILE_PATH = "file_path";
    private static final String FILE_ARRANGE = "file_arrange";
    private static final String SHOW_STATUS_POPUP = "show_status_popup";
    private static final String RENDER_PDF_FILE = "render_pdf_file";
    private static final String FILE_ARRANGE_STATUS = "arrange_status";
    private final SharedPreferences sharedPreferences;

    private FileExplorerPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Making a new wrapper on each call costs little, since the platform returns the same
     * SharedPreferences object for a given file name within a process.
     */
    public static FileExplorerPreferences newInstance(Context context) {
        return new FileExplorerPreferences(context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE));
    }

    public void setSaveFilePath(String filePath) {
        sharedPreferences.edit().putString(FILE_PATH, filePath).apply();
    }

    /**
     * The default is the Download folder under the external storage root. It is rebuilt on every
     * call and is never saved until setSaveFilePath runs.
     */
    public String getStorePath() {
        String path = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS;
        return sharedPreferences.getString(FILE_PATH, path);
    }

    public void setGridListView(boolean gridListView) {
        sharedPreferences.edit().putBoolean(GRID_LIST_VIEW, gridListView).apply();
    }

    /**
     * Reads the key that setGridListView writes, while the select-file layout keeps its own key.
     */
    public boolean getGridLayout() {
        return sharedPreferences.getBoolean(GRID_LIST_VIEW, true);
    }

    /**
     * No method in this class writes this key, so without another writer it returns true.
     */
    public boolean showFileImages() {
        return sharedPreferences.getBoolean(SHOW_FILE_IMAGES, true);
    }

    public boolean getPreRenderValue() {
        return sharedPreferences.getBoolean(PRE_RENDER_FILES, true);
    }

    public void setPreRenderValue(boolean preRenderValue) {
        sharedPreferences.edit().putBoolean(PRE_RENDER_FILES, preRenderValue).apply();
    }

    public boolean showAllFilesValue() {
        return sharedPreferences.getBoolean(SHOW_ALL_FILES, false);
    }

    public void setShowAllFilesValue(boolean showAllFilesValue) {
        sharedPreferences.edit().putBoolean(SHOW_ALL_FILES, showAllFilesValue).apply();
    }

    public boolean showHiddenFiles() {
        return sharedPreferences.getBoolean(SHOW_HIDDEN_FILES, false);
    }

    public void setHiddenFilesValue(boolean showHiddenFiles) {
        sharedPreferences.edit().putBoolean(SHOW_HIDDEN_FILES, showHiddenFiles).apply();
    }

    public boolean getShowFileSize() {
        return sharedPreferences.getBoolean(SHOW_FILE_SIZE, true);
    }

    public void setShowFileSize(boolean showFileSize) {
        sharedPreferences.edit().putBoolean(SHOW_FILE_SIZE, showFileSize).apply();
    }

    public boolean showPhotoDimensions() {
        return sharedPreferences.getBoolean(SHOW_PHOTO_SIZE, true);
    }

    public void setShowPhotoSize(boolean showPhotoDimensions) {
        sharedPreferences.edit().putBoolean(SHOW_PHOTO_SIZE, showPhotoDimensions).apply();
    }

    public void setSelectFileGridListView(boolean gridListView) {
        sharedPreferences.edit().putBoolean(SELECT_FILE_GRID_LIST_VIEW, gridListView).apply();
    }

    public boolean getSelectFileGridLayout() {
        return sharedPreferences.getBoolean(SELECT_FILE_GRID_LIST_VIEW, true);
    }

    /**
     * The flag is stored as given under the skip key, and showFilePickerDialog reads it back with
     * a default of true.
     */
    public void setShowPopupFilePicker(boolean showFilePicker) {
        sharedPreferences.edit().putBoolean(SKIP_FILE_PICKER, showFilePicker).apply();
    }

    public boolean showFilePickerDialog() {
        return sharedPreferences.getBoolean(SKIP_FILE_PICKER, true);
    }

    /**
     * Stored as an int with 0 as the default, and the class sets no range on it.
     */
    public int getFileArrangeValue() {
        return sharedPreferences.getInt(FILE_ARRANGE, 0);
    }

    public void setFileArrangeValue(int fileArrangeValue) {
        sharedPreferences.edit().putInt(FILE_ARRANGE, fileArrangeValue).apply();
    }

    public boolean getDefaultFileArrangeStatus() {
        return sharedPreferences.getBoolean(FILE_ARRANGE_STATUS, true);
    }

    public void setDefaultArrangeStatus(boolean defaultArrangeStatus) {
        sharedPreferences.edit().putBoolean(FILE_ARRANGE_STATUS, defaultArrangeStatus).apply();
    }

    public void setPreselectedFilePath(String path) {
        sharedPreferences.edit().putString(PRESELECTED_PATH, path).apply();
    }

    /**
     * Defaults to the absolute path of the external storage root, worked out on each call.
     */
    public String getPreselectedPath() {
        return sharedPreferences.getString(PRESELECTED_PATH, Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public boolean useDefaultFilePath() {
        return sharedPreferences.getBoolean(USE_DEFAULT_FILE_PATH, true);
    }

    /**
     * Writes the key that useDefaultFilePath reads, even though the names differ.
     */
    public void setDefaultFilePath(boolean defaultFilePath) {
        sharedPreferences.edit().putBoolean(USE_DEFAULT_FILE_PATH, defaultFilePath).apply();
    }

    public boolean showStatusPopup() {
        return sharedPreferences.getBoolean(SHOW_STATUS_POPUP, true);
    }

    public void setShowStatusPopup(boolean showPopup) {
        sharedPreferences.edit().putBoolean(SHOW_STATUS_POPUP, showPopup).apply();
    }

    public boolean renderPdfFile() {
        return sharedPreferences.getBoolean(RENDER_PDF_FILE, true);
    }

    public void setRenderPdfFile(boolean renderPdfFile) {
        sharedPreferences.edit().putBoolean(RENDER_PDF_FILE, renderPdfFile).apply();
    }
}
