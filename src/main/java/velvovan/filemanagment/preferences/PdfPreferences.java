/*
 * Keeps the PDF editor's options in a private preferences file named settings, with one key per
 * option and the default given in each getter. Setters commit with apply, so reads see the new
 * value at once while the disk write runs in the background. Objects come only from newInstance.
 */
package velvovan.filemanagment.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class PdfPreferences {
    /**
     * This file name differs from the one in FileExplorerPreferences, so the skip_file_picker key
     * here holds a separate value.
     */
    private static final String SETTINGS = "settings";
    private static final String SHOW_NATIVE_FILE_PICKER = "show_native_file_picker";
    private static final String PRESELECTED_PERCENTAGE = "preselected_percentage";
    /**
     * The stored key is filePath, so renaming this constant would make saved folders fall back to
     * the default.
     */
    private static final String SAVE_PDF_FILE_PATH = "filePath";
    private final SharedPreferences sharedPreferences;
    private static final String RENDER_IMAGE = "render_image";
    private static final String SKIP_FILE_PICKER = "skip_file_picker";
    private static final String GOLD_APP = "gold_app";
    private static final String MERGE_FILE_POSITION_LAST = "merge_file_position_last";
    private PdfPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences=sharedPreferences;
    }
    public static PdfPreferences newInstance(Context context) {
        return new PdfPreferences(context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE));
    }

    /**
     * Has the same effect as the one-line setters: edit, put and apply, with no result reported.
     */
    public void setNativePicker(boolean nativePicker) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SHOW_NATIVE_FILE_PICKER, nativePicker);
        editor.apply();
    }

    public boolean showNativePicker() {
        return sharedPreferences.getBoolean(SHOW_NATIVE_FILE_PICKER, false);
    }

    /**
     * The percentage is kept as text, so any string is stored as given.
     */
    public void setPreselectedPercentValue(String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PRESELECTED_PERCENTAGE, value);
        editor.apply();
    }

    public String getPreselectedPercentValue() {
        // Defaults to the text 25 until a value is saved, and callers must parse it themselves.
        return sharedPreferences.getString(PRESELECTED_PERCENTAGE, "25");
    }

    /**
     * The flag is saved as given under the skip key, and showFilePickerDialog reads it back with a
     * default of true.
     */
    public void setShowPopupFilePicker(boolean showFilePicker) {
        sharedPreferences.edit().putBoolean(SKIP_FILE_PICKER, showFilePicker).apply();
    }

    public boolean showFilePickerDialog() {
        return sharedPreferences.getBoolean(SKIP_FILE_PICKER, true);
    }

    /**
     * False until a finished purchase of the gold version is reported.
     */
    public boolean getGoldApp() {
        return sharedPreferences.getBoolean(GOLD_APP, false);
    }

    public void setGoldApp(boolean goldApp) {
        sharedPreferences.edit().putBoolean(GOLD_APP, goldApp).apply();
    }

    /**
     * Folder where the editor writes its files. The default is the Download folder of external
     * storage, rebuilt on each call until a folder is saved.
     */
    public String getSavePdfFilePath() {
        String path = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS;
        return sharedPreferences.getString(SAVE_PDF_FILE_PATH, path);
    }

    /**
     * No check is made that the folder exists, and getSavePdfFilePath returns whatever string was
     * saved.
     */
    public void setSavePdfFilePath(String path) {
        sharedPreferences.edit().putString(SAVE_PDF_FILE_PATH, path).apply();
    }

    /**
     * Whether page images are rendered when a document is opened. Defaults to true.
     */
    public boolean renderPdfFile() {
        return sharedPreferences.getBoolean(RENDER_IMAGE, true);
    }

    public void setRenderPdfFile(boolean renderPdfFile) {
        sharedPreferences.edit().putBoolean(RENDER_IMAGE, renderPdfFile).apply();
    }

    /**
     * True puts the added file after the open document in a merge, false before it. Defaults to
     * true.
     */
    public boolean mergeFilePositionLast() {
        return sharedPreferences.getBoolean(MERGE_FILE_POSITION_LAST, true);
    }

    public void setMergeFilePositionLast(boolean mergeFilePositionLast) {
        sharedPreferences.edit().putBoolean(MERGE_FILE_POSITION_LAST, mergeFilePositionLast).apply();
    }
}
