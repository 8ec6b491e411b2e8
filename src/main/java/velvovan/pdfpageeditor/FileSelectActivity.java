/*
 * Shows the pages of one opened PDF as a grid and runs edit jobs on that document. A document is
 * loaded by createPDFList from a Uri that comes from a view intent, a picker result or a
 * recent-file result. Pages fill the adapter's list, and each emitted pair also sets originalFile,
 * which save, split, extract, merge and the page viewer later read. Edits stay inside the Page
 * objects (render flag, moved value, list order) until savePdfFile or savePdfSplitFile passes the
 * list to PdfOperations. The load, merge, extract and save chains each run on the io scheduler,
 * report on the main thread behind a progress dialog, and are added to compositeDisposable, which
 * onDestroy clears.
 */
package velvovan.pdfpageeditor;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import velvovan.filemanagment.FileExplorerActivity;
import velvovan.filemanagment.OpenImage;
import velvovan.filemanagment.OpenPdf;
import velvovan.filemanagment.controller.DialogSelectionListener;
import velvovan.filemanagment.model.DialogProperties;
import velvovan.filemanagment.utils.Utility;
import velvovan.filemanagment.view.FilePickerDialog;
import velvovan.pdfpageeditor.DatabaseUtil.PdfDao;
import velvovan.pdfpageeditor.adapters.PdfPageAdapter;
import velvovan.pdfpageeditor.dialog.SetPDFPageDialog;
import velvovan.pdfpageeditor.dialog.SetPDFSplitDialog;
import velvovan.filemanagment.utils.RxFile;
import velvovan.filemanagment.model.Page;
import velvovan.filemanagment.preferences.PdfPreferences;
import velvovan.pdfpageeditor.util.Inventory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FilenameUtils;

/**
 * Screen that shows the pages of one PDF as a grid and runs save, split, merge, extract and
 * page-move jobs on it. Every job runs off the main thread and is tracked in
 * compositeDisposable.
 */
public class FileSelectActivity extends PurchaseActivity implements SetPDFPageDialog.OnPageSelected, PdfPageAdapter.ViewHolder.ClickListener, SetPDFSplitDialog.OnSplitPageSelected {
    /**
     * Request code for the system document picker that loads a file; onActivityResult matches it
     * to open the result in the grid.
     */
    public static final int RESULT_CODE = 1;
    /**
     * Request code for the system document picker used for merging; onActivityResult sends that
     * result to mergePdfFile.
     */
    public static final int MERGE_CODE = 2;
    /**
     * Bundle key under which originalFile is kept across recreation of the activity.
     */
    public static final String ORIGINAL_FILE = "original_file";
    /**
     * Passed to launchPurchaseFlow in onStartPurchase.
     */
    static final int RC_REQUEST = 10002; // arbitrary request code for the purchase UI
    private PdfPageAdapter pdfPageAdapter;
    private Button savePdf;
    private Button mergePdfFile;
    private Button splitPdf;
    private PdfOperations pdfOperations;
    /**
     * Uri of the loaded document. It is null until a load emits a page, and it is restored from
     * saved state; every job on the current document reads it.
     */
    private Uri originalFile;
    private PdfPreferences pdfPreferences;
    private Toolbar toolbar;
    /**
     * One callback instance is reused for every selection mode started by onItemLongClicked.
     */
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * Non-null only while selection mode is running; a tap then toggles selection instead of
     * opening a page, and onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode;
    /**
     * Collects the subscriptions of the background jobs so onDestroy can dispose of them together.
     */
    private CompositeDisposable compositeDisposable;
    private TextView addFileLabel;
    /**
     * Kept as a field so scrollToPage can scroll the grid by position.
     */
    private GridLayoutManager gridLayoutManager;
    /**
     * Dialog shown when a locked feature is chosen without the gold flag; getPrices fills in its
     * price message.
     */
    public AlertDialog popupPurchase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before the content view, because getPrices writes its message into this dialog.
        popupPurchase = createPngFeaturePurchaseDialog();
        setContentView(R.layout.activity_file_select);

        pdfOperations = new PdfOperations();
        savePdf = findViewById(R.id.save_action);
        mergePdfFile = findViewById(R.id.merge_button);
        splitPdf = findViewById(R.id.split_document);

