package velvovan.filemanagment.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences kept in the file named settings, separate from the file_explorer_settings file used
 * by FileExplorerPreferences.
 */
public class PdfPreferences {
    private static final String SETTINGS = "settings";
    private static final String SHOW_NATIVE_FILE_PICKER = "show_native_file_picker";
    private static final String PRESELECTED_PERCENTAGE = "preselected_percentage";
    private static final String PICTURE_PATH = "filePath";
    private final SharedPreferences sharedPreferences;
    private static final String RENDER_IMAGE = "render_image";
    private static final String SKIP_FILE_PICKER = "skip_file_picker";
    private PdfPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences=sharedPreferences;
    }
    public static PdfPreferences newInstance(Context context) {
        return new PdfPreferences(context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE));
    }

    public void setNativePicker(boolean nativePicker) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SHOW_NATIVE_FILE_PICKER, nativePicker);
        editor.apply();
    }

    public boolean showNativePicker() {
        return sharedPreferences.getBoolean(SHOW_NATIVE_FILE_PICKER, false);
    }

    public void setPreselectedPercentValue(String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PRESELECTED_PERCENTAGE, value);
        editor.apply();
    }

    /**
     * The value is stored as a String, not a number. Callers get "25" until a value is saved and
     * must parse it themselves.
     */
    public String getPreselectedPercentValue() {
        return sharedPreferences.getString(PRESELECTED_PERCENTAGE, "25");
    }

    /**
     * Defaults to true. This is independent of FileExplorerPreferences' skip_file_picker because
     * the preferences files differ.
     */
    public void setShowPopupFilePicker(boolean showFilePicker) {
        sharedPreferences.edit().putBoolean(SKIP_FILE_PICKER, showFilePicker).apply();
    }

    public boolean showFilePickerDialog() {
        return sharedPreferences.getBoolean(SKIP_FILE_PICKER, true);
    }
}
