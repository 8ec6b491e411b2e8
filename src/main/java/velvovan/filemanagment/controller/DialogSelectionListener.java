package velvovan.filemanagment.controller;

import java.util.List;

/**
 * Receives the absolute paths chosen in FilePickerDialog.
 */
public interface DialogSelectionListener {
    void onSelectedFilePaths(List<String> files);
}
