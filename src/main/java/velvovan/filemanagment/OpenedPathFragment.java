/*
 * Lists one directory in a RecyclerView and lets the user open, select, share, merge, split, move,
 * rename, delete and inspect its entries. The shown directory is held in currentUri. onCreate
 * takes it from the arguments or the external storage root, and initializeDirectory and openPath
 * fill the adapter's list from Utility.prepareFileListEntries, filtered by extensionFilter and
 * sorted by the comparator that the preferences pick. onViewCreated builds the filter, adapter and
 * layout managers, so the loading and selection methods depend on it having run first. The
 * visibility of the edit menu acts as the selection-mode flag: while it is shown, taps toggle
 * selection instead of opening items. Directory taps and merge or split requests are handed to the
 * host through OnPathSelectedListener.
 */
package velvovan.filemanagment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import velvovan.filemanagment.adapters.FileAdapter;
import velvovan.filemanagment.controller.DialogSelectionListener;
import velvovan.filemanagment.dialog.MoreInfoDialog;
import velvovan.filemanagment.model.DialogProperties;
import velvovan.filemanagment.model.FileListItem;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.utils.ExtensionFilter;
import velvovan.filemanagment.utils.Utility;
import velvovan.filemanagment.view.FilePickerDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * {@link Fragment} representing the open {@link File}.
 */

public class OpenedPathFragment extends Fragment implements FileAdapter.ViewHolder.ClickListener {
    /**
     * Extra key under which openFile passes the file name to the OpenImage activity.
     */
    public static final String FILE_TITLE = "title";
    /**
     * Request code passed to startActivityForResult when an image is opened in OpenImage.
     */
    public static final int SELECTED_IMAGE_CODE = 451;
    /**
     * Request code passed to startActivityForResult when a PDF is opened in OpenPdf on Lollipop
     * and later.
     */
    public static final int SELECTED_PDF_CODE = 471;
    public static final int REFRESH_FILES = 926;
    /**
     * Key under which onSaveInstanceState stores currentUri.
     */
    private static final String FILE_CURRENT_URI = "file_explorer_current_uri";
    /**
     * Argument key written by newIntent and read by onCreate to pick the starting directory.
     */
    private static final String SET_FILE_URI = "set_file_uri";
    /**
     * Created in onCreateView, so it exists before onViewCreated reads the display, filter and
     * sort settings from it.
     */
    private FileExplorerPreferences fileExplorerPreferences;
    /**
     * Built once in onViewCreated; onRefresh updates its show-all and hidden flags before every
     * reload.
     */
    private ExtensionFilter extensionFilter;
    /**
     * Both layout managers are created once in onViewCreated, and setGridOrListView swaps between
     * them without recreating them.
     */
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    /**
     * Absolute path of the directory being shown; openPath changes it only when the new path
     * exists.
     */
    private String currentUri;
    /**
     * Holds the listed items and the selection; the fragment mutates getListItem() in place and
     * then notifies the adapter.
     */
    private FileAdapter fileAdapter;
    private RecyclerView recyclerView;
    /**
     * Its visibility is the selection-mode flag read by onItemClicked; hideFileEditMenu also
     * clears the adapter selection.
     */
    private View fileEditMenu;
    private View noFilesContainer;
    /**
     * Set in onAttach only when the host context implements OnPathSelectedListener, and otherwise
     * left null.
     */
    private OnPathSelectedListener onPathSelectedCallback;

    /**
     * Orders newest first, since file2 is compared against file1. An item whose time is 0 compares equal
     * to every other item.
     */
    Comparator<FileListItem> newestFirstComparator = new Comparator<FileListItem>() {
        @Override
        public int compare(FileListItem file1, FileListItem file2) {
            if (file1.getTime() == 0 || file2.getTime() == 0)
                return 0;

            // Date.compareTo compares the millisecond values, with file2 on the left, so for times
            // 1000 and 2000 compare(1000-item, 2000-item) returns 1 and the newer item sorts
            // first.
            return new Date(file2.getTime()).compareTo(new Date(file1.getTime()));
        }
    };
    /**
     * Orders oldest first, the reverse of newestFirstComparator. An item whose time is 0 compares
     * equal to every other item.
     */
    Comparator<FileListItem> oldestFirstComparator = new Comparator<FileListItem>() {
        @Override
        public int compare(FileListItem file1, FileListItem file2) {
            if (file1.getTime() == 0 || file2.getTime() == 0)
                return 0;

            // With file1 on the left, compare(1000-item, 2000-item) returns -1, so the older item
            // sorts first.
            return new Date(file1.getTime()).compareTo(new Date(file2.getTime()));
        }
    };
    /**
     * Orders by String.compareTo, which compares UTF-16 code units, so it is case-sensitive:
     * "Zeta" sorts before "alpha". A null filename compares equal to everything.
     */
    Comparator<FileListItem> ascNameComparator = new Comparator<FileListItem>() {
        @Override
        public int compare(FileListItem file1, FileListItem file2) {
            if (file1.getFilename() == null || file2.getFilename() == null)
                return 0;

            return file1.getFilename().compareTo(file2.getFilename());
        }
    };

