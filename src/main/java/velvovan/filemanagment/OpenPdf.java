/*
 * An Activity that previews a PDF: it shows a horizontal strip of page thumbnails and a large
 * image of the current page, and lets the user step through pages, export the current page as an
 * image at a chosen scale, and rename the file. The document Uri comes from the DOCUMENT_URL
 * intent extra. createPdfPagesList fills the adapter's page list. showPage then loads a page's
 * stored image with Glide, or calls renderImage to render it on demand. currentItemPosition, the
 * adapter's list with its mIsSelected flags and the intent extra are state shared by all handlers.
 * Every Rx subscription goes into compositeDisposable, which onDestroy clears.
 */
package velvovan.filemanagment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import velvovan.filemanagment.adapters.PageAdapter;
import velvovan.filemanagment.dialog.GeneratePngFileDialog;
import velvovan.filemanagment.helpers.PdfRenderOperations;
import velvovan.filemanagment.model.Page;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.utils.RxFile;
import velvovan.filemanagment.utils.Utility;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

/**
 * Receives the scale picked in GeneratePngFileDialog through scaleFactorSelected;
 * startPurchaseFlow comes from the same callback interface and does nothing here.
 */
public class OpenPdf extends AppCompatActivity implements  GeneratePngFileDialog.OnScaleFactorSelected {
    /**
     * Intent extra key for the PDF Uri; it is read at creation and again on each rename, render
     * and export, and is rewritten after a successful rename.
     */
    public static final String DOCUMENT_URL = "document_url";

    /**
     * Bundle key that keeps pdfWasEdited across recreation, so result 926 is still reported
     * afterwards.
     */
    public static final String PDF_WAS_EDITED = "pdf_was_edited";

    /**
     * Supplies the page list and rendered page images as observables, which this Activity runs on
     * the io scheduler and observes on the main thread.
     */
    private PdfRenderOperations pdfRenderOperations;

    /**
     * Holds every subscription started by this screen so onDestroy can drop them all at once.
     */
    private CompositeDisposable compositeDisposable;

    /**
     * Large preview of the page at currentItemPosition.
     */
    private ImageView pageView;

    /**
     * Visible only while renderImage is rendering a single page.
     */
    private View progressBar;

    /**
     * Backs the thumbnail strip; its page list is the one list that every bounds check in
     * navigation, export and rendering uses.
     */
    private PageAdapter pageAdapter;

    /**
     * Kept in a field so next/previous can scroll the strip to keep the current thumbnail in view.
     */
    private LinearLayoutManager layoutManager;

    /**
     * Index of the page in pageView; the navigation methods keep it between 0 and size-1, and it
     * is reset to 0 after each load.
     */
    private int currentItemPosition;

    private FileExplorerPreferences fileExplorerPreferences;

    /**
     * Becomes true after a successful rename and decides whether the back and close paths report
     * OpenedPathFragment.REFRESH_FILES.
     */
    private boolean pdfWasEdited;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.pdfRenderOperations = new PdfRenderOperations();
        this.fileExplorerPreferences = FileExplorerPreferences.newInstance(this);
        this.currentItemPosition = 0;

        setContentView(R.layout.pdf_preview_file);

        this.compositeDisposable = new CompositeDisposable();
        this.progressBar = findViewById(R.id.render_image_progress);

        // The adapter starts empty; createPdfPagesList fills this same list in place, so the
        // adapter instance never has to be replaced.
        this.pageAdapter = new PageAdapter(new ArrayList<Page>());
        this.pageView = findViewById(R.id.page_view);

        RecyclerView recyclerView = findViewById(R.id.page_list);
        recyclerView.setAdapter(this.pageAdapter);
        this.layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(this.layoutManager);

        Button buttonPrevious = findViewById(R.id.previous);
        Button buttonNext = findViewById(R.id.next);
        final Button closeButton = findViewById(R.id.cancel);
        Button renameFile = findViewById(R.id.rename_file);
        Button generatePng = findViewById(R.id.generate_png);

        // Without a Uri nothing is loaded and the page list stays empty, so the page buttons and
        // the export button do nothing.
        final Uri documentUri = getIntent().getParcelableExtra(DOCUMENT_URL);

        if(documentUri != null) {
            createPdfPagesList(documentUri);
        }

        renameFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The extra is read again at click time, not taken from documentUri, because an
                // earlier rename replaces it with the renamed file's Uri.
                Uri uri = getIntent().getParcelableExtra(OpenPdf.DOCUMENT_URL);
                File file = RxFile.getOriginalFile(uri);
                // When no File can be obtained for the Uri, only an error dialog is shown.
                if(file != null) {
                    renameFile(getLayoutInflater(), OpenPdf.this, file);
                } else {
                    showError(getString(R.string.error_rename));
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set only after an edit; otherwise the Activity finishes with the
                // default result.
                if(pdfWasEdited) {
                    setResult(OpenedPathFragment.REFRESH_FILES);
                }

                finish();
            }
        });

        buttonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToPreviousPage();
            }
        });

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToNextPage();
            }
        });

        generatePng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGeneratePngDialog();
            }
        });

        // The clicked view's tag holds the page index; after the bounds check, the old highlight
        // is cleared before showPage marks the new page.
        this.pageAdapter.setOnClickImageListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer value = (Integer)view.getTag();
                if(value < pageAdapter.getListOfPages().size()) {
                    currentItemPosition = value;
                    unSelectCurrentItem();
                    showPage(value);
                }
            }
        });

        // Restored after the views and the page load are set up; the pages themselves are reloaded
        // from the Uri, not restored.
        if(savedInstanceState != null) {
            this.pdfWasEdited = savedInstanceState.getBoolean(PDF_WAS_EDITED, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PDF_WAS_EDITED, this.pdfWasEdited);
    }

    @Override
    public void onBackPressed() {
        // Matches the close button, so leaving by either route reports the refresh when a rename
        // happened.
        if(pdfWasEdited) {
            setResult(OpenedPathFragment.REFRESH_FILES);
        }

        finish();
    }

    /**
     * Acts only when the current index is valid; it hands the current page's stored image Uri to
     * the dialog, and the chosen scale comes back through scaleFactorSelected.
     */
    public void showGeneratePngDialog() {
        ArrayList<Page> listOfPages = this.pageAdapter.getListOfPages();
        if(this.currentItemPosition < listOfPages.size()) {
            Page page = listOfPages.get(currentItemPosition);
            Uri uri = page.getPageImageUri();
            GeneratePngFileDialog pngFileDialog = GeneratePngFileDialog.onNewIntent(uri);
            pngFileDialog.show(getSupportFragmentManager(), "SetSplitMultiplePdfDocuments");
        }
    }

    /**
     * Stops at the last page: with 5 pages, from position 4 the test 4 < 4 fails and nothing
     * changes.
     */
    public void moveToNextPage() {
        if(this.currentItemPosition < this.pageAdapter.getListOfPages().size() - 1) {
            this.currentItemPosition++;
            unSelectCurrentItem();
            this.layoutManager.scrollToPosition(this.currentItemPosition);
            showPage(this.currentItemPosition);
        }
    }

    /**
     * Stops at the first page; at position 0 nothing changes.
     */
    public void moveToPreviousPage() {
        if(this.currentItemPosition > 0) {
            this.currentItemPosition--;
            unSelectCurrentItem();
            this.layoutManager.scrollToPosition(this.currentItemPosition);
            showPage(this.currentItemPosition);
        }
    }

    /**
     * Stops after the first selected page it finds, so each call clears one highlight, and only
     * that row is redrawn.
     */
    public void unSelectCurrentItem() {
        for(int i = 0; i < this.pageAdapter.getListOfPages().size(); i++) {
            Page page = this.pageAdapter.getListOfPages().get(i);
            if(page.mIsSelected) {
                page.mIsSelected = false;
                this.pageAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Clears the list, then streams pages from the renderer at scale 1.0 using the renderPdfFile
     * preference. Pages are appended without per-item notifications; the whole strip is refreshed
     * once the stream ends.
     */
    public void createPdfPagesList(Uri originalUri) {
        this.pageAdapter.getListOfPages().clear();
        // The dialog cannot be cancelled, so the user cannot act on a half-filled list while pages
        // load.
        final ProgressDialog dialog = ProgressDialog.show(OpenPdf.this, getString(R.string.loading_pages), getString(R.string.please_wait_text), true);
        dialog.setCancelable(false);

        this.compositeDisposable.add(this.pdfRenderOperations.getPageList(this, this.fileExplorerPreferences.renderPdfFile(), originalUri, 1.0f)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(new Consumer<Disposable>() {
                @Override
                public void accept(Disposable disposable) throws Exception {
                    dialog.show();
                }
            })
            .doOnTerminate(new Action() {
                // Runs after completion or error, so pages added before an error are still shown,
                // and the view resets to the first page if any arrived.
                @Override
                public void run() throws Exception {
                    dialog.dismiss();
                    pageAdapter.notifyDataSetChanged();
                    currentItemPosition = 0;
                    if(pageAdapter.getListOfPages().size() > 0) {
                        showPage(0);
                    }
                }
            })
            .doOnDispose(new Action() {
                @Override
                public void run() throws Exception {
                    dialog.dismiss();
                }
            })
            .subscribeWith(new DisposableObserver<Page>() {
                @Override
                public void onNext(Page value) {
                    // Arrives on the main thread; the strip is not redrawn until doOnTerminate
                    // calls notifyDataSetChanged.
                    pageAdapter.getListOfPages().add(value);
                }

                @Override
                public void onError(Throwable e) {
                    showError(getString(R.string.error_render_pdf_files));
                }

                @Override
                public void onComplete() {
                }
            }));
    }

    /**
     * Marks the page selected, then either shows its stored image through Glide or renders it from
     * the document first; a position past the end is ignored.
     */
    public void showPage(int position) {
        if(position < this.pageAdapter.getListOfPages().size()) {
            Page page = this.pageAdapter.getListOfPages().get(position);
            page.mIsSelected = true;

            if(page.getPageImageUri() != null) {
                Uri uri = page.getPageImageUri();
                // Redraws the thumbnail so its highlight appears before the large image loads.
                this.pageAdapter.notifyItemChanged(position);
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                Glide.with(this)
                        .load(uri)
                        .apply(options)
                        .into(this.pageView);

            } else {
                // Page not rendered yet: render it from the original document
                Uri originalUri = getIntent().getParcelableExtra(DOCUMENT_URL);
                if (originalUri != null) {
                    renderImage(originalUri, position);
                }
            }
        }
    }

    /**
     * Renders one page off the main thread with the small progress bar visible. On success it
     * stores the Uri on the Page, so the next showPage for that position loads it directly instead
     * of rendering again.
     */
    public void renderImage(Uri originalUri, final int position) {
        this.compositeDisposable.add(this.pdfRenderOperations.renderPage(this, originalUri, position)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                })
                .doOnTerminate(new Action() {
                    @Override
                    public void run() throws Exception {
                        progressBar.setVisibility(View.GONE);
                    }
                })
                .subscribeWith(new DisposableObserver<Uri>() {
                    @Override
                    public void onNext(Uri value) {
                        // Writes to the page at the position captured when the render started,
                        // then redraws that thumbnail and shows the image.
                        pageAdapter.getListOfPages().get(position).setPageImageUri(value);
                        pageAdapter.notifyItemChanged(position);
                        Glide.with(OpenPdf.this).load(value).into(pageView);
                    }

                    @Override
                    public void onError(Throwable e) {
                        showError(getString(R.string.error_render_pdf_files));
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Disposes all pending loads and renders so their callbacks do not touch this Activity's
        // views after it is destroyed.
        this.compositeDisposable.clear();
    }

    /**
     * Renders the current page at the chosen scale into the preferences' store path, behind a
     * non-cancellable dialog; on success it shows a toast and offers to open the file, and on
     * failure it shows the render error.
     */
    @Override
    public void scaleFactorSelected(float scaleValue) {
        final Uri originalUri = getIntent().getParcelableExtra(DOCUMENT_URL);
        if(originalUri != null && this.currentItemPosition < this.pageAdapter.getListOfPages().size()) {
            final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.loading_text), getString(R.string.please_wait_text), true);
            dialog.setCancelable(false);
            this.compositeDisposable.add(this.pdfRenderOperations.renderPage(this, this.fileExplorerPreferences.getStorePath(), originalUri, this.currentItemPosition, scaleValue)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) throws Exception {
                            dialog.show();
                        }
                    })
                    .doFinally(new Action() {
                        @Override
                        public void run() throws Exception {
                            dialog.dismiss();
                        }
                    })
                    .subscribeWith(new DisposableObserver<Uri>() {
                        @Override
                        public void onNext(Uri uri) {
                            Toast.makeText(OpenPdf.this, R.string.operation_done_label, Toast.LENGTH_LONG).show();
                            showSelectedFile(uri);
                        }

                        @Override
                        public void onError(Throwable e) {
                            showError(getString(R.string.error_render_pdf_files));
                        }

                        @Override
                        public void onComplete() {
                        }
                    }));
        }
    }

    /**
     * Cancel only closes the dialog; the positive button opens the produced image in OpenImage.
     */
    public void showSelectedFile(final Uri uri) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.operation_was_successful)
            .setNegativeButton(getString(R.string.cancel_button_label), null)
            .setPositiveButton(getString(R.string.view_file), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showImage(uri);
                }
            })
            .setIcon(R.drawable.ic_done_black);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * For example, a Uri ending in ".../page_3.png" gives the title "page_3.png".
     */
    public void showImage(Uri uri) {
        // The last path segment of the Uri string is handed on as the "title" extra.
        String fileName = FilenameUtils.getName(uri.toString());
        Intent browserIntent = new Intent(this, OpenImage.class);
        browserIntent.setData(uri);
        Bundle bundle = new Bundle();
        bundle.putString("title", fileName);
        browserIntent.putExtras(bundle);
        this.startActivity(browserIntent);
    }

    @Override
    public void startPurchaseFlow() {
    }

    /**
     * Error dialog whose single button only closes it.
     */
    public void showError(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setMessage(errorMessage)
            .setPositiveButton(getString(R.string.ok_dialog), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) { }
            })
            .setIcon(R.drawable.ic_close)
            .setTitle(getString(R.string.error_title));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Prefills the full current name including its extension, with the cursor at the end. The
     * TextWatcher flags an empty name, and the positive button checks that flag before going on to
     * overwriteWarning.
     */
    public void renameFile(final LayoutInflater inflater, final Context context, final File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View layout = inflater.inflate(R.layout.file_rename, null);
        final EditText editText = layout.findViewById(R.id.file_name);
        editText.setText(FilenameUtils.getName(file.getAbsolutePath()));
        editText.setSelection(editText.getText().length());

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    editText.setError(context.getString(R.string.file_title_error));
                } else {
                    editText.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        builder.setView(layout)
                .setPositiveButton(context.getString(R.string.rename_file_action), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The error is null if the name was never edited or the last edit left it
                        // non-empty, so an unchanged name also goes through.
                        if (editText.getError() == null) {
                            overwriteWarning(context, inflater, file, editText.getText().toString());
                            dialog.dismiss();
                        } else {
                            Toast.makeText(context, R.string.file_title_error, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Utility.alreadyExistFiles reports whether the new name collides, with pair.second as the
     * clashing name. On a collision the user picks an option from a radio group; otherwise the
     * rename runs at once with true as the last argument.
     */
    public void overwriteWarning(final Context context, final LayoutInflater inflater, final File file, final String filename) {
        Pair<Boolean, String> pair = Utility.alreadyExistFiles(file, filename);
        if (pair.first) {
            final String title = pair.second;

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final View layout = inflater.inflate(R.layout.rename_file_warning, null);
            final TextView fileRenameLabel = layout.findViewById(R.id.file_rename_label);
            fileRenameLabel.setText(context.getString(R.string.the_name_already_exist, title));
            final RadioGroup radioGroup = layout.findViewById(R.id.file_rename_options);

            builder.setView(layout)
                    .setPositiveButton(context.getString(R.string.ok_dialog), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            final int selectedId = radioGroup.getCheckedRadioButtonId();
                            // The last argument is true only when radio_rename_file is the checked
                            // option.
                            Pair<Boolean, File> renameResult = Utility.renameFiles(context, file, filename, selectedId == R.id.radio_rename_file);
                            // Only a successful rename sets the flag; a failed one keeps an
                            // earlier success.
                            if(renameResult.first) {
                                // The extra gets the new file's Uri, so a later rename or
                                // export reads the renamed file.
                                getIntent().putExtra(DOCUMENT_URL, Uri.fromFile(renameResult.second));
                                pdfWasEdited = true;
                            }
                        }
                    })
                    .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // With no collision, the same call is made with true, as if radio_rename_file had been
            // chosen.
            Pair<Boolean, File> renameResult = Utility.renameFiles(context, file, filename, true);

            this.pdfWasEdited |= renameResult.first;
            if(renameResult.first) {
                getIntent().putExtra(DOCUMENT_URL, Uri.fromFile(renameResult.second));
            }
        }
    }
}
