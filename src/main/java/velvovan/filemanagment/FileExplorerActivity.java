/*
 * Browses the device's storage as a stack of OpenedPathFragment instances, each tagged with its
 * folder's absolute path and added to the back stack under that same path. The field currentUri is
 * the shared state that ties it together: menu actions, refreshes and edit-menu calls find the
 * visible fragment by looking up the tag equal to currentUri, so every navigation step updates
 * currentUri before it opens or pops a fragment. The start folder comes from the launching intent,
 * a stored preference or the external storage root, and a recreated activity restores it and the
 * scale values from the saved bundle. Up and back navigation move to the parent folder, either
 * popping back to its existing fragment or opening a new one. PDF merge and split work runs
 * through RxJava, and the subscriptions are held in one CompositeDisposable that onDestroy clears.
 */
package velvovan.filemanagment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import velvovan.filemanagment.dialog.SetSplitMultiplePdfDocuments;
import velvovan.filemanagment.dialog.SortFileDialog;
import velvovan.filemanagment.model.DialogProperties;
import velvovan.filemanagment.model.FileListItem;
import velvovan.filemanagment.model.PdfDocument;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.utils.ExtensionFilter;
import velvovan.filemanagment.utils.Utility;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Receives swipe-to-refresh events, path and file callbacks from OpenedPathFragment, the sort
 * callback from SortFileDialog and the split settings from SetSplitMultiplePdfDocuments, and turns
 * each into a change of currentUri or a refresh of the fragment tagged with it.
 */
