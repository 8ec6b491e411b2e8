package velvovan.filemanagment.utils;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import velvovan.filemanagment.R;
import velvovan.filemanagment.model.FileListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Listing, type checks and renaming shared by the explorer, the file picker and the viewers.
 */
public class Utility {

    public static boolean checkStorageAccessPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The entries of the folder that pass the filter: folders first, then files, each by name
     * ignoring case. Null when the folder cannot be listed.
     */
    public static ArrayList<FileListItem> prepareFileListEntries(File folder, ExtensionFilter filter) {
        File[] files = folder.listFiles(filter);
        if (files == null) {
            return null;
        }
        ArrayList<FileListItem> entries = new ArrayList<>();
        for (File file : files) {
            entries.add(new FileListItem(file.getName(), file.getAbsolutePath(), file.isDirectory(), file.lastModified()));
        }
        Collections.sort(entries, new Comparator<FileListItem>() {
            @Override
            public int compare(FileListItem first, FileListItem second) {
                if (first.isDirectory() != second.isDirectory()) {
                    return first.isDirectory() ? -1 : 1;
                }
                return first.getFilename().compareToIgnoreCase(second.getFilename());
            }
        });
        return entries;
    }

    public static boolean isImageFile(String extension) {
        return "png".equalsIgnoreCase(extension) || "jpg".equalsIgnoreCase(extension)
                || "jpeg".equalsIgnoreCase(extension) || "webp".equalsIgnoreCase(extension);
    }

    public static boolean isPdfFile(String extension) {
        return "pdf".equalsIgnoreCase(extension);
    }

    /**
     * The external storage directory, then every other mounted storage root that can be read.
     */
    public static List<File> getExternalStorageList() {
        List<File> storages = new ArrayList<>();
        File primary = Environment.getExternalStorageDirectory();
        storages.add(primary);
        File[] roots = new File("/storage").listFiles();
        if (roots != null) {
            for (File root : roots) {
                String state = Environment.getExternalStorageState(root);
                boolean mounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                if (mounted && root.canRead() && !root.equals(primary)) {
                    storages.add(root);
                }
            }
        }
        return storages;
    }

    /**
     * The renamed file: the new name in the file's folder, keeping the old extension when the new
     * name has none.
     */
    private static File getRenamedFile(File file, String newName) {
        if (TextUtils.isEmpty(FilenameUtils.getExtension(newName))) {
            newName = FilenameUtils.removeExtension(newName) + "." + FilenameUtils.getExtension(file.getName());
        }
        return new File(file.getAbsoluteFile().getParentFile(), newName);
    }

    /**
     * Whether the new name is taken, and that name as shown in the warning.
     */
    public static Pair<Boolean, String> alreadyExistFiles(File file, String newName) {
        File renamed = getRenamedFile(file, newName);
        return Pair.create(renamed.exists(), renamed.getName());
    }

    /**
     * Renames when rename is true. Gives whether the file was renamed, and the file as it is now.
     */
    public static Pair<Boolean, File> renameFiles(Context context, File file, String newName, boolean rename) {
        File renamed = getRenamedFile(file, newName);
        if (rename && file.renameTo(renamed)) {
            return Pair.create(true, renamed);
        }
        return Pair.create(false, file);
    }

    /**
     * Rename dialog for one file. A name already taken is reported and nothing is renamed.
     */
    public static void renameSelectedFiles(LayoutInflater inflater, final Context context, final File file) {
        if (file == null) {
            return;
        }
        View view = inflater.inflate(R.layout.file_rename, null);
        final EditText editText = view.findViewById(R.id.file_name);
        editText.setText(file.getName());
        editText.setSelection(editText.getText().length());
        new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(context.getString(R.string.rename_file_action), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String newName = editText.getText().toString();
                        Pair<Boolean, String> exists = alreadyExistFiles(file, newName);
                        if (TextUtils.isEmpty(newName)) {
                            Toast.makeText(context, R.string.file_title_error, Toast.LENGTH_LONG).show();
                        } else if (exists.first) {
                            Toast.makeText(context, context.getString(R.string.the_name_already_exist, exists.second), Toast.LENGTH_LONG).show();
                        } else {
                            boolean renamed = renameFiles(context, file, newName, true).first;
                            Toast.makeText(context, renamed ? R.string.done_label : R.string.error_rename, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), null)
                .show();
    }
}