    /**
     * Same case-sensitive comparison as ascNameComparator, with the arguments swapped to give Z to
     * A.
     */
    Comparator<FileListItem> descNameComparator = new Comparator<FileListItem>() {
        @Override
        public int compare(FileListItem file1, FileListItem file2) {
            if (file1.getFilename() == null || file2.getFilename() == null)
                return 0;

            return file2.getFilename().compareTo(file1.getFilename());
        }
    };

    /**
     * Orders smallest first by reading File.length from disk on every comparison, so sizes are not
     * cached in the items; a path that does not exist reads as length 0.
     */
    Comparator<FileListItem> ascFileSizeComparator = new Comparator<FileListItem>() {
        @Override
        public int compare(FileListItem file1, FileListItem file2) {
            if (file1.getLocation() == null || file2.getLocation() == null)
                return 0;

            File firstFile = new File(file1.getLocation());
            File secondFile = new File(file2.getLocation());
            int diff = 0;
            if (firstFile.length() != secondFile.length()) {
                // Returns only the sign instead of subtracting the two long lengths, so a large
                // difference is never truncated to an int with the wrong sign.
                diff = (firstFile.length() < secondFile.length()) ? -1 : 1;
            }
            return diff;
        }
    };

    Comparator<FileListItem> descFileSizeComparator = new Comparator<FileListItem>() {
        @Override
        public int compare(FileListItem file1, FileListItem file2) {
            if (file1.getLocation() == null || file2.getLocation() == null)
                return 0;

            File firstFile = new File(file1.getLocation());
            File secondFile = new File(file2.getLocation());

            int diff = 0;
            if (firstFile.length() != secondFile.length()) {
                // The test is flipped compared with ascFileSizeComparator, so for lengths 10 and
                // 20 compare(10-item, 20-item) returns 1 and the bigger file sorts first.
                diff = (secondFile.length() < firstFile.length()) ? -1 : 1;
            }
            return diff;
        }
    };

    /**
     * Returns a fragment whose arguments carry the path under SET_FILE_URI, which onCreate then
     * uses as the starting directory.
     */
    public static OpenedPathFragment newIntent(String currentPath) {
        OpenedPathFragment openedPathFragment = new OpenedPathFragment();
        Bundle bundle = new Bundle();
        bundle.putString(SET_FILE_URI, currentPath);
        openedPathFragment.setArguments(bundle);
        return openedPathFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the shown directory, which openPath may have changed since the arguments were
        // set.
        outState.putString(FILE_CURRENT_URI, currentUri);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument path wins when present; otherwise the list starts at the external storage
        // root.
        if (getArguments() != null && getArguments().containsKey(SET_FILE_URI)) {
            currentUri = getArguments().getString(SET_FILE_URI);
        } else {
            currentUri = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preferences are created before the layout is inflated because onViewCreated reads them
        // straight away.
        fileExplorerPreferences = FileExplorerPreferences.newInstance(getContext());
        return inflater.inflate(R.layout.fragment_file_explorer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Set file edit menu
        fileEditMenu = view.findViewById(R.id.file_edit_menu);
        //Set no file container
        noFilesContainer = view.findViewById(R.id.empty_file_list);

        // These properties serve only to build the ExtensionFilter used for every directory
        // listing in this fragment.
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = 0;

        // When the showFileImages preference is on, the filter's extension list is set to pdf
        // alone; otherwise it keeps the DialogProperties default.
        if (fileExplorerPreferences.showFileImages()) {
            properties.extensions = new String[]{"pdf"};
        }
        properties.root = Environment.getExternalStorageDirectory();
        extensionFilter = new ExtensionFilter(properties);
        // The show-all and hidden-files flags come from preferences here, and onRefresh reapplies
        // them so that setting changes take effect on reload.
        extensionFilter.setShowAllFiles(fileExplorerPreferences.showAllFilesValue());
        extensionFilter.setShowHiddenFiles(fileExplorerPreferences.showHiddenFiles());

        linearLayoutManager = new LinearLayoutManager(getContext());
        // The grid column count comes from an integer resource, so it can differ between resource
        // configurations.
        int columnSpan = getResources().getInteger(R.integer.file_explorer_column_span_size);
        gridLayoutManager = new GridLayoutManager(getContext(), columnSpan);

        //recyclerView Setup
        recyclerView = view.findViewById(R.id.folders_list);

        // One Glide RequestManager is shared by the adapter, which loads the thumbnails, and by
        // the scroll listener below, which pauses and resumes those loads.
        final RequestManager requestManager = Glide.with(getContext());
        // The adapter starts with an empty list; initializeDirectory at the end of this method
        // fills it.
        fileAdapter = new FileAdapter(new ArrayList<FileListItem>(), getContext(), fileExplorerPreferences, requestManager);
        fileAdapter.setClickListener(this);

        // The layout manager follows the stored grid-or-list preference, which setGridOrListView
        // later toggles.
        if (fileExplorerPreferences.getGridLayout()) {
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            recyclerView.setLayoutManager(linearLayoutManager);
        }
        fileAdapter.setOnItemClicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item position is read from the clicked view's tag under R.id.fname and goes
                // through onItemClicked, so the selection-mode check applies to row taps.
                int position = (int) view.getTag(R.id.fname);
                onItemClicked(position);
            }
        });