public class FileExplorerActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        OpenedPathFragment.OnPathSelectedListener, SortFileDialog.OnSortSelected,
        SetSplitMultiplePdfDocuments.OnMultipleSplitPageSelected {

    /**
     * Used as scaleValue on a fresh start and as the fallback when a restored bundle lacks
     * SCALE_VALUE; in this class the value is only stored and restored.
     */
    public final static float DEFAULT_SCALE_VALUE = 100f;

    /**
     * Bundle key under which currentUri survives recreation.
     */
    private static final String FILE_CURRENT_URI = "file_explorer_current_uri";

    /**
     * Holds the merge subscription and is handed to the split operation, so a single clear() in
     * onDestroy stops both.
     */
    private CompositeDisposable compositeDisposable;

    private SwipeRefreshLayout swipeRefreshLayout;

    private TextView currentPathLabel;
    /**
     * Absolute path of the folder on screen; it is also the fragment tag and back stack name used
     * by openPath, so a lookup by currentUri finds the visible fragment only while the two agree.
     */
    private String currentUri;

    /**
     * Built once in onCreate from the preferences; up and back navigation use it to check that the
     * parent folder can be listed before moving there.
     */
    private ExtensionFilter extensionFilter;

    private FileExplorerPreferences fileExplorerPreferences;

    /**
     * These three values are written in onSaveInstanceState and read back in onCreate, defaulting
     * to 100 and 0, 0 when absent.
     */
    private float scaleValue;
    private int maxWidth;
    private int maxHeight;

    public static final String SCALE_VALUE = "scale_value";
    public static final String MAX_WIDTH_VALUE = "max_width_value";
    public static final String MAX_HEIGHT_VALUE = "max_height_value";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every key written here is read back in the savedInstanceState branch of onCreate; the
        // numeric ones have defaults there, currentUri does not.
        outState.putString(FILE_CURRENT_URI, currentUri);
        outState.putFloat(SCALE_VALUE, scaleValue);
        outState.putInt(MAX_WIDTH_VALUE, maxWidth);
        outState.putInt(MAX_HEIGHT_VALUE, maxHeight);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fileExplorerPreferences = FileExplorerPreferences.newInstance(this);
        compositeDisposable = new CompositeDisposable();

        // On a fresh start the folder is chosen in this order: the intent's data path, then the
        // preselected path when the default-path preference is on and that path exists, else the
        // external storage root.
        if (savedInstanceState == null) {
            scaleValue = DEFAULT_SCALE_VALUE;
            maxWidth = 0;
            maxHeight = 0;
            if (getIntent().getData() != null) {
                currentUri = getIntent().getData().getPath();
                // Clearing the data means a later call to getIntent().getData() returns null
                // instead of reopening the same path.
                getIntent().setData(null);
            } else if (!fileExplorerPreferences.useDefaultFilePath()) {
                currentUri = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else {
                File file = new File(fileExplorerPreferences.getPreselectedPath());
                if (file.exists()) {
                    currentUri = fileExplorerPreferences.getPreselectedPath();
                } else {
                    currentUri = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
            }
        } else {
            // getString has no default here, so a bundle lacking FILE_CURRENT_URI would leave
            // currentUri null.
            currentUri = savedInstanceState.getString(FILE_CURRENT_URI);
            scaleValue = savedInstanceState.getFloat(SCALE_VALUE, DEFAULT_SCALE_VALUE);
            maxWidth = savedInstanceState.getInt(MAX_WIDTH_VALUE, 0);
            maxHeight = savedInstanceState.getInt(MAX_HEIGHT_VALUE, 0);
        }

        setContentView(R.layout.activity_file_explorer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeAsUpIndicator(R.drawable.ic_close_small);
            actionbar.setTitle(R.string.file_explorer);
        }
        swipeRefreshLayout = findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        currentPathLabel = findViewById(R.id.current_path);

        // When showFileImages is true, the filter's extension list is restricted to "pdf";
        // otherwise the extension list keeps whatever DialogProperties sets by default.
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = 0;
        if (fileExplorerPreferences.showFileImages()) {
            properties.extensions = new String[]{"pdf"};
        }
        properties.root = Environment.getExternalStorageDirectory();
        extensionFilter = new ExtensionFilter(properties);

        extensionFilter.setShowAllFiles(fileExplorerPreferences.showAllFilesValue());
        extensionFilter.setShowHiddenFiles(fileExplorerPreferences.showHiddenFiles());
        properties.root = Environment.getExternalStorageDirectory();

        View upButton = findViewById(R.id.up_action);
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToUpLocation();
            }
        });
        currentPathLabel.setText(currentUri);

        // A recreated activity gets its fragment and back stack back from the fragment manager.
        if (savedInstanceState == null) {
            openPath(currentUri);
        }
    }

    /**
     * Moves to the parent of currentUri only while the back stack has entries and the parent
     * exists and can be listed with extensionFilter; otherwise it shows a toast and stays put.
     * currentUri is changed before popBackStack or openPath so later lookups by tag reach the
     * parent's fragment. popBackStack(name, 0) removes only the entries above the named one and
     * keeps that one. Example: from /storage/emulated/0/Download it goes to /storage/emulated/0,
     * returning to that fragment if one is tagged so, or opening a fresh one.
     */
    private void moveToUpLocation() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            File currLoc = new File(currentUri);
            File parentFile = currLoc.getParentFile();
            ArrayList<FileListItem> fileListItems;
            if (parentFile != null) {
                fileListItems = Utility.prepareFileListEntries(parentFile, extensionFilter);
                if (fileListItems != null) {
                    currentPathLabel.setText(getString(R.string.file_explorer_path_label, parentFile.getAbsolutePath()));
                    currentUri = parentFile.getAbsolutePath();
                    if (getSupportFragmentManager().findFragmentByTag(currentUri) != null) {
                        getSupportFragmentManager().popBackStack(currentUri, 0);
                    } else {
                        openPath(currentUri);
                    }
                } else {
                    Toast.makeText(this, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
        }
        // Runs in every branch, against the fragment tagged with the possibly updated currentUri.
        hideFileEditMenu();
    }

    /**
     * Follows the same parent-folder steps as moveToUpLocation, but every case that cannot move up
     * goes to pressBackToExit. super.onBackPressed is never called, so the back key changes the
     * back stack only through these steps.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            File currLoc = new File(currentUri);
            File parentFile = currLoc.getParentFile();
            ArrayList<FileListItem> fileListItems;
            if (parentFile != null) {
                fileListItems = Utility.prepareFileListEntries(parentFile, extensionFilter);
                if (fileListItems != null) {
                    currentPathLabel.setText(getString(R.string.file_explorer_path_label, parentFile.getAbsolutePath()));
                    currentUri = parentFile.getAbsolutePath();
                    if (getSupportFragmentManager().findFragmentByTag(currentUri) != null) {
                        getSupportFragmentManager().popBackStack(currentUri, 0);
                    } else {
                        openPath(currentUri);
                    }
                } else {
                    pressBackToExit();
                }
            } else {
                pressBackToExit();
            }
        } else {
            pressBackToExit();
        }
    }

    /**
     * Does nothing when no fragment carries the currentUri tag, for example before a pending
     * transaction has been committed.
     */
    public void hideFileEditMenu() {
        OpenedPathFragment openedPathFragment = (OpenedPathFragment) getSupportFragmentManager().findFragmentByTag(currentUri);
        if (openedPathFragment != null) {
            openedPathFragment.hideFileEditMenu();
        }
    }

    /**
     * Armed by the first back press that cannot move up, and cleared 2000 ms later by a posted
     * Runnable.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * The first press shows a toast and arms the flag; a second press within the 2000 ms window
     * finishes the activity. The Handler is created on the calling thread's looper, the main
     * thread when called from onBackPressed.
     */
    public void pressBackToExit() {
        if (doubleBackToExitPressedOnce) {
            finish();
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.press_back_to_exit, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        // Home closes the activity and returns true without calling super.
        if (itemId == android.R.id.home) {
            finish();
        } else {
            if (itemId == R.id.set_grid_layout) {
                setGridOrListView();
            } else if (itemId == R.id.settings_action) {
                showSettings();
            } else if (itemId == R.id.create_file) {
                createFolder();
            } else if (itemId == R.id.use_folder_to_save) {
                // Stores the folder now on screen as the save location.
                fileExplorerPreferences.setSaveFilePath(currentUri);
                Toast.makeText(this, R.string.done, Toast.LENGTH_LONG).show();
            } else if (itemId == R.id.order_by) {
                SortFileDialog sortFileDialog = SortFileDialog.onNewIntent();
                sortFileDialog.show(getSupportFragmentManager(), "SortFileDialog");
            } else if (itemId == R.id.select_memory_card) {
                selectMemoryCard();
            } else if (itemId == R.id.select_all) {
                selectAll();
            }
            // For every other id, the result comes from super even when the item was handled
            // above.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Delegates to the fragment tagged with currentUri, and does nothing if none is found.
     */
    public void selectAll() {
        OpenedPathFragment openedPathFragment = (OpenedPathFragment) getSupportFragmentManager().findFragmentByTag(currentUri);
        if (openedPathFragment != null) {
            openedPathFragment.selectAll();
        }
    }

    /**
     * Asks for a folder name and creates it inside currentUri. The watcher sets an error on empty
     * text, and the positive button proceeds only while getError() is null. The prefilled default
     * name sets no error, so an untouched dialog can be accepted straight away.
     */
    public void createFolder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.file_add, null);
        final EditText editText = view.findViewById(R.id.file_add);
        editText.setText(R.string.new_folder_default_name);
        editText.setSelection(editText.getText().length());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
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
                .setPositiveButton(getString(R.string.add_file),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (editText.getError() == null) {
                                    String folderName = editText.getText().toString();
                                    // Example: currentUri /storage/emulated/0 and name "Docs" give
                                    // /storage/emulated/0/Docs.
                                    File file = new File(currentUri + File.separator + folderName);
                                    // mkdir creates a single level and returns false if the folder
                                    // already exists or its parent is missing, which reaches the
                                    // error toast.
                                    if (file.mkdir()) {
                                        Toast.makeText(FileExplorerActivity.this, R.string.file_created, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(FileExplorerActivity.this, R.string.error_creating, Toast.LENGTH_LONG).show();
                                    }
                                    dialog.dismiss();
                                    // Refreshes after both success and failure; the listed items
                                    // are cleared and reloaded.
                                    refreshData(true);
                                } else {
                                    // AlertDialog.Builder buttons dismiss the dialog after their
                                    // listener runs, so the user has to reopen it to try a new
                                    // name.
                                    Toast.makeText(FileExplorerActivity.this, R.string.file_title_error, Toast.LENGTH_LONG).show();
                                }
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showSettings() {
        Intent intent = new Intent(this, FileExplorerSettingsActivity.class);
        // The request code is not checked in onActivityResult, which dispatches on resultCode
        // alone.
        startActivityForResult(intent, 240);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_explorer_menu, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REFRESH_FILES from any started activity reloads the visible fragment, while the settings
        // result reopens currentUri through openPath, so the fragment is rebuilt rather than
        // refreshed.
        if (resultCode == OpenedPathFragment.REFRESH_FILES) {
            OpenedPathFragment openedPathFragment = (OpenedPathFragment) getSupportFragmentManager().findFragmentByTag(currentUri);
            if (openedPathFragment != null) {
                openedPathFragment.onRefresh();
            }
        } else if (resultCode == FileExplorerSettingsActivity.FILE_SETTINGS_RESULT) {
            Snackbar.make(findViewById(android.R.id.content), R.string.settings_saved, Snackbar.LENGTH_INDEFINITE).show();
            openPath(currentUri);
        }
    }

    /**
     * The flag reaches the fragment's onRefresh: swipe, sort and merge completion pass false, and
     * folder creation passes true.
     */
    public void refreshData(boolean clearListItems) {
        OpenedPathFragment openedPathFragment = (OpenedPathFragment) getSupportFragmentManager().findFragmentByTag(currentUri);
        if (openedPathFragment != null) {
            openedPathFragment.onRefresh(clearListItems);
        }
    }

    /**
     * Any existing fragment with this tag is removed first, so the tag lookups find the new one.
     * The replacement is committed with the path as both tag and back stack name. openPath never
     * changes currentUri, so callers set it beforehand when the path is new.
     */
    public void openPath(String path) {
        OpenedPathFragment openedPathFragment = (OpenedPathFragment) getSupportFragmentManager().findFragmentByTag(path);
        if (openedPathFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(openedPathFragment).commit();
        }
        OpenedPathFragment firstFragment = OpenedPathFragment.newIntent(path);
        getSupportFragmentManager().beginTransaction().addToBackStack(path).
                replace(R.id.fragment_container, firstFragment, path).commit();
    }

    public void setGridOrListView() {
        OpenedPathFragment openedPathFragment = (OpenedPathFragment) getSupportFragmentManager().findFragmentByTag(currentUri);
        if (openedPathFragment != null) {
            openedPathFragment.setGridOrListView();
        }

    }

    /**
     * Starts the fragment reload, then hides the swipe spinner at once.
     */
    @Override
    public void onRefresh() {
        refreshData(false);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Shared entry for moving to any folder: openSelectedPath, showPath and the memory card dialog
     * all route here. It updates the label and currentUri before openPath.
     */
    @Override
    public void onPathSelected(String path) {
        currentPathLabel.setText(getString(R.string.file_explorer_path_label, path));
        currentUri = path;
        openPath(path);
    }

    @Override
    public void onMergeFilesSelected(final List<Uri> uriList) {
        showMergeWarning(uriList);
    }

    /**
     * Each Uri becomes a PdfDocument with only its original Uri set; the chosen split settings
     * come back through onMultiSplitPageSelected.
     */
    @Override
    public void onSplitFilesSelected(List<Uri> uriList) {
        ArrayList<PdfDocument> pdfDocumentList = new ArrayList<>();
        for (Uri uri : uriList) {
            PdfDocument pdfDocument = new PdfDocument();
            pdfDocument.setOriginalUri(uri);
            pdfDocumentList.add(pdfDocument);
        }
        SetSplitMultiplePdfDocuments setSplitMultiplePdfDocuments = SetSplitMultiplePdfDocuments.onNewIntent(pdfDocumentList);
        setSplitMultiplePdfDocuments.show(getSupportFragmentManager(), "SetSplitMultiplePdfDocuments");
    }

    /**
     * Nothing starts until OK is pressed; the null cancel listener only closes the dialog.
     */
    public void showMergeWarning(final List<Uri> uriList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.merge_files_message)
                .setPositiveButton(getString(R.string.ok_dialog), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mergePdfFiles(uriList);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .setTitle(getString(R.string.merge_files));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Wraps each selected Uri in a PdfDocument and merges them into the configured store path on
     * the io scheduler, delivering results on the main thread.
     */
    public void mergePdfFiles(List<Uri> uriList) {

        // The dialog is not cancelable, so the user cannot leave it while the merge runs; it is
        // closed by the terminate handler, or by the dispose handler when onDestroy cuts the merge off.
        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.loading_text), getString(R.string.merging_pdf_files), true);
        progressDialog.setCancelable(false);

        List<PdfDocument> pdfDocumentList = new ArrayList<>();
        for (Uri uri : uriList) {
            PdfDocument pdfDocument = new PdfDocument();
            pdfDocument.setOriginalUri(uri);
            pdfDocumentList.add(pdfDocument);
        }

        // The subscription is kept in compositeDisposable so that onDestroy can cut it off and
        // the callbacks below no longer touch a destroyed activity.
        compositeDisposable.add(PdfOperations.mergeFiles(this, pdfDocumentList, fileExplorerPreferences.getStorePath())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        // ProgressDialog.show already displayed the dialog, so showing it again
                        // here keeps it on screen.
                        progressDialog.show();
                    }
                }).doOnTerminate(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Runs when the merge completes or fails, then refreshes the visible
                        // folder without clearing its list.
                        progressDialog.dismiss();
                        refreshFolderData();
                    }
                }).doOnDispose(new Action() {
                    @Override
                    public void run() throws Exception {
                        progressDialog.dismiss();
                    }
                }).subscribeWith(new DisposableObserver<Uri>() {
                    @Override
                    public void onNext(Uri uri) {
                        Toast.makeText(FileExplorerActivity.this, R.string.operation_done_label, Toast.LENGTH_SHORT).show();
                        // The merged file's Uri is passed on together with the store path it was
                        // written to.
                        showSelectedFile(uri, fileExplorerPreferences.getStorePath());
                    }

                    @Override
                    public void onError(Throwable e) {
                        showError(getString(R.string.merging_error));
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    /**
     * Picks the viewer from the extension of the Uri string. Example: ".../Scan.PDF" yields "PDF",
     * which matches the case-insensitive pdf branch; an extension that is neither an image nor pdf
     * opens nothing.
     */
    @Override
    public void showFile(Uri uri) {
        String fileExtension = FilenameUtils.getExtension(uri.toString());
        String fileName = FilenameUtils.getName(uri.toString());
        if (Utility.isImageFile(fileExtension)) {
            Intent intent = new Intent(this, OpenImage.class);
            intent.setData(uri);

            Bundle data = new Bundle();
            // The file name travels as the "title" extra for OpenImage.
            data.putString("title", fileName);
            intent.putExtras(data);
            startActivity(intent);
        } else if (fileExtension.equalsIgnoreCase("pdf")) {
            openPdfFile(uri);
        }
    }

    private void openPdfFile(Uri uri) {
        // From Lollipop on the in-app viewer gets the Uri as "document_url"; older systems get a
        // share chooser for application/pdf instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent pdfViewIntent = new Intent(this, OpenPdf.class);
            pdfViewIntent.putExtra("document_url", uri);
            startActivity(pdfViewIntent);
        } else {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("application/pdf");
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_functionality_to)));
        }
    }

    @Override
    public void refreshFolderData() {
        refreshData(false);
    }

    @Override
    public void openSelectedPath(String path) {
        onPathSelected(path);
    }

    @Override
    public void onSortSelected() {
        Toast.makeText(this, R.string.done_label, Toast.LENGTH_SHORT).show();
        refreshData(false);
    }

    /**
     * Lists storage roots as labels made from storage_id_label plus the last path segment, for
     * example "/storage/emulated/0" ends in "0". The spinner starts at the root whose absolute
     * path matches the preselected path ignoring case, or at index 0 when none does.
     */
    public void selectMemoryCard() {
        final List<File> externalFilesDirs = Utility.getExternalStorageList();
        List<String> cardNames = new ArrayList<>();
        int selectedItem = 0;
        for (int i = 0; i < externalFilesDirs.size(); i++) {
            File fileItem = externalFilesDirs.get(i);
            if (fileExplorerPreferences.getPreselectedPath().equalsIgnoreCase(fileItem.getAbsolutePath())) {
                selectedItem = i;
            }
            cardNames.add(getString(R.string.storage_id_label) + FilenameUtils.getName(fileItem.getAbsolutePath()));
        }
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_select_memory_card, null);

        final Spinner spinner = dialogView.findViewById(R.id.memory_card_spinner);
        final CheckBox defaultPath = dialogView.findViewById(R.id.use_as_default_path);
        defaultPath.setChecked(fileExplorerPreferences.useDefaultFilePath());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, cardNames);
        spinner.setAdapter(adapter);

        spinner.setSelection(selectedItem);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_memory_card))
                .setView(dialogView)
                .setIcon(R.drawable.ic_folder_icon)
                .setPositiveButton(getString(R.string.ok_dialog), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Guards against a selected position past the end of the list.
                        if (spinner.getSelectedItemPosition() < externalFilesDirs.size()) {
                            File file = externalFilesDirs.get(spinner.getSelectedItemPosition());
                            // The checkbox value is stored every time, but the preselected path
                            // changes only when it is checked.
                            fileExplorerPreferences.setDefaultFilePath(defaultPath.isChecked());
                            if (defaultPath.isChecked()) {
                                fileExplorerPreferences.setPreselectedFilePath(file.getAbsolutePath());
                            }
                            // Opens the chosen root and then asks the fragment tagged with the new
                            // currentUri to refresh.
                            onPathSelected(file.getAbsolutePath());
                            refreshFolderData();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void showPath(String path) {
        onPathSelected(path);
    }

    /**
     * Passes the shared compositeDisposable, the same one onDestroy clears.
     */
    @Override
    public void onMultiSplitPageSelected(List<PdfDocument> pdfDocumentList, int pageSplitValue, float percentageSplit) {
        savePdfSplitFiles(this, pageSplitValue, pdfDocumentList, percentageSplit, compositeDisposable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear() disposes the held subscriptions and leaves the container usable, unlike
        // dispose().
        compositeDisposable.clear();
    }

    @Override
    public void startPurchaseFlow() {
    }
}
