/*
 * Shows a dialog that browses the device file system and hands chosen paths to a
 * DialogSelectionListener. onCreate wires the views and lists a starting folder. Item clicks, the
 * up and back buttons, the back key and the storage-card chooser each swap the adapter's list for
 * another directory and store that directory's absolute path in currentUri, which the select
 * button and saved state read. Marked items are kept in the static MarkedItemList, whose count
 * labels the select button and which dismiss clears. FileExplorerPreferences stores the
 * grid-or-list choice, the default-path flag and the preselected path, and show stays hidden until
 * storage permission is granted.
 */
package velvovan.filemanagment.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import velvovan.filemanagment.R;
import velvovan.filemanagment.controller.DialogSelectionListener;
import velvovan.filemanagment.controller.NotifyItemChecked;
import velvovan.filemanagment.controller.adapters.FileListAdapter;
import velvovan.filemanagment.model.DialogProperties;
import velvovan.filemanagment.model.FileListItem;
import velvovan.filemanagment.model.MarkedItemList;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.utils.ExtensionFilter;
import velvovan.filemanagment.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 Class for initiating dialog.
 Callback is made back to the application via DialogSelectionListener Interface.
 */

public class FilePickerDialog extends Dialog {

    /**
     * Request code passed with the READ_EXTERNAL_STORAGE request in show; the host Activity
     * receives it back in its permission result callback.
     */
    private static final int EXTERNAL_READ_PERMISSION_GRANT = 112;
    /**
     * Bundle key under which onSaveInstanceState stores currentUri and onCreate reads it back.
     */
    private static final String CURRENT_URI = "current_uri";

    /**
     * May stay null; the select button then only dismisses without reporting anything.
     */
    private DialogSelectionListener callbacks;
    /**
     * Read for selection_type (what select returns), selection_mode (whether the whole list
     * refreshes on a check) and root (fallback start folder).
     */
    private DialogProperties properties;
    /**
     * Built from properties, so every place that replaces properties must rebuild it too, as the
     * constructors and setProperties do.
     */
    private ExtensionFilter filter;
    /**
     * Cast to Activity in show when permission is requested, so callers on API 23+ are expected to
     * pass an Activity.
     */
    private Context context;
    private TextView currentPathLabel;
    private Button select;
    private ImageButton listViewType;
    private FileListAdapter fileListAdapter;

    private FileExplorerPreferences fileExplorerPreferences;
    /**
     * Both layout managers are created once in onCreate and swapped by setGridOrListView instead
     * of being rebuilt on each toggle.
     */
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;

    //RecyclerView widget for holding and modifying files items.
    private RecyclerView listView;

    //Stores current URI
    private String currentUri;

    /**
     * Uses a fresh default DialogProperties, so properties.root and the selection settings come
     * from its defaults until setProperties is called.
     */
    FilePickerDialog(Context context) {
        super(context);
        this.context = context;
        properties = new DialogProperties();
        filter = new ExtensionFilter(properties);
    }

    public FilePickerDialog(Context context, DialogProperties properties, boolean showFullScreen) {
        super(context, R.style.Dialog);
        this.context = context;
        this.properties = properties;
        filter = new ExtensionFilter(properties);
    }