        recyclerView.setAdapter(fileAdapter);
        // Shortens the change animation to 50 ms, which plays when notifyItemChanged-style updates
        // redraw a row.
        recyclerView.getItemAnimator().setChangeDuration(50);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Image loads pause while the list scrolls and resume when it settles.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    requestManager.resumeRequests();
                } else {
                    requestManager.pauseRequests();
                }
            }
        });


        // Merge and split both pass the current selection; the handlers keep only PDF entries.
        View mergeButton = view.findViewById(R.id.merge_action);
        mergeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Integer> selectedItems = fileAdapter.getSelectedItems();
                mergeSelectedFiles(selectedItems);
            }
        });

        View splitButton = view.findViewById(R.id.split_action);
        splitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Integer> selectedItems = fileAdapter.getSelectedItems();
                splitSelectedFiles(selectedItems);
            }
        });

        View closeView = view.findViewById(R.id.close_action);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideFileEditMenu();
            }
        });

        View moreButton = view.findViewById(R.id.more_operations);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(getContext(), view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.popup_menu, popup.getMenu());
                // Each menu action works on the adapter's current selection, except share, which
                // sends every listed item; unknown ids return false so the click is not consumed.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.rename_action) {
                            List<Integer> selectedItems = fileAdapter.getSelectedItems();
                            renameSelectedFiles(selectedItems);
                        } else if (menuItem.getItemId() == R.id.delete_action) {
                            List<Integer> selectedItems = fileAdapter.getSelectedItems();
                            removeSelectedFiles(selectedItems);
                        } else if (menuItem.getItemId() == R.id.move_action) {
                            List<Integer> selectedItems = fileAdapter.getSelectedItems();
                            moveFiles(selectedItems);
                        } else if (menuItem.getItemId() == R.id.more_info) {
                            List<Integer> selectedItems = fileAdapter.getSelectedItems();
                            moreInfo(selectedItems);
                        } else if (menuItem.getItemId() == R.id.select_all_files) {
                            selectAllFiles();
                        } else if (menuItem.getItemId() == R.id.share_functionality) {
                            shareAllFiles();
                        } else {
                            return false;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        // Loads the directory first, then hides the edit menu, which clears any selection so the
        // fragment opens in browse mode.
        initializeDirectory();
        hideFileEditMenu();
    }

    /**
     * Shares every item in the current list, not only the selected ones, as file Uris with the
     * wildcard MIME type through a chooser.
     */
    public void shareAllFiles() {
        ArrayList<Uri> uriList = new ArrayList<>();
        for (FileListItem fileListItem : fileAdapter.getListItem()) {
            Uri uriFile = Uri.fromFile(new File(fileListItem.getLocation()));
            uriList.add(uriFile);
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("*/*");
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_functionality_to)));
    }

    /**
     * Marks each position selected and then redraws the whole list with a single
     * notifyDataSetChanged, instead of one notification per item.
     */
    public void selectAllFiles() {
        for (int i = 0; i < fileAdapter.getListItem().size(); i++) {
            fileAdapter.setItemSelected(i);
        }
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Selected positions index into the adapter's list; entries whose extension Utility.isPdfFile
     * rejects are dropped. For example, selecting a.pdf, b.jpg and c.pdf sends two Uris, and the
     * host is called only if at least one PDF remains.
     */
    public void mergeSelectedFiles(List<Integer> selectedItems) {
        List<Uri> uriList = new ArrayList<>();
        for (Integer selectedItem : selectedItems) {
            FileListItem fileListItem = fileAdapter.getListItem().get(selectedItem);
            String fileExtension = FilenameUtils.getExtension(fileListItem.getFilename());
            if (Utility.isPdfFile(fileExtension)) {
                Uri uri = Uri.fromFile(new File(fileListItem.getLocation()));
                uriList.add(uri);
            }
        }
        if (uriList.size() > 0) {
            onPathSelectedCallback.onMergeFilesSelected(uriList);
        }
    }

    /**
     * Filters the selection to PDFs exactly like mergeSelectedFiles, but routes the Uris to
     * onSplitFilesSelected.
     */
    public void splitSelectedFiles(List<Integer> selectedItems) {
        List<Uri> uriList = new ArrayList<>();
        for (Integer selectedItem : selectedItems) {
            FileListItem fileListItem = fileAdapter.getListItem().get(selectedItem);
            String fileExtension = FilenameUtils.getExtension(fileListItem.getFilename());
            if (Utility.isPdfFile(fileExtension)) {
                Uri uri = Uri.fromFile(new File(fileListItem.getLocation()));
                uriList.add(uri);
            }
        }
        if (uriList.size() > 0) {
            onPathSelectedCallback.onSplitFilesSelected(uriList);
        }
    }

    /**
     * Passes every selected item, of any type, as file Uris to MoreInfoDialog, which is shown even
     * when the selection is empty.
     */
    public void moreInfo(List<Integer> selectedItems) {
        ArrayList<Uri> uriList = new ArrayList<>();
        for (Integer selectedItem : selectedItems) {
            FileListItem fileListItem = fileAdapter.getListItem().get(selectedItem);
            File fileChosen = new File(fileListItem.getLocation());
            uriList.add(Uri.fromFile(fileChosen));
        }
        MoreInfoDialog moreInfoDialog = MoreInfoDialog.onNewIntent(uriList);
        moreInfoDialog.show(getFragmentManager(), "MoreInfoDialog");
    }

    /**
     * Asks for a target directory with FilePickerDialog rooted at external storage, then moves
     * each selected item into it.
     */
    public void moveFiles(final List<Integer> selectedItems) {
        DialogProperties properties = new DialogProperties();
        // single selection of a directory
        properties.selection_mode = 0;
        properties.selection_type = 1;
        properties.root = Environment.getExternalStorageDirectory();
        FilePickerDialog dialog = new FilePickerDialog(getContext(), properties, false);
        // The listener is attached after show; it runs when the user confirms a selection in the
        // picker.
        dialog.show();
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(List<String> files) {
                List<Uri> uriList = new ArrayList<>();
                for (String selectedPath : files) {
                    File chosenDirectory = new File(selectedPath);
                    uriList.add(Uri.fromFile(chosenDirectory));
                }
                if (uriList.size() > 0) {
                    // Only the first chosen path is used as the destination, although the picker
                    // hands over a list.
                    String selectedPath = uriList.get(0).getPath();
                    boolean filesWereMoved = true;
                    for (Integer selectedItem : selectedItems) {
                        FileListItem fileListItem = fileAdapter.getListItem().get(selectedItem);
                        File fileToMove = new File(fileListItem.getLocation());
                        // One failed move is enough to withhold the success toast.
                        filesWereMoved = moveFile(selectedPath, fileToMove) && filesWereMoved;
                    }
                    if (filesWereMoved) {
                        Toast.makeText(getContext(), R.string.file_were_moved_label, Toast.LENGTH_SHORT).show();
                    }
                    // Reloads the list and leaves selection mode whether or not every move
                    // succeeded, so items that did move disappear from the view.
                    onRefresh(false);
                    hideFileEditMenu();
                }
            }
        });
    }

    /**
     * Loads the current directory into the list if storage access is granted.
     */
    public void initializeDirectory() {
        // Without storage permission nothing is listed, and the adapter keeps whatever it held
        // before.
        if (Utility.checkStorageAccessPermissions(getContext())) {
            File currLoc = new File(currentUri);
            ArrayList<FileListItem> prepareFileListEntries = Utility.prepareFileListEntries(currLoc, extensionFilter);

            // A null listing is treated as an empty one, so the empty-screen view is shown instead
            // of failing.
            if (prepareFileListEntries == null)
                prepareFileListEntries = new ArrayList<>();

            // Sorts only when the default arrangement is off; Collections.sort is stable, so items
            // that a comparator treats as equal (time 0, null name, missing path) keep their
            // listing order.
            if (!fileExplorerPreferences.getDefaultFileArrangeStatus())
                Collections.sort(prepareFileListEntries, getFileArrangeComparator());

            // Clears and refills the adapter's own list in place and then notifies it, so the
            // adapter and fragment keep sharing one list object.
            fileAdapter.getListItem().clear();
            fileAdapter.getListItem().addAll(prepareFileListEntries);
            fileAdapter.notifyDataSetChanged();
            setEmptyScreenVisible(fileAdapter.getListItem().isEmpty());
        }
    }

    /**
     * Re-applies the filter preferences and reloads the current directory.
     */
    public void onRefresh() {
        // extensionFilter exists only after onViewCreated, so a refresh before that does nothing.
        if (extensionFilter != null) {
            extensionFilter.setShowAllFiles(fileExplorerPreferences.showAllFilesValue());
            extensionFilter.setShowHiddenFiles(fileExplorerPreferences.showHiddenFiles());

            openPath(currentUri);
        }
    }

    /**
     * Refreshes the file list.
     *
     * @param clearListItems clears the listed items before refreshing.
     */
    public void onRefresh(boolean clearListItems) {
        // The adapter null check keeps early calls from failing; clearing first means that if
        // openPath rejects currentUri, the stale items are gone from the list.
        if (fileAdapter != null) {
            if (clearListItems) {
                fileAdapter.getListItem().clear();
            }

            onRefresh();
        }
    }

    /**
     * Also shows the edit menu, so later taps toggle selection instead of opening items.
     */
    public void selectAll() {
        selectAllFiles();
        fileEditMenu.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onItemLongClicked(int position) {
        fileEditMenu.setVisibility(View.VISIBLE);
        fileAdapter.toggleSelection(position);

        int count = fileAdapter.getSelectedItemCount();
        if (count == 0) {
            hideFileEditMenu();
        }

        return true;
    }

    /**
     * Uses the adapter's no-notify toggle; deselecting the last item hides the menu and so returns
     * to browse mode.
     */
    private void toggleSelection(int position) {
        fileAdapter.toggleSelectionWithoutNotify(position);
        // Total selected count
        int count = fileAdapter.getSelectedItemCount();

        if (count == 0) {
            hideFileEditMenu();
        }
    }

    /**
     * Shows the empty-list placeholder when isEmpty is true and removes it from the layout
     * otherwise.
     */
    public void setEmptyScreenVisible(boolean isEmpty) {
        noFilesContainer.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * The null check makes calls before onViewCreated do nothing; hiding the menu also clears the
     * adapter selection, since onItemClicked treats a hidden menu as browse mode.
     */
    public void hideFileEditMenu() {
        if (fileEditMenu != null) {
            fileEditMenu.setVisibility(View.GONE);
            fileAdapter.clearSelection();
        }
    }

    /**
     * An empty or missing path only shows a toast and leaves both currentUri and the list
     * unchanged; unlike initializeDirectory, no permission check is made here.
     */
    public void openPath(String absolutePath) {
        File fileLocation = new File(absolutePath);
        if (!TextUtils.isEmpty(absolutePath) && fileLocation.exists()) {
            // currentUri is updated before listing, so onRefresh and onSaveInstanceState use the
            // newly opened directory.
            currentUri = fileLocation.getAbsolutePath();
            ArrayList<FileListItem> prepareFileListEntries = Utility.prepareFileListEntries(fileLocation, extensionFilter);
            if (prepareFileListEntries == null) {
                prepareFileListEntries = new ArrayList<>();
            }

            if (!fileExplorerPreferences.getDefaultFileArrangeStatus())
                Collections.sort(prepareFileListEntries, getFileArrangeComparator());

            fileAdapter.getListItem().clear();
            fileAdapter.getListItem().addAll(prepareFileListEntries);
            fileAdapter.notifyDataSetChanged();

            setEmptyScreenVisible(fileAdapter.getListItem().isEmpty());
        } else {
            Toast.makeText(getContext(), R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes only after the user confirms in an AlertDialog; directories go through
     * FileUtils.deleteDirectory recursively, and files through File.delete.
     */
    public void removeSelectedFiles(final List<Integer> selectedItems) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.delete_file))
                .setMessage(getString(R.string.delete_file_message))
                .setIcon(R.drawable.ic_delete_forever)
                .setPositiveButton(getString(R.string.delete_file_action), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        boolean resultDone = true;
                        for (Integer selectedItem : selectedItems) {
                            FileListItem fileListItem = fileAdapter.getListItem().get(selectedItem);
                            File fileToRemove = new File(fileListItem.getLocation());
                            if (fileToRemove.isDirectory()) {
                                // One failed removal is enough to report an error.
                                try {
                                    // FileUtils.deleteDirectory signals failure with IOException,
                                    // unlike File.delete, which returns false, so each path
                                    // records failure in its own way.
                                    FileUtils.deleteDirectory(fileToRemove);
                                } catch (IOException ex) {
                                    resultDone = false;
                                }
                            } else {
                                // delete() comes before resultDone in the && so a previous failure
                                // never skips deleting this file.
                                resultDone = fileToRemove.delete() && resultDone;
                            }
                        }
                        if (resultDone) {
                            Toast.makeText(getContext(), R.string.file_deleted, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getContext(), R.string.error_delete, Toast.LENGTH_LONG).show();
                        }
                        dialog.dismiss();
                        // Selection is cleared and the list reloaded after every confirmed delete,
                        // so removed entries vanish whatever the outcome.
                        fileAdapter.clearSelection();
                        onRefresh();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds a rename dialog prefilled with the first selected item's name, with the cursor at the
     * end; the typed title is then checked for conflicts by overwriteWarning.
     */
    public void renameSelectedFiles(final List<Integer> selectedItems) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the dialog supplies the container through setView.
        View view = inflater.inflate(R.layout.file_rename, null);
        final EditText editText = view.findViewById(R.id.file_name);

        if (selectedItems.size() > 0) {
            FileListItem fileListItem = fileAdapter.getListItem().get(selectedItems.get(0));
            editText.setText(fileListItem.getFilename());
            editText.setSelection(editText.getText().length());
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The error is set only by this watcher, so the confirm button below sees an error
                // only after an edit left the field empty.
                if (TextUtils.isEmpty(s)) {
                    editText.setError(getString(R.string.file_title_error));
                } else {
                    editText.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        builder.setView(view)
                .setPositiveButton(getString(R.string.rename_file_action), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        // An empty title keeps the dialog's error state and only shows a toast;
                        // otherwise the conflict check runs and the dialog closes.
                        if (editText.getError() == null) {
                            overwriteWarning(selectedItems, editText.getText().toString());
                            dialog.dismiss();
                        } else {
                            Toast.makeText(getContext(), R.string.file_title_error, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * In browse mode a tap opens the item; while the edit menu is visible it toggles that item's
     * selection instead.
     */
    public void onItemClicked(final int position) {
        if (fileEditMenu.getVisibility() != View.VISIBLE) {
            // Positions at or past the list size are ignored, but the menu is still hidden below.
            if (fileAdapter.getListItem().size() > position) {
                FileListItem fileListItem = fileAdapter.getListItem().get(position);
                if (fileListItem.isDirectory()) {
                    // Unreadable directories are refused with a toast instead of being listed.
                    if (new File(fileListItem.getLocation()).canRead()) {
                        File currLoc = new File(fileListItem.getLocation());
                        // A directory with no parent is the filesystem root, and it is refused
                        // with the same toast.
                        if (currLoc.getParentFile() != null) {
                            // Navigation is delegated to the host through the callback instead of
                            // calling openPath here.
                            onPathSelectedCallback.onPathSelected(currLoc.getAbsolutePath());
                        } else {
                            Toast.makeText(getContext(), R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String fileName = FilenameUtils.getName(fileListItem.getLocation());
                    File fileChosen = new File(fileListItem.getLocation());
                    openFile(fileName, fileChosen);
                }
            }
            // Any tap in browse mode also clears a leftover selection by hiding the menu.
            hideFileEditMenu();
        } else {
            toggleSelection(position);
        }
    }

    /**
     * Chooses the viewer by the extension of the absolute path: images go to OpenImage with
     * fileName as the title extra, PDFs (any letter case) go to openPdfFile, and other types do
     * nothing.
     */
    public void openFile(String fileName, File fileChosen) {
        String fileExtension = FilenameUtils.getExtension(fileChosen.getAbsoluteFile().toString());
        if (Utility.isImageFile(fileExtension)) {
            Intent intent = new Intent(getContext(), OpenImage.class);
            intent.setData(Uri.fromFile(fileChosen));
            Bundle extras = new Bundle();
            extras.putString(FILE_TITLE, fileName);
            intent.putExtras(extras);
            startActivityForResult(intent, SELECTED_IMAGE_CODE);
        } else if (fileExtension.equalsIgnoreCase("pdf")) {
            openPdfFile(fileChosen);
        }
    }

    private void openPdfFile(File fileChosen) {
        // On Lollipop and later the PDF opens in OpenPdf with its Uri under "document_url"; older
        // versions offer a share chooser typed application/pdf instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(getContext(), OpenPdf.class);
            intent.putExtra("document_url", Uri.fromFile(fileChosen));
            startActivityForResult(intent, SELECTED_PDF_CODE);
        } else {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileChosen));
            shareIntent.setType("application/pdf");
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_functionality_to)));
        }
    }

    /**
     * A single item takes fileTitle as given; several items get numbered names. For example,
     * "trip.pdf" over three items gives "trip_1.pdf", "trip_2.pdf" and "trip_3.pdf".
     */
    private void renameFiles(List<Integer> selectedItems, String fileTitle, boolean overwriteFile) {
        boolean resultDone = true;
        // With overwriteFile false, renameFileTo returns true without touching the file, so each
        // such call counts as success.
        if (selectedItems.size() == 1) {
            FileListItem fileListItem = fileAdapter.getListItem().get(selectedItems.get(0));
            resultDone = renameFileTo(fileListItem, fileTitle, overwriteFile);
        } else {
            for (int i = 0; i < selectedItems.size(); i++) {
                Integer selectedItem = selectedItems.get(i);
                FileListItem fileListItem = fileAdapter.getListItem().get(selectedItem);
                String renameTitle = FilenameUtils.removeExtension(fileTitle) + "_" + String.valueOf((i + 1)) + "." + FilenameUtils.getExtension(fileTitle);
                // One failed rename is enough to report an error.
                resultDone = renameFileTo(fileListItem, renameTitle, overwriteFile) && resultDone;
            }

        }
        // The toast reports the combined result, and then selection is cleared and the directory
        // reloaded to show the new names.
        if (resultDone) {
            Toast.makeText(getContext(), R.string.done_label, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), R.string.error_rename, Toast.LENGTH_LONG).show();
        }
        fileAdapter.clearSelection();
        onRefresh();
    }

    /**
     * Renames straight away with overwriteFile true when no target name exists; otherwise it asks
     * first, naming the first conflicting title.
     */
    public void overwriteWarning(final List<Integer> selectedItems, final String fileTitle) {
        Pair<Boolean, String> alreadyExistFiles = alreadyExistFiles(selectedItems, fileTitle);
        if (alreadyExistFiles.first) {
            String firstTitleThatExist = alreadyExistFiles.second;
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.rename_file_warning, null);
            TextView fileRenameLabel = view.findViewById(R.id.file_rename_label);
            fileRenameLabel.setText(getString(R.string.the_name_already_exist, firstTitleThatExist));
            final RadioGroup radioGroup = view.findViewById(R.id.file_rename_options);

            builder.setView(view)
                    .setPositiveButton(getString(R.string.ok_dialog), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
                            // Only the radio_rename_file choice passes true and performs the
                            // renames; any other choice, or none, passes false, which renames
                            // nothing.
                            renameFiles(selectedItems, fileTitle, (checkedRadioButtonId == R.id.radio_rename_file));

                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            renameFiles(selectedItems, fileTitle, true);
        }
    }

    /**
     * Returns whether a target name already exists and which title to report. For several items it
     * checks the numbered names in order and stops at the first conflict; for one item it reports
     * fileTitle as typed.
     */
    public Pair<Boolean, String> alreadyExistFiles(List<Integer> selectedItems, String fileTitle) {
        boolean fileAlreadyExist = false;
        String checkedTitle = fileTitle;
        // An empty selection also takes this branch; the loop does not run, so it returns false
        // with fileTitle.
        if (selectedItems.size() != 1) {
            for (int i = 0; i < selectedItems.size(); i++) {
                Integer selectedItem = selectedItems.get(i);
                FileListItem fileListItem = fileAdapter.getListItem().get(selectedItem);
                // same numbered names as used by renameFiles
                checkedTitle = FilenameUtils.removeExtension(fileTitle) + "_" + String.valueOf((i + 1)) + "." + FilenameUtils.getExtension(fileTitle);
                // Checks the name renameFileTo writes, with the old extension kept when none is given.
                Pair<Boolean, String> target = Utility.alreadyExistFiles(new File(fileListItem.getLocation()), checkedTitle);
                // Utility.alreadyExistFiles returns both the flag and the checked title, and that
                // title is what overwriteWarning shows.
                fileAlreadyExist = target.first;
                checkedTitle = target.second;
                if (fileAlreadyExist) {
                    break;
                }
            }
        } else {
            FileListItem fileListItem = fileAdapter.getListItem().get(selectedItems.get(0));
            fileAlreadyExist = Utility.alreadyExistFiles(new File(fileListItem.getLocation()), fileTitle).first;
        }
        return Pair.create(fileAlreadyExist, checkedTitle);
    }

    /**
     * Keeps everything up to the last separator of the current absolute path and appends the new
     * title, so "/sdcard/Docs/a.pdf" with "b.pdf" gives "/sdcard/Docs/b.pdf" and the item stays in
     * its directory.
     */
    public String getRenamedFilePath(FileListItem fileListItem, String renameTitle) {
        File currentFile = new File(fileListItem.getLocation());
        final String fullPath = currentFile.getAbsolutePath();
        return fullPath.substring(0, fullPath.lastIndexOf(File.separator)) +
                File.separator + renameTitle;
    }

    /**
     * Builds the destination as the directory path plus the item's own name and moves it with
     * File.renameTo, which reports failure by returning false instead of throwing.
     */
    public boolean moveFile(String filePath, File fileToMove) {
        String fileName = fileToMove.getName();
        File fileDestination = new File(filePath + File.separator + fileName);
        return fileToMove.renameTo(fileDestination);
    }

    public boolean renameFileTo(FileListItem fileListItem, String renameTitle, boolean overwriteFile) {
        File currentFile = new File(fileListItem.getLocation());
        String extension = FilenameUtils.getExtension(renameTitle);
        // A title without an extension keeps the old one, e.g. "photo" for "a.jpg" becomes
        // "photo.jpg", and so does the numbered "photo_1." that renameFiles builds from it; a
        // title such as "photo.png" is used as typed.
        if (TextUtils.isEmpty(extension)) {
            renameTitle = FilenameUtils.removeExtension(renameTitle) + "." + FilenameUtils.getExtension(currentFile.getAbsolutePath());
        }
        // The || short-circuits: with overwriteFile false the file is left as it is and true is
        // returned.
        return !overwriteFile || currentFile.renameTo(new File(getRenamedFilePath(fileListItem, renameTitle)));
    }

    /**
     * Flips the stored preference first, then applies it to the RecyclerView and adapter if the
     * view exists; before onViewCreated only the preference changes.
     */
    public void setGridOrListView() {
        fileExplorerPreferences.setGridListView(!fileExplorerPreferences.getGridLayout());
        if (recyclerView != null) {
            if (fileExplorerPreferences.getGridLayout()) {
                recyclerView.setLayoutManager(gridLayoutManager);
            } else {
                recyclerView.setLayoutManager(linearLayoutManager);
                recyclerView.clearOnScrollListeners();
            }
            // The adapter is told the new mode and fully redrawn so its rows match the new layout
            // manager.
            fileAdapter.setGridType(fileExplorerPreferences.getGridLayout());
            fileAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            onPathSelectedCallback = (OnPathSelectedListener) context;
        } catch (ClassCastException e) {
            //Do nothing
        }
    }

    Comparator<FileListItem> getFileArrangeComparator() {
        Comparator<FileListItem> fileListItemComparator;

        // Maps the stored arrange value 0 to 5 onto the comparators, and any other value falls
        // back to newest first.
        int fileArrangeValue = fileExplorerPreferences.getFileArrangeValue();
        switch (fileArrangeValue) {
            case 0: // newest first
                fileListItemComparator = this.newestFirstComparator;
                break;
            case 1: // oldest first
                fileListItemComparator = this.oldestFirstComparator;
                break;
            case 2: // A to Z
                fileListItemComparator = this.ascNameComparator;
                break;
            case 3: // Z to A
                fileListItemComparator = this.descNameComparator;
                break;
            case 4: // smallest first
                fileListItemComparator = this.ascFileSizeComparator;
                break;
            case 5: // biggest first
                fileListItemComparator = this.descFileSizeComparator;
                break;
            default:
                fileListItemComparator = this.newestFirstComparator;
                break;
        }
        return fileListItemComparator;
    }

    /**
     * Implemented by the host activity: onPathSelected receives the absolute path of a directory
     * tapped in browse mode, and the merge and split methods receive file Uris of the selected
     * PDFs, with at least one in the list.
     */
    interface OnPathSelectedListener {

        void onPathSelected(String pathSelect);

        void onMergeFilesSelected(List<Uri> uriList);

        void onSplitFilesSelected(List<Uri> uriList);
    }

}