        // Only the Uri survives recreation; the page list does not, so after a restore the grid is
        // empty while originalFile still names the last document.
        if (savedInstanceState != null) {
            originalFile = savedInstanceState.getParcelable(ORIGINAL_FILE);
        } else {
            originalFile = null;
        }
        compositeDisposable = new CompositeDisposable();
        pdfPreferences = PdfPreferences.newInstance(this);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.page_file);
        toolbar.setSubtitleTextColor(Color.WHITE);
        // This list is the single store of pages; loading, moving, toggling and clearing all
        // change it in place, and each change is followed by an adapter notify call.
        pdfPageAdapter = new PdfPageAdapter(new ArrayList<Page>());
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_more, null));
        setSupportActionBar(toolbar);

        RecyclerView recyclerView = findViewById(R.id.image_list);
        addFileLabel = findViewById(R.id.add_photo_label);
        pdfPageAdapter.setClickListener(this);

        // The column count comes from a resource, so it can differ by screen configuration.
        int columnSpan = getResources().getInteger(R.integer.files_column_span_size);
        gridLayoutManager = new GridLayoutManager(this, columnSpan);
        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.setAdapter(pdfPageAdapter);
        Intent intent = getIntent();
        // A document opened from another app arrives as ACTION_VIEW and is loaded at once, and
        // recorded in the recent files.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            // The action is blanked before loading, so the ACTION_VIEW check above no longer
            // matches this intent.
            getIntent().setAction("");
            if (uri != null) openPdfFile(uri, true);
        }

        setMoreOptionsMenu();

        // On Android M and later, write access to external storage is a runtime permission.
        // Request code 24 is used here and in showPermissionExplanation. The request is
        // asynchronous, so the rest of onCreate goes on without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionExplanation();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            24);
                }
            }
        }

        Button addFile = findViewById(R.id.add_file);
        addFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilePickPopup();
            }
        });

        savePdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePdfFile();
            }
        });

        mergePdfFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMergeFilePickPopup();
            }
        });

        splitPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileSplitDialog();
            }
        });

        // Rebuilds the options menu; with no pages yet, onCreateOptionsMenu picks the empty menu
        // and disables the action buttons.
        invalidateOptionsMenu();
    }


    /**
     * Says why storage access is needed, then asks for it again with the same request code 24.
     */
    private void showPermissionExplanation() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.application_needs_permission)
                .setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(FileSelectActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 24);
                    }
                })
                .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ORIGINAL_FILE, originalFile);
    }

    /**
     * Each page's "more" view carries its Page as its tag. The menu actions use that Page to find
     * its grid position again. Moving pages needs the gold flag; otherwise the purchase dialog is
     * shown.
     */
    public void setMoreOptionsMenu() {
        pdfPageAdapter.setOnMoreClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PopupMenu popupMenu = new PopupMenu(FileSelectActivity.this, v);
                Menu menu = popupMenu.getMenu();
                popupMenu.getMenuInflater().inflate(R.menu.more_options_menu, menu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean handled;
                        switch (item.getItemId()) {
                            case R.id.action_move_to_page:
                                if (pdfPreferences.getGoldApp()) {
                                    Page selected = (Page) v.getTag();
                                    movePage(selected);
                                } else {
                                    popupPurchase.show();
                                }
                                handled = true;
                                break;
                            case R.id.action_remove_page: {
                                Page selected = (Page) v.getTag();
                                removeImage(selected);
                                handled = true;
                                break;
                            }
                            case R.id.action_extract_page: {
                                Page selected = (Page) v.getTag();
                                extractPage(selected);
                                handled = true;
                                break;
                            }
                            default:
                                handled = false;
                        }

                        return handled;
                    }
                });
                popupMenu.show();
            }

        });
    }

    /**
     * Asks where the tapped page should go. The dialog receives the page's document number (index
     * plus one), its current grid slot (position plus one), a lower bound of 1 and the page count.
     * For example, the third tile holding page index 4 of 10 pages gives 5, 3, 1, 10. The chosen
     * move comes back through onPageSelected, which treats both values it receives as list
     * indices.
     */
    public void movePage(Page selected) {
        int pagePositionIndex = getPagePosition(pdfPageAdapter.getPages(), selected);
        if (pagePositionIndex != -1) {
            int position = pagePositionIndex + 1;
            Page page = pdfPageAdapter.getPages().get(pagePositionIndex);
            SetPDFPageDialog setPDFPageDialog = SetPDFPageDialog.onNewIntent(page.getPageIndex() + 1, position, 1, pdfPageAdapter.getPages().size());
            setPDFPageDialog.show(getSupportFragmentManager(), "SetPDFPageDialog");
        }
    }

    /**
     * Flips the page's render flag instead of taking the page out of the list, so choosing it
     * again restores the page. Only that tile is redrawn.
     */
    public void removeImage(Page selected) {
        int position = getPagePosition(pdfPageAdapter.getPages(), selected);
        if (position >= 0) {
            Page page = pdfPageAdapter.getPages().get(position);
            page.setRenderPage(!page.getRenderPage());
            pdfPageAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Returns the grid position of this very page, or -1 if it is no longer in the list.
     */
    public int getPagePosition(List<Page> list, Page page) {
        int i = 0;
        for (; i < list.size(); i++) {
            // Compares references, not equals, so two Page objects with equal data are still told
            // apart.
            if (list.get(i) == page) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads uri into the grid, and records it in the recent files if asked. The private overload
     * with one argument opens a file for viewing instead.
     */
    public void openPdfFile(Uri uri, boolean saveInRecentFiles) {
        if (saveInRecentFiles) saveUri(uri);
        createPDFList(uri);

    }

    /**
     * Puts uri first in the recent files, each document once, on the io scheduler. A failure only
     * leaves the list as it was.
     */
    public void saveUri(final Uri uri) {
        final PdfDao pdfDao = new PdfDao(this);
        // take(1) ends the subscription after the first stored list, so the write below happens
        // once per call.
        pdfDao.getPdfList().take(1).subscribeOn(Schedulers.io()).subscribe(new Consumer<List<Uri>>() {
            @Override
            public void accept(List<Uri> uris) throws Exception {
                // A new list is built so the removal and the insert do not change the list the DAO
                // emitted.
                List<Uri> recentFiles = new ArrayList<>(uris);
                // Removes every entry equal to uri before putting it in front. For example, [B, A,
                // C] with A becomes [A, B, C].
                recentFiles.removeAll(Collections.singleton(uri));
                recentFiles.add(0, uri);
                pdfDao.createPdfList(recentFiles);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
            }
        });
    }

    /**
     * True hides the label that asks for a file; false shows it again.
     */
    public void setAddFileLabelVisibility(boolean fileAdded) {
        if (fileAdded) {
            addFileLabel.setVisibility(View.GONE);
        } else {
            addFileLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Merges uri into the loaded document through mergePDFList. Any exception thrown before the
     * merge chain is built, such as a failed temp file creation in the cache directory, is shown
     * as a memory error.
     */
    public void mergePdfFile(Uri uri) {
        try {
            File outputDir = this.getCacheDir(); // context being the Activity pointer
            File tmp = File.createTempFile("pdf_file_", ".pdf", outputDir);
            if(tmp.exists()) {
                tmp.delete();
            }
            // The second argument is the currently loaded document. onCreateOptionsMenu enables
            // the merge button only when the grid holds pages.
            mergePDFList(uri, originalFile);
        } catch (Exception e) {
            DialogBuilder.showError(this, getString(R.string.memory_error));
        }
    }

    public void setMenuButtonsEnable(boolean isEnabled) {
        // savePdf is checked for all three buttons. When buttons are enabled, the add-file label
        // is hidden, because a document is loaded.
        if (savePdf != null) {
            savePdf.setEnabled(isEnabled);
            mergePdfFile.setEnabled(isEnabled);
            splitPdf.setEnabled(isEnabled);
            setAddFileLabelVisibility(isEnabled);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt on every invalidateOptionsMenu, so the old items are removed before
        // one of two menus is inflated.
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        if (pdfPageAdapter != null && pdfPageAdapter.getPages().size() > 0) {
            getMenuInflater().inflate(R.menu.menu_main_file_uploaded, menu);
            setMenuButtonsEnable(true);
            // The subtitle shows the display name of the loaded document.
            toolbar.setSubtitle(RxFile.getName(this, originalFile));
        } else {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            setMenuButtonsEnable(false);
            toolbar.setSubtitle(null);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result of super is ignored; this method returns true for every item, including
        // unknown ones.
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.action_settings) {
            showSettingsActivity();
        } else if (item.getItemId() == R.id.action_file_split) {
            showFileSplitDialog();
        } else if (item.getItemId() == R.id.recent_files) {
            showRecentFiles();

        } else if (item.getItemId() == R.id.clear_cache) {
            // Empties only the page list. originalFile keeps its value, and the menu rebuild
            // switches to the empty menu and disables the buttons.
            pdfPageAdapter.getPages().clear();
            pdfPageAdapter.notifyDataSetChanged();
            invalidateOptionsMenu();
        } else if (item.getItemId() == R.id.scroll_to_page) {
            scrollToPage();
        } else if (item.getItemId() == R.id.show_download_folder) {
            Intent intent = new Intent(this, FileExplorerActivity.class);
            // Opens the in-app file explorer at the Downloads folder of primary external storage.
            intent.setData(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS)));
            startActivity(intent);
        }
        return true;
    }

    public void showRecentFiles() {
        Intent intent = new Intent(this, RecentFilesActivity.class);
        // The result is recognised in onActivityResult by RecentFilesActivity.RECENT_FILE_RESULT,
        // not by request code 104.
        this.startActivityForResult(intent, 104);
    }

    public void showFileSplitDialog() {
        // Splitting needs at least two pages. The dialog offers split points from 1 to the page
        // count less one, so a page always follows the split.
        if (pdfPageAdapter.getPages().size() > 1) {
            // The page count minus one is the highest split point. For example, 5 pages allow
            // splits after page 1 to 4.
            SetPDFSplitDialog setPDFSplitDialog = SetPDFSplitDialog.onNewIntent(1, pdfPageAdapter.getPages().size() - 1);
            setPDFSplitDialog.show(getSupportFragmentManager(), "SetPDFPageDialog");
        } else {
            Toast.makeText(this, R.string.only_one_page_warning, Toast.LENGTH_LONG).show();
        }
    }

    public void mergeRequest() {
        try {
            // The stored preference chooses the picker: false uses the library file dialog, true
            // uses the system document picker.
            if (!pdfPreferences.showNativePicker()) {
                mergeFileUsingPicker();
            } else {
                mergeFilesUsingIntent();
            }
        } catch (ActivityNotFoundException ex) {
            DialogBuilder.showError(this, getString(R.string.file_explorer_error));
        }
    }

    private void mergeFileUsingPicker() {
        DialogProperties properties = new DialogProperties();
        // Together with the pdf extension, these properties set how the library dialog selects
        // files.
        properties.selection_mode = 0;
        properties.extensions = new String[]{"pdf"};
        FilePickerDialog dialog = new FilePickerDialog(this, properties);
        dialog.setTitle(getString(R.string.select_a_file_label));
        dialog.show();
        // The listener is attached after show, which is fine because a selection can only come
        // from a later user action.
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(List<String> files) {
                List<Uri> uriList = new ArrayList<Uri>();
                for (String stringUri : files) {
                    File file = new File(stringUri);
                    uriList.add(Uri.fromFile(file));
                }

                // Only the first chosen path is merged; an empty selection does nothing.
                if (uriList.size() > 0) {
                    mergePdfFile(uriList.get(0));
                }
            }
        });

    }


    private void mergeFilesUsingIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT); // or ACTION_OPEN_DOCUMENT
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // setAction replaces the action given to the constructor, so ACTION_OPEN_DOCUMENT is what
        // is actually sent, filtered to PDF documents.
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("application/pdf");
        // The chosen document comes back in onActivityResult under MERGE_CODE.
        startActivityForResult(intent, MERGE_CODE);

    }

    /**
     * Uses the same picker choice as mergeRequest, but loads the chosen file into the grid instead
     * of merging it.
     */
    public void addFile() {
        try {
            if (!pdfPreferences.showNativePicker()) {
                selectFilesUsingLibrary(true);
            } else {
                startFileSelectionIntent();
            }
        } catch (ActivityNotFoundException ex) {
            DialogBuilder.showError(this, getString(R.string.file_explorer_error));
        }
    }


    private void selectFilesUsingLibrary(final boolean saveInRecentFiles) {
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = 0;
        properties.extensions = new String[]{"pdf"};
        FilePickerDialog dialog = new FilePickerDialog(this, properties);
        dialog.setTitle(getString(R.string.select_a_file_label));
        dialog.show();
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(List<String> files) {
                List<Uri> uriList = new ArrayList<Uri>();
                for (String stringUri : files) {
                    File file = new File(stringUri);
                    uriList.add(Uri.fromFile(file));
                }

                // Only the first chosen path is used. It is recorded in the recent files only when
                // saveInRecentFiles is true, and then loaded into the grid.
                if (uriList.size() > 0) {
                    Uri uri = uriList.get(0);
                    if (saveInRecentFiles) saveUri(uri);
                    createPDFList(uri);
                }
            }
        });
    }


    private void startFileSelectionIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT); // or ACTION_OPEN_DOCUMENT
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // As in mergeFilesUsingIntent, ACTION_OPEN_DOCUMENT replaces the constructor's action
        // before the intent is sent.
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("application/pdf");
        startActivityForResult(intent, RESULT_CODE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker results are told apart by request code. The recent-files branch below is chosen
        // by its own result code, whatever the request code was.
        if (resultCode == RESULT_OK) {
            if (requestCode == RESULT_CODE) {
                Uri uri = data.getData();
                // A freshly picked file is moved to the front of the recent files.
                openPdfFile(uri, true);


            } else if (requestCode == MERGE_CODE) {
                Uri uri = data.getData();
                mergePdfFile(uri);
            }
        } else if (resultCode == RecentFilesActivity.RECENT_FILE_RESULT) {
            final Uri uriLink = data.getData();
            // A file reopened from the recent list is not saved again, so the order of the recent
            // list stays the same.
            openPdfFile(uriLink, false);
        }
    }

    public void showSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes every running job, so no callback shows dialogs or changes views after the
        // activity is gone. clear, unlike dispose, leaves the container usable.
        compositeDisposable.clear();
    }

    public void createPDFList(final Uri uri) {
        String message;
        // The message depends on whether page images are rendered during the load.
        if (pdfPreferences.renderPdfFile()) {
            message = getString(R.string.loading_pages_title);
        } else {
            message = getString(R.string.please_wait_text);
        }
        // ProgressDialog.show displays the dialog at once; the show in doOnSubscribe only keeps it
        // on screen.
        final ProgressDialog progressDialogRender = ProgressDialog.show(this, getString(R.string.loading_text), message, true);
        // The old pages are dropped before the new load starts; the adapter is notified only in
        // doFinally.
        pdfPageAdapter.getPages().clear();
        compositeDisposable.add(
                pdfOperations.getRenderedList(this, uri,
                        pdfPreferences.renderPdfFile(),
                        1.0f)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(new Consumer<Disposable>() {
                            @Override
                            public void accept(Disposable disposable) throws Exception {
                                progressDialogRender.show();
                            }
                        })
                        .doFinally(new Action() {
                            @Override
                            public void run() throws Exception {
                                progressDialogRender.dismiss();
                                pdfPageAdapter.notifyDataSetChanged();
                                invalidateOptionsMenu();
                            }
                        })
                        .subscribeWith(new DisposableObserver<Pair<Page, Uri>>() {
                            @Override
                            public void onComplete() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                pdfPageAdapter.getPages().clear();
                                pdfPageAdapter.notifyDataSetChanged();
                                setAddFileLabelVisibility(false);
                                DialogBuilder.showError(FileSelectActivity.this, getString(R.string.error_in_rendering_files));
                            }

                            @Override
                            public void onNext(Pair<Page, Uri> pageUriPair) {
                                setAddFileLabelVisibility(true);
                                // Every pair carries the document Uri, and each one overwrites
                                // originalFile; the job's Uri is used here, not the Uri that was
                                // passed in.
                                originalFile = pageUriPair.second;
                                // Pages are appended in the order the operation emits them.
                                pdfPageAdapter.getPages().add(pageUriPair.first);
                            }
                        }));
    }


    /**
     * Merges pathFileToMerge with originalFilePath through PdfOperations, using the
     * mergeFilePositionLast preference. The new file is offered through showGeneratedFile, and the
     * grid keeps showing the loaded document.
     */
    public void mergePDFList(Uri pathFileToMerge, Uri originalFilePath) {
        final ProgressDialog progressDialogRender = ProgressDialog.show(this, getString(R.string.loading_text), getString(R.string.merging_files), true);

        compositeDisposable.add(
                pdfOperations.mergeFiles(this,
                        pdfPreferences,
                        pdfPreferences.mergeFilePositionLast(),
                        pathFileToMerge,
                        originalFilePath)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(new Consumer<Disposable>() {
                            @Override
                            public void accept(Disposable disposable) throws Exception {
                                progressDialogRender.show();
                            }
                        })
                        .doFinally(new Action() {
                            @Override
                            public void run() throws Exception {
                                progressDialogRender.cancel();

                            }
                        })
                        .subscribeWith(new DisposableObserver<File>() {
                            @Override
                            public void onComplete() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                DialogBuilder.showError(FileSelectActivity.this,
                                        getString(R.string.cannot_merge_files));
                            }

                            @Override
                            public void onNext(File file) {
                                Toast.makeText(FileSelectActivity.this,
                                        R.string.files_were_merged,
                                        Toast.LENGTH_LONG).show();
                                // The merged file is a local File, so it is offered as a file Uri.
                                showGeneratedFile(Uri.fromFile(file));
                            }
                        }));
    }


    /**
     * The page's index in the document is passed, not its grid position. Pages that are no longer
     * in the grid are ignored.
     */
    public void extractPage(Page selected) {
        int pagePositionIndex = getPagePosition(pdfPageAdapter.getPages(), selected);
        if (pagePositionIndex != -1) {
            final ProgressDialog progressDialogRender = ProgressDialog.show(this, getString(R.string.loading_text), getString(R.string.extracting_page), true);
            compositeDisposable.add(
                    pdfOperations.extractPage(this,
                            pdfPageAdapter.getPages().get(pagePositionIndex).getPageIndex(),
                            originalFile,
                            pdfPreferences)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(new Consumer<Disposable>() {
                                @Override
                                public void accept(Disposable disposable) throws Exception {
                                    progressDialogRender.show();
                                }
                            })
                            .doFinally(new Action() {
                                @Override
                                public void run() throws Exception {
                                    progressDialogRender.cancel();

                                }
                            })
                            .subscribeWith(new DisposableObserver<Uri>() {
                                @Override
                                public void onComplete() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    DialogBuilder.showError(FileSelectActivity.this,
                                            getString(R.string.cannot_extract_page));
                                }

                                @Override
                                public void onNext(Uri uri) {
                                    // The extracted page is offered in the same success dialog as
                                    // a saved or merged file.
                                    showGeneratedFile(uri);
                                }
                            }));
        }
    }


    @Override
    public void onPageSelected(int oldPageValue, int newPageValue) {
        try {
            // Both values are used as list indices. The page is taken out and reinserted. For
            // example, [A, B, C, D] with old 0 and new 2 becomes [B, C, D], then [B, C, A, D].
            Page page = pdfPageAdapter.getPages().get(oldPageValue);
            // The new slot is stored on the Page itself, so the saving code can see that an order
            // change happened.
            page.setMovedPage(newPageValue);
            pdfPageAdapter.getPages().remove(oldPageValue);
            pdfPageAdapter.getPages().add(newPageValue, page);
            // The item is moved and then rebound, so the tile shows its new state in its new
            // place.
            pdfPageAdapter.notifyItemMoved(oldPageValue, newPageValue);
            pdfPageAdapter.notifyItemChanged(newPageValue);
        } catch (Exception e) {
        }
    }

    /**
     * While selection mode is active, a tap toggles selection instead of opening the page. The
     * page viewer gets both the image Uri and the source document with the page's index in it.
     */
    @Override
    public void onItemClicked(int position) {
        if (actionMode != null) {
            toggleSelection(position);
        } else {
            Uri pageImageUri = pdfPageAdapter.getPages().get(position).getPageImageUri();
            Intent intent = new Intent(this, OpenPageActivity.class);
            intent.setData(pageImageUri);
            intent.putExtra("document_url", originalFile);
            // The viewer gets the page's index in the document, which can differ from its grid
            // position after moves.
            intent.putExtra("page_position_single_file", pdfPageAdapter.getPages().get(position).getPageIndex());
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClicked(int position) {
        // The first long press starts selection mode on the toolbar; later long presses only
        // toggle.
        if (actionMode == null) {
            actionMode = toolbar.startActionMode(actionModeCallback);
        }

        toggleSelection(position);

        // Returning true consumes the long press, so no normal click follows it.
        return true;

    }

    private void toggleSelection(int position) {
        pdfPageAdapter.toggleSelection(position);
        int count = pdfPageAdapter.getSelectedItemCount();

        // Unselecting the last page ends selection mode; onDestroyActionMode then clears the
        // selection and restores the subtitle.
        if (count == 0) {
            actionMode.finish();
        } else {
            // The action mode title shows how many pages are selected.
            actionMode.setTitle(String.valueOf(count));
            // Asks the callback to refresh; onPrepareActionMode returns false, so the menu itself
            // stays as it is.
            actionMode.invalidate();
        }
    }


    @Override
    public void onSplitPageSelected(int pageSplitValue) {
        // The split point chosen in SetPDFSplitDialog goes straight to the split save.
        savePdfSplitFile(pageSplitValue);
    }

    public void savePdfSplitFile(int pageSplitValue) {
        if (pdfPageAdapter != null && pdfPageAdapter.getPages().size() > 0) {
            // The source is read as a File built from the Uri's path.
            File sourceFile = new File(originalFile.getPath());
            String filePath = pdfPreferences.getSavePdfFilePath();
            final ProgressDialog progressDialogRender = ProgressDialog.show(this, getString(R.string.loading_text),
                    getString(R.string.saving_pdf_files), true);
            File dir = new File(filePath);
            // mkdir creates only the last folder of the path; missing parent folders are not
            // created.
            if (!dir.exists()) {
                dir.mkdir();
            }
            // The pages are split at pageSplitValue into two new files. Their names come from
            // generateFileForSplit with part numbers 1 and 2 in the save folder.
            compositeDisposable.add(pdfOperations.saveSplitFile(pdfPageAdapter.getPages(),
                    pageSplitValue,
                    sourceFile,
                    pdfOperations.generateFileForSplit(this, Uri.fromFile(sourceFile), dir, 1),
                    pdfOperations.generateFileForSplit(this, Uri.fromFile(sourceFile), dir, 2))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) throws Exception {
                            progressDialogRender.show();
                        }
                    })
                    .doFinally(new Action() {
                        @Override
                        public void run() throws Exception {
                            progressDialogRender.dismiss();

                        }
                    })
                    .subscribeWith(new DisposableObserver<Boolean>() {
                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            DialogBuilder.showError(FileSelectActivity.this, getString(R.string.cannot_save_file));
                        }

                        @Override
                        public void onNext(Boolean aBoolean) {
                            progressDialogRender.setProgress(1);
                            // Two files are written, so the folder is offered instead of a single
                            // file.
                            showSelectedFolder(pdfPreferences.getSavePdfFilePath());
                        }
                    }));
        } else {
            // With no pages loaded there is nothing to split, and the save error is shown.
            DialogBuilder.showError(this, getString(R.string.cannot_save_file));
        }
    }

    @Override
    public void getPrices(Inventory inventory) {
        if (inventory != null) {
            // Reads the price of the pdf_gold_version item and places it in the purchase dialog's
            // message through a format argument.
            String goldPrice = inventory.getSkuDetails("pdf_gold_version").getPrice();
            popupPurchase.setMessage(getString(R.string.locked_page_move, goldPrice));
        }
    }

    @Override
    public void onStartPurchase(String skuID) {
        String payload = getString(R.string.app_status);
        try {
            // The app_status string resource is sent as the purchase payload. A helper in the
            // wrong state throws IllegalStateException, which is reported as a network error.
            mHelper.launchPurchaseFlow(this, skuID, RC_REQUEST,
                    mPurchaseFinishedListener, payload);
        } catch (IllegalStateException e) {
            complain(getString(R.string.error_network));
        }
    }

    public void scrollToPage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(FileSelectActivity.this);
        // Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.scroll_to_page, null);
        final EditText scrollToPosition = view.findViewById(R.id.scroll_to_page);
        Button firstPage = view.findViewById(R.id.first_page);
        Button lastPage = view.findViewById(R.id.last_page);
        scrollToPosition.setSelection(scrollToPosition.getText().length());
        lastPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last-page button fills in the page count, which is the last 1-based page
                // number.
                scrollToPosition.setText(String.valueOf(pdfPageAdapter.getPages().size()));
                scrollToPosition.setSelection(scrollToPosition.getText().length());
            }
        });

        firstPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToPosition.setText("1");
                scrollToPosition.setSelection(scrollToPosition.getText().length());
            }
        });

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Up to seven digits (at most 9,999,999) fit in an int, so Integer.valueOf
                        // cannot overflow here; empty input does nothing.
                        if (!TextUtils.isEmpty(scrollToPosition.getText().toString()) && scrollToPosition.getText().length() < 8) {
                            Integer scrollPosition = Integer.valueOf(scrollToPosition.getText().toString());
                            // The typed number is 1-based. For example, 5 scrolls to position 4. A
                            // value of 0 scrolls to the top, and values above the page count are
                            // ignored.
                            if (scrollPosition > 0 && scrollPosition <= pdfPageAdapter.getPages().size()) {
                                gridLayoutManager.scrollToPosition(scrollPosition - 1);
                            } else if (scrollPosition == 0) {
                                gridLayoutManager.scrollToPosition(scrollPosition);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();

    }

    public void savePdfFile() {
        // The display name of the loaded document is the base of the output name; a fixed default
        // is used when the name is unknown.
        String fileName = RxFile.getName(this, originalFile);

        if (fileName == null) {
            fileName = "pdf_editor.pdf";
        }

        // Saving needs at least one page in the grid; otherwise only the error dialog is shown.
        if (pdfPageAdapter != null && pdfPageAdapter.getPages().size() > 0) {
            String filePath = pdfPreferences.getSavePdfFilePath();
            final ProgressDialog progressDialogRender = ProgressDialog.show(this,
                    getString(R.string.loading_text),
                    getString(R.string.saving_pdf_files), true);
            File dir = new File(filePath);
            if (!dir.exists()) {
                dir.mkdir();
            }
            // A random number from 0 to 999 is added directly after the seconds of the timestamp.
            // This makes two saves within the same second unlikely to clash. For example,
            // report.pdf becomes report_<date>_<time>427.pdf.
            String randomValue = String.valueOf(new Random().nextInt(1000));
            String timeStamp = DateFormat.format("_yyyy_MM_dd_HH_mm_ss", new Date()).toString() + randomValue;
            File destinationFile = new File(dir, RxFile.removeExtension(fileName) + timeStamp + ".pdf");

            Observable<Uri> saveEditedPdf;
            // Chooses between the two save paths depending on whether any page was moved. Both
            // receive the whole list, including pages whose render flag is off.
            if (pdfOperations.pagesWereMoved(pdfPageAdapter.getPages())) {
                saveEditedPdf = pdfOperations.saveEditedPDF(pdfPageAdapter.getPages(),
                        new File(originalFile.getPath()), destinationFile);
            } else {
                saveEditedPdf = pdfOperations.saveEditedPDFWithoutRearrange(pdfPageAdapter.getPages(),
                        new File(originalFile.getPath()), destinationFile);
            }
            compositeDisposable.add(saveEditedPdf
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) throws Exception {
                            progressDialogRender.show();
                        }
                    })
                    .doFinally(new Action() {
                        @Override
                        public void run() throws Exception {
                            progressDialogRender.dismiss();

                        }
                    })
                    .subscribeWith(new DisposableObserver<Uri>() {
                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            DialogBuilder.showError(FileSelectActivity.this,
                                    getString(R.string.cannot_save_file));
                        }

                        @Override
                        public void onNext(Uri uri) {
                            showGeneratedFile(uri);
                        }
                    }));
        } else {
            DialogBuilder.showError(this, getString(R.string.cannot_save_file));
        }
    }

    public void showFilePickPopup() {
        // Unless the user chose to skip it, a dialog asks which picker to use; otherwise addFile
        // uses the stored choice.
        if (pdfPreferences.showFilePickerDialog()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_file_select, null);
            final CheckBox skipCheckBox = view.findViewById(R.id.skip_select);

            builder.setTitle(R.string.add_file_using)
                    .setIcon(R.drawable.ic_folder_icon)

                    // Add action buttons
                    .setView(view)
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
            final AlertDialog dialog = builder.create();

            dialog.show();
            Button addWithExplorer = view.findViewById(R.id.custom_file_picker);

            addWithExplorer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With skip checked, the popup is turned off and the library picker becomes
                    // the stored choice for later calls to addFile and mergeRequest.
                    if (skipCheckBox.isChecked()) {
                        pdfPreferences.setShowPopupFilePicker(false);
                        pdfPreferences.setNativePicker(false);
                    }

                    selectFilesUsingLibrary(true);
                    dialog.dismiss();
                }
            });

            Button nativeFilePicker = view.findViewById(R.id.native_file_picker);

            nativeFilePicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup flag is first set from the checkbox. When skip is checked, it is
                    // set off again and the system picker becomes the stored choice.
                    pdfPreferences.setShowPopupFilePicker(!skipCheckBox.isChecked());
                    if (skipCheckBox.isChecked()) {
                        pdfPreferences.setShowPopupFilePicker(false);
                        pdfPreferences.setNativePicker(true);
                    }
                    startFileSelectionIntent();
                    dialog.dismiss();
                }
            });
        } else {
            addFile();
        }
    }

    public void showMergeFilePickPopup() {
        // Same dialog and stored choices as showFilePickPopup, so a skip made here also affects
        // adding files, but the buttons start a merge.
        if (pdfPreferences.showFilePickerDialog()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_file_select, null);
            final CheckBox skipCheckBox = view.findViewById(R.id.skip_select);
            builder.setTitle(R.string.add_file_using)
                    .setIcon(R.drawable.ic_folder_icon)
                    // Add action buttons
                    .setView(view)
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
            final AlertDialog dialog = builder.create();
            dialog.show();
            Button addWithExplorer = view.findViewById(R.id.custom_file_picker);

            addWithExplorer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (skipCheckBox.isChecked()) {
                        pdfPreferences.setShowPopupFilePicker(false);
                        pdfPreferences.setNativePicker(false);
                    }
                    mergeFileUsingPicker();
                    dialog.dismiss();
                }
            });

            Button nativeFilePicker = view.findViewById(R.id.native_file_picker);

            nativeFilePicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pdfPreferences.setShowPopupFilePicker(!skipCheckBox.isChecked());
                    if (skipCheckBox.isChecked()) {
                        pdfPreferences.setShowPopupFilePicker(false);
                        pdfPreferences.setNativePicker(true);
                    }
                    mergeFilesUsingIntent();
                    dialog.dismiss();
                }
            });
        } else {
            mergeRequest();
        }
    }

    /**
     * Success dialog for a single output: view the file, open the save folder or close.
     */
    public void showGeneratedFile(final Uri uri) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.operation_was_successful)
                .setNeutralButton(getString(R.string.cancel_button_label), null)
                .setPositiveButton(getString(R.string.view_file),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showFile(uri);
                            }
                        })
                .setNegativeButton(getString(R.string.view_folder),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Opens the save folder from preferences, not necessarily the
                                // folder that holds uri.
                                showPath(pdfPreferences.getSavePdfFilePath());
                            }
                        })
                .setIcon(R.drawable.ic_done_black);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showFile(Uri url) {
        // Extension and title are taken from the Uri's string form.
        final String ext = FilenameUtils.getExtension(url.toString());
        final String title = FilenameUtils.getName(url.toString());
        // Images open in the in-app image viewer with the file name as title, PDFs in the private
        // openPdfFile, and any other type does nothing.
        if (Utility.isImageFile(ext)) {
            Intent intent = new Intent(this, OpenImage.class);
            intent.setData(url);
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (ext.equalsIgnoreCase("pdf")) {
            openPdfFile(url);
        }

    }

    /**
     * Views a PDF: Lollipop and later use the in-app viewer, older versions offer a share chooser
     * with the file as stream.
     */
    private void openPdfFile (Uri url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(this, OpenPdf.class);
            intent.putExtra("document_url", url);
            startActivity(intent);
        } else {
            Intent intentShareFile = new Intent();
            intentShareFile.setAction(Intent.ACTION_SEND);
            intentShareFile.putExtra(Intent.EXTRA_STREAM, url);
            intentShareFile.setType("application/pdf");
            startActivity(Intent.createChooser(intentShareFile, getResources().getText(R.string.share_functionality_to)));
        }
    }

    /**
     * Success dialog without a single file to view, used after a split that writes two files.
     */
    public void showSelectedFolder(final String storePath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.operation_was_successful)
                .setNeutralButton(getString(R.string.cancel_button_label), null)
                .setNegativeButton(getString(R.string.view_folder),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showPath(storePath);
                            }
                        })
                .setIcon(R.drawable.ic_done_black);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showPath(String storePath) {
        Intent intent = new Intent(this, FileExplorerActivity.class);
        // Opens the in-app file explorer at the given folder.
        intent.setData(Uri.fromFile(new File(storePath)));
        startActivity(intent);
    }

    /**
     * Runs selection mode for pages. Its menu can turn rendering off or on for every selected
     * page, and ending the mode clears the selection.
     */
    public class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.selected_menu, menu);
            // The document name is hidden while selecting and restored in onDestroyActionMode.
            toolbar.setSubtitle(null);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_remove:
                    // Selected pages are set to not rendered, not flipped, so pages that were
                    // already off stay off.
                    List<Integer> selectedItems = pdfPageAdapter.getSelectedItems();
                    for (Integer position : selectedItems) {
                        pdfPageAdapter.getPages().get(position).setRenderPage(false);
                        pdfPageAdapter.notifyItemChanged(position);
                    }
                    // Finishing the mode calls onDestroyActionMode, which clears the selection
                    // after the flags are set.
                    mode.finish();
                    return true;
                case R.id.menu_add:
                    List<Integer> selectedToAddItems = pdfPageAdapter.getSelectedItems();
                    for (Integer position : selectedToAddItems) {
                        // The opposite of remove: every selected page is set to rendered.
                        pdfPageAdapter.getPages().get(position).setRenderPage(true);
                        pdfPageAdapter.notifyItemChanged(position);
                    }
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            pdfPageAdapter.clearSelection();
            // Reset so the next long press starts a new mode and taps open pages again.
            actionMode = null;
            toolbar.setSubtitle(RxFile.getName(FileSelectActivity.this, originalFile));
        }
    }


}