    public FilePickerDialog(Context context, DialogProperties properties) {
        super(context, R.style.DialogTheme);
        this.context = context;
        this.properties = properties;
        filter = new ExtensionFilter(properties);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The restored path is kept only if initializeDirectory below does not replace it, which
        // happens whenever storage permission is granted.
        if (savedInstanceState == null) {
            currentUri = null;
        } else {
            currentUri = savedInstanceState.getString(CURRENT_URI);
        }

        // Must run before setContentView; Android rejects window features requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_main);
        fileExplorerPreferences = FileExplorerPreferences.newInstance(getContext());

        linearLayoutManager = new LinearLayoutManager(getContext());

        // Column count comes from a resource, so it can differ per screen configuration.
        int columnSpan =  getContext().getResources().getInteger(R.integer.file_explorer_column_span_size);
        gridLayoutManager = new GridLayoutManager(getContext(), columnSpan);

        listView = findViewById(R.id.fileList);
        select = findViewById(R.id.select);
        currentPathLabel = findViewById(R.id.dir_path);

        listViewType = findViewById(R.id.list_view);
        View dirHolder = findViewById(R.id.up_action);
        Button cancel = findViewById(R.id.cancel);

        dirHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View loc) {
                moveToUpLocation();
            }
        });

        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callbacks != null) {
                    // Selection type 1 returns the currently opened directory
                    if (properties.selection_type == 1) {
                        List<String> currentPath = new ArrayList<>();
                        currentPath.add(currentUri);
                        callbacks.onSelectedFilePaths(currentPath);
                    } else {
                        callbacks.onSelectedFilePaths(MarkedItemList.getSelectedPaths());
                    }
                }
                FilePickerDialog.this.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilePickerDialog.this.dismiss();
            }
        });

        View backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToUpLocation();
            }
        });

        fileListAdapter = new FileListAdapter(new ArrayList<>(), context,
                properties, fileExplorerPreferences.getSelectFileGridLayout());
        fileListAdapter.setNotifyItemCheckedListener(new NotifyItemChecked() {
            @Override
            public void notifyCheckBoxIsClicked() {
                int size = MarkedItemList.getFileCount();
                if (size == 0) {
                    select.setText(context.getResources().getString(R.string.choose_button_label));
                } else {
                    String buttonLabel = context.getResources().getString(R.string.choose_button_label) + " (" + size + ") ";
                    select.setText(buttonLabel);
                }
                // Selection mode 0 allows a single marked item, so the whole list is refreshed
                if (properties.selection_mode == 0) {
                    // Other rows may have been unmarked by this check, so a single-row update
                    // would leave stale check boxes.
                    fileListAdapter.notifyDataSetChanged();
                }
            }
        });

        if (fileExplorerPreferences.getSelectFileGridLayout()) {
            listView.setLayoutManager(gridLayoutManager);
        } else {
            listView.setLayoutManager(linearLayoutManager);
        }

        listView.setAdapter(fileListAdapter);

        // The clicked view's tag is read as an Integer position; a view without an Integer tag
        // would throw here.
        fileListAdapter.setOnItemClickListener( v -> {
            int position = (Integer)v.getTag();
            onItemClicked(position);
        });

        listViewType.setImageResource(fileExplorerPreferences.getSelectFileGridLayout() ?
                R.drawable.ic_view_grid : R.drawable.ic_view_list);

        listViewType.setOnClickListener( v -> setGridOrListView());


        ImageButton selectMemoryCardBtn = findViewById(R.id.memory_card_select);
        selectMemoryCardBtn.setOnClickListener( v -> selectMemoryCard());
        initializeDirectory();
    }

    /**
     * Flips the stored preference first and then reads it back, so every later branch sees the new
     * mode. Called before onCreate, listView is null and only the preference changes.
     */
    public void setGridOrListView() {
        fileExplorerPreferences.setSelectFileGridListView(!fileExplorerPreferences.getSelectFileGridLayout());

        if (listView != null) {

            if (fileExplorerPreferences.getSelectFileGridLayout()) {
                listView.setLayoutManager(gridLayoutManager);
            } else {
                listView.setLayoutManager(linearLayoutManager);
                // Only the switch to the list layout drops scroll listeners; the grid branch keeps
                // any that are attached.
                listView.clearOnScrollListeners();
            }

            // The adapter is told the mode as well because its rows are built differently for grid
            // and list, and notifyDataSetChanged rebinds them all.
            fileListAdapter.setGridType(fileExplorerPreferences.getSelectFileGridLayout());
            fileListAdapter.notifyDataSetChanged();

            listViewType.setImageResource( fileExplorerPreferences.getSelectFileGridLayout() ?
                    R.drawable.ic_view_grid : R.drawable.ic_view_list);
        }
    }



    @Override
    @NonNull
    public Bundle onSaveInstanceState() {
        // Adds currentUri to the dialog's own saved state so onCreate can restore the folder after
        // recreation.
        Bundle bundle = super.onSaveInstanceState();
        bundle.putString(CURRENT_URI, currentUri);
        return bundle;
    }

    /**
     * Resets the select label and, only with storage permission, lists the starting folder.
     * Without permission the list and path label are left as they were.
     */
    public void initializeDirectory() {
        select.setText(context.getResources().getString(R.string.choose_button_label));
        if (Utility.checkStorageAccessPermissions(context)) {

            File currLoc;
            // Starting folder: without a default path, external storage is used when it is
            // mounted, else properties.root. With one, the preselected path is used if it still
            // exists, else external storage.
            if (!fileExplorerPreferences.useDefaultFilePath()) {
                if (isExternalStorageReadable()) {
                    currLoc = Environment.getExternalStorageDirectory();
                } else {
                    currLoc = new File(properties.root.getAbsolutePath());
                }
            } else {
                File preselectedLocation = new File(fileExplorerPreferences.getPreselectedPath());
                if (preselectedLocation.exists()) {
                    currLoc = preselectedLocation;
                } else {
                    currLoc = Environment.getExternalStorageDirectory();
                }
            }

            currentPathLabel.setText(currLoc.getAbsolutePath());
            currentUri = currLoc.getAbsolutePath();
            // A null listing becomes an empty list, so the folder still opens and simply shows no
            // entries.
            ArrayList<FileListItem> fileAndDirectoryList = Utility.prepareFileListEntries(currLoc, filter);
            if (fileAndDirectoryList == null) {
                fileAndDirectoryList = new ArrayList<>();
            }
            // The adapter's own list is cleared and refilled in place instead of a new list being
            // handed over, so the adapter keeps its reference.
            fileListAdapter.getListItem().clear();
            fileListAdapter.getListItem().addAll(fileAndDirectoryList);
            fileListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * True for read-write and read-only mounts alike, since the picker only needs to list files.
     */
    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();

        return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * Method for moving up in the directory hierarchy.
     */
    private void moveToUpLocation() {
        // Empty or null currentUri means nothing is listed yet, so the click is ignored. For
        // example "/storage/emulated/0/Download" moves to "/storage/emulated/0".
        if (!TextUtils.isEmpty(currentUri)) {
            File currLoc = new File(currentUri);
            File parentDir = currLoc.getParentFile();
            if (parentDir != null) {
                ArrayList<FileListItem> fileAndDirectoryList = Utility.prepareFileListEntries(parentDir, filter);
                // A directory that cannot be listed is reported and currentUri stays unchanged, so
                // the user stays where they were.
                if (fileAndDirectoryList != null) {
                    currentPathLabel.setText(parentDir.getAbsolutePath());
                    currentUri = parentDir.getAbsolutePath();
                    fileListAdapter.getListItem().clear();
                    fileListAdapter.getListItem().addAll(fileAndDirectoryList);
                    fileListAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(context, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Reached at the file system root, where getParentFile returns null.
                Toast.makeText(context, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens an arbitrary absolute path, used by the storage-card chooser. Only an existing path is
     * opened; an empty or missing one just shows the toast.
     */
    private void openPath(String path) {

        File fileLocation = new File(path);

        if (!TextUtils.isEmpty(path) && fileLocation.exists()) {
            // currentUri is set before listing, so a folder that lists as null still becomes
            // current and shows empty.
            currentUri = fileLocation.getAbsolutePath();
            ArrayList<FileListItem> fileAndDirectoryList = Utility.prepareFileListEntries(fileLocation, filter);
            if (fileAndDirectoryList == null) {
                fileAndDirectoryList = new ArrayList<>();
            }

            currentPathLabel.setText(fileLocation.getAbsolutePath());
            fileListAdapter.getListItem().clear();
            fileListAdapter.getListItem().addAll(fileAndDirectoryList);
            fileListAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(getContext(), R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Method for handling values on performing action on file or directory items.
     * Clicked files are refreshed and for directory its contents are displayed.
     *
     */
    private void onItemClicked(int pos) {
        // Ignore positions outside the current list
        if (fileListAdapter.getListItem().size() > pos) {

            FileListItem fileModel = fileListAdapter.getListItem().get(pos);

            if (fileModel.isDirectory()) {

                // Unreadable directories are refused up front rather than being opened and listed
                // as empty.
                if (new File(fileModel.getLocation()).canRead()) {

                    File currLoc = new File(fileModel.getLocation());
                    File parentDir = currLoc.getParentFile();
                    // A null parent means the clicked entry is the root itself, which is reported
                    // as not accessible.
                    if (parentDir != null) {
                        currentPathLabel.setText(currLoc.getAbsolutePath());
                        currentUri = currLoc.getAbsolutePath();
                        ArrayList<FileListItem> fileAndDirectoryList = Utility.prepareFileListEntries(currLoc, filter);
                        if (fileAndDirectoryList == null) {
                            fileAndDirectoryList = new ArrayList<>();
                        }
                        fileListAdapter.getListItem().clear();
                        fileListAdapter.getListItem().addAll(fileAndDirectoryList);
                        fileListAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(context, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
                }
            } else {
                // A file click only redraws its own row, so the row can show its updated marked
                // state.
                fileListAdapter.notifyItemChanged(pos);
            }
        }
    }

    /**
     * Set properties to manage the dialog.
     *
     * @param properties Properties entity with values which determines DialogProperties.
     * @see DialogProperties
     */
    public void setProperties(DialogProperties properties) {
        // Replacing properties only affects listings made afterwards; the adapter built in
        // onCreate keeps the properties it was given.
        this.properties = properties;
        filter = new ExtensionFilter(properties);
    }

    /**
     * Interface for receiving callbacks from current dialog.
     * Listener to be registered to receive file paths.
     *
     * @param callbacks Callback that returns a list of file paths.
     */
    public void setDialogSelectionListener(DialogSelectionListener callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void show() {
        //Check permissions for READ_EXTERNAL_STORAGE for devices with API 23+
        if (!Utility.checkStorageAccessPermissions(context)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Toast.makeText(context, R.string.application_needs_permission, Toast.LENGTH_LONG).show();
                ((Activity) context).requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, EXTERNAL_READ_PERMISSION_GRANT);
            }

        } else {
            // A dialog shown again keeps its views, but dismiss emptied its list, so it is listed
            // again; onCreate lists it the first time.
            if (fileListAdapter != null) {
                initializeDirectory();
            }
            super.show();
        }
    }

    @Override
    public void onBackPressed() {

        if (!TextUtils.isEmpty(currentUri)) {
            File currLoc = new File(currentUri);
            File parentDir = currLoc.getParentFile();
            if (parentDir != null) {
                ArrayList<FileListItem> fileAndDirectoryList = Utility.prepareFileListEntries(parentDir, filter);
                if (fileAndDirectoryList != null) {
                    currentPathLabel.setText(parentDir.getAbsolutePath());
                    currentUri = parentDir.getAbsolutePath();
                    fileListAdapter.getListItem().clear();
                    fileListAdapter.getListItem().addAll(fileAndDirectoryList);
                    fileListAdapter.notifyDataSetChanged();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Lets the user jump to one of the storage roots from Utility.getExternalStorageList and
     * optionally save it as the default start folder.
     */
    public void selectMemoryCard(){

        List<File> memoryCards = Utility.getExternalStorageList();
        List<String> memoryCardNames = new ArrayList<>();

        // Defaults to the first entry; when several entries match the preselected path
        // case-insensitively, the last match wins.
        int preSelectedItem = 0;
        for (int i = 0; i < memoryCards.size(); i++) {
            File file = memoryCards.get(i);
            if (fileExplorerPreferences.getPreselectedPath().equalsIgnoreCase(file.getAbsolutePath())) {
                preSelectedItem = i;
            }
            // Each label is the storage_id_label text followed by the last path segment, so
            // "/storage/sdcard1" is listed with the name "sdcard1".
            memoryCardNames.add(getContext().getString(R.string.storage_id_label) + FilenameUtils.getName(file.getAbsolutePath()));
        }

        LayoutInflater layoutInflater = getLayoutInflater();
        View selectMemoryCardDialog = layoutInflater.inflate(R.layout.dialog_select_memory_card, null);

        Spinner memoryCardSpinner = selectMemoryCardDialog.findViewById(R.id.memory_card_spinner);
        CheckBox setAsDefaultPath = selectMemoryCardDialog.findViewById(R.id.use_as_default_path);
        // The checkbox opens with the saved flag, so confirming without touching it keeps the
        // current default-path setting.
        setAsDefaultPath.setChecked(fileExplorerPreferences.useDefaultFilePath());

        ArrayAdapter<String> memoryCardsAdapter =
                new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, memoryCardNames);
        memoryCardSpinner.setAdapter(memoryCardsAdapter);

        memoryCardSpinner.setSelection(preSelectedItem);

        AlertDialog.Builder selectMemoryCardDialogBuilder = new AlertDialog.Builder(getContext());
        selectMemoryCardDialogBuilder.setTitle(getContext().getString(R.string.select_memory_card))
                .setView(selectMemoryCardDialog)
                .setIcon(R.drawable.ic_folder_icon)
                .setPositiveButton(getContext().getString(R.string.ok_dialog), (dialog, id) -> {
                    // Guards against a spinner position beyond the collected storage list.
                    if (memoryCardSpinner.getSelectedItemPosition() < memoryCards.size()) {
                        File selectedFile = memoryCards.get(memoryCardSpinner.getSelectedItemPosition());
                        // The flag is always saved, but the path only when checked; unchecking
                        // keeps the old preselected path while initializeDirectory stops using it.
                        fileExplorerPreferences.setDefaultFilePath(setAsDefaultPath.isChecked());
                        if (setAsDefaultPath.isChecked()) {
                            fileExplorerPreferences.setPreselectedFilePath(selectedFile.getAbsolutePath());
                        }
                        openPath(selectedFile.getAbsolutePath());
                    }
                })
                .setNegativeButton(getContext().getString(R.string.cancel), (dialog, which) -> dialog.dismiss());

        AlertDialog alertDialog = selectMemoryCardDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void dismiss() {
        // MarkedItemList is static, so the selection is cleared here to keep it from carrying over
        // to the next time the dialog opens.
        MarkedItemList.clearSelectionList();
        // Emptying the list is why show must list the folder again before a reused dialog is
        // displayed.
        fileListAdapter.getListItem().clear();
        super.dismiss();
    }
}
