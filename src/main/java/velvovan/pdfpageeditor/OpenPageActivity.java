/*
 * Displays one PDF page as an image and offers two actions on it: exporting it as a PNG at a
 * chosen scale, or extracting it into a separate PDF. The page arrives either as a ready image URI
 * in the intent data, or as a document URI plus a zero-based page index in extras. In the second
 * case it is first rendered to a file, and that file's URI is written back into the intent data.
 * Each background job comes from PdfOperations, runs on the io scheduler with a progress dialog,
 * and is added to one CompositeDisposable that onDestroy clears. Successful jobs open dialogs that
 * lead to the image viewer, the PDF viewer or the file explorer.
 */
package velvovan.pdfpageeditor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import velvovan.filemanagment.FileExplorerActivity;
import velvovan.filemanagment.OpenImage;
import velvovan.filemanagment.OpenPdf;
import velvovan.filemanagment.utils.Utility;
import velvovan.pdfpageeditor.dialog.GeneratePngFileDialog;
import velvovan.filemanagment.preferences.PdfPreferences;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * Implements the scale callback so that GeneratePngFileDialog can hand back the chosen factor,
 * which scaleFactorSelected then uses to render.
 */
public class OpenPageActivity extends PurchaseActivity implements GeneratePngFileDialog.OnScaleFactorSelected {

    /**
     * Extra key for the source document URI; openPdfFile also uses it as the key when handing a
     * PDF to OpenPdf.
     */
    public static final String DOCUMENT_URL = "document_url";
    /**
     * Extra key for the zero-based page index; -1 is the "absent" value that each reader of this
     * extra checks for.
     */
    public static final String PAGE_POSITION_SINGLE_FILE = "page_position_single_file";
    /**
     * Collects each running job, so that onDestroy can dispose them together.
     */
    private CompositeDisposable compositeDisposable;
    private ImageView imageView;
    private PdfOperations pdfOperations;
    /**
     * Supplies the save folder used for rendering and for the View folder button, and is passed
     * whole into extraction.
     */
    private PdfPreferences pdfPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        invalidateOptionsMenu();
        setContentView(R.layout.show_page);
        // Must exist before the loading branch below, because loadPageFromDocument adds its job to
        // it.
        compositeDisposable = new CompositeDisposable();
        pdfPreferences = PdfPreferences.newInstance(this);
        pdfOperations = new PdfOperations();
        Toolbar toolbar = findViewById(R.id.toolbar);
        imageView = findViewById(R.id.page_view);

        toolbar.setTitleTextColor(Color.WHITE);
        // The index is zero-based, so index 0 is titled with page number 1; without an index, the
        // title gets an empty number.
        int pagePosition = getIntent().getIntExtra(PAGE_POSITION_SINGLE_FILE, -1);
        if (pagePosition != -1) {
            toolbar.setTitle(getString(R.string.pdf_page, String.valueOf(pagePosition + 1)));
        } else
            toolbar.setTitle(getString(R.string.pdf_page, ""));

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left);
        }
        // A data URI is shown directly; otherwise the page is rendered from the DOCUMENT_URL and
        // page extras, and that render fills in the data URI.
        if (getIntent() != null) {
            Uri imageUrl = getIntent().getData();
            if (imageUrl != null)
                showPdfPageData(imageUrl);
            else
                loadPageFromDocument();
        }

        // save_action opens the PNG scale dialog, and page_extract asks for confirmation before
        // extracting the page.
        View imageGenerationView = findViewById(R.id.save_action);
        View extractPage = findViewById(R.id.page_extract);

        imageGenerationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGeneratePngDialog();

            }
        });
        extractPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                extractPageDialog();
            }
        });
    }

    /**
     * Renders the page at scale 1 into a PNG in the save folder on the io scheduler and shows the
     * result on the main thread. Nothing happens unless both extras are present.
     */
    public void loadPageFromDocument() {
        final Uri documentUri = getIntent().getParcelableExtra(DOCUMENT_URL);
        int pagePosition = getIntent().getIntExtra(PAGE_POSITION_SINGLE_FILE, -1);

        if (documentUri != null && pagePosition != -1) {
            final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.loading_text), getString(R.string.please_wait_text), true);
            dialog.setCancelable(false);
            // Rendering runs on the io scheduler; the callbacks below run on the main thread,
            // where dialogs and views may be touched.
            compositeDisposable.add(pdfOperations.renderPageInTemporaryFile(this, pdfPreferences.getSavePdfFilePath(), documentUri, pagePosition).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(new Consumer<Disposable>() {
                @Override
                public void accept(Disposable disposable) throws Exception {
                    dialog.show();
                }
            }).doFinally(new Action() {
                @Override
                public void run() throws Exception {
                    // doFinally runs after completion, error or disposal, so the non-cancelable
                    // dialog is not left on screen.
                    dialog.dismiss();
                }
            }).subscribeWith(new DisposableObserver<Uri>() {
                @Override
                public void onComplete() {
                }

                @Override
                public void onError(Throwable e) {
                    DialogBuilder.showError(OpenPageActivity.this, getString(R.string.error_render_pdf_files));
                }

                @Override
                public void onNext(Uri uri) {
                    // Storing the rendered URI as intent data lets showGeneratePngDialog later
                    // pass it to the scale dialog.
                    getIntent().setData(uri);
                    showPdfPageData(uri);
                }

            }));
        }
    }

    /**
     * Glide loads the URI asynchronously and shows the error drawable if it cannot load it;
     * nothing happens if the page view was not found.
     */
    public void showPdfPageData(Uri uri) {
        if (imageView != null) {
            Glide
                    .with(this)
                    .load(uri)
                    .apply(new RequestOptions().error(R.drawable.ic_pdf_error))
                    .into(imageView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.open_image_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Only the toolbar's up arrow is handled here, mapped to Back; every other item goes to
        // PurchaseActivity's handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * The data URI is null while the page is still rendering from the document, and that null is
     * what the scale dialog then receives; the tag is only the fragment manager's lookup key.
     */
    public void showGeneratePngDialog() {
        if (getIntent() != null) {
            Uri imageUrl = getIntent().getData();
            GeneratePngFileDialog generatePngFileDialog = GeneratePngFileDialog.onNewIntent(imageUrl);
            generatePngFileDialog.show(getSupportFragmentManager(), "SetSplitMultiplePdfDocuments");
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void scaleFactorSelected(float scaleFactor) {
        final Uri documentUri = getIntent().getParcelableExtra(DOCUMENT_URL);
        int pagePosition = getIntent().getIntExtra(PAGE_POSITION_SINGLE_FILE, -1);

        // The same two extras as in loadPageFromDocument are required, so a page opened only
        // through a data URI produces nothing here.
        if (documentUri != null && pagePosition != -1) {
            final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.loading_text), getString(R.string.please_wait_text), true);
            dialog.setCancelable(false);

            compositeDisposable.add(pdfOperations.renderPage(this, pdfPreferences.getSavePdfFilePath(), documentUri, pagePosition, scaleFactor).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(new Consumer<Disposable>() {
                @Override
                public void accept(Disposable disposable) throws Exception {
                    dialog.show();
                }

            }).doFinally(new Action() {
                @Override
                public void run() throws Exception {
                    dialog.dismiss();
                }
            }).subscribeWith(new DisposableObserver<Uri>() {
                @Override
                public void onComplete() {

                }

                @Override
                public void onError(Throwable e) {
                    DialogBuilder.showError(OpenPageActivity.this, getString(R.string.error_render_pdf_files));
                }

                @Override
                public void onNext(Uri uri) {
                    // Offers only a View file action, unlike extraction, which also offers the
                    // folder.
                    showGeneratedImage(uri);
                }
            }));
        }
    }

    /**
     * Asks for confirmation before extracting; when either extra is missing, no dialog appears and
     * nothing happens.
     */
    public void extractPageDialog() {
        final Uri documentUri = getIntent().getParcelableExtra(DOCUMENT_URL);
        // Both values are final so that the OK listener below can capture them.
        final int pagePosition = getIntent().getIntExtra(PAGE_POSITION_SINGLE_FILE, -1);

        if (documentUri != null && pagePosition != -1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.save_page_message)
                    .setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            extractPage(documentUri, pagePosition);
                        }
                    })
                    .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // cancel() closes the dialog without starting extraction.
                            dialog.cancel();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public void extractPage(Uri originalFile, int pagePositionIndex) {
        final ProgressDialog progressDialogRender = ProgressDialog.show(this, getString(R.string.loading_text), getString(R.string.extracting_page), true);
        // The whole preferences object is passed in, and the returned Uri is the extracted file
        // that the success dialog can open.
        compositeDisposable.add(pdfOperations.extractPage(this, pagePositionIndex, originalFile, pdfPreferences).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(new Consumer<Disposable>() {
            @Override
            public void accept(Disposable disposable) throws Exception {
                progressDialogRender.show();
            }
        }).doFinally(new Action() {
            @Override
            public void run() throws Exception {
                // Whether the job succeeds, fails or is disposed, the progress dialog goes away.
                progressDialogRender.cancel();
            }
        }).subscribeWith(new DisposableObserver<Uri>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                // Any extraction failure ends here with an error alert; no partial result is
                // shown.
                DialogBuilder.showError(OpenPageActivity.this, getString(R.string.cannot_extract_page));
            }

            @Override
            public void onNext(Uri uri) {
                showGeneratedFile(uri);
            }
        }));
    }


    /**
     * The neutral button has a null listener and only closes the dialog; the positive one opens
     * the new file, and the negative one opens the save folder.
     */
    public void showGeneratedFile(final Uri uri) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.operation_was_successful)
                .setNeutralButton(getString(R.string.cancel_button_label), null)
                .setPositiveButton(getString(R.string.view_file), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showFile(uri);
                    }
                })
                .setNegativeButton(getString(R.string.view_folder), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the configured save folder from preferences, not a folder derived
                        // from the URI.
                        showPath(pdfPreferences.getSavePdfFilePath());
                    }
                })
                .setIcon(R.drawable.ic_done_black);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showGeneratedImage(final Uri uri) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.operation_was_successful)
                .setNeutralButton(getString(R.string.cancel_button_label), null)
                .setPositiveButton(getString(R.string.view_file), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showFile(uri);
                    }
                })
                 .setIcon(R.drawable.ic_done_black);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    public void showPath(String storePath) {
        Intent intent = new Intent(this, FileExplorerActivity.class);
        intent.setData(Uri.fromFile(new File(storePath)));
        startActivity(intent);

    }

    /**
     * Dispatches on the extension parsed from the URI string. Image extensions that Utility
     * recognizes open in OpenImage, with the file name as its title; pdf opens through
     * openPdfFile; anything else does nothing. For example, a URI ending in page_3.png gives the
     * extension png and the title page_3.png.
     */
    public void showFile(Uri uri) {
        String fileExtension = FilenameUtils.getExtension(uri.toString());
        String fileName = FilenameUtils.getName(uri.toString());
        if (Utility.isImageFile(fileExtension)) {
            Intent intent = new Intent(this, OpenImage.class);
            intent.setData(uri);
            Bundle data = new Bundle();
            data.putString("title", fileName);
            intent.putExtras(data);
            startActivity(intent);
        } else if (fileExtension.equalsIgnoreCase("pdf")) {
            openPdfFile(uri);
        }

    }

    private void openPdfFile(Uri uri) {
        // From Lollipop on, PDFs open in the in-app OpenPdf viewer with the URI under
        // DOCUMENT_URL; on older versions the URI goes out through a share chooser typed
        // application/pdf.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent pdfViewIntent = new Intent(this, OpenPdf.class);
            pdfViewIntent.putExtra(DOCUMENT_URL, uri);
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
    public void onDestroy() {
        super.onDestroy();
        // Clearing disposes each pending job, so no callback then shows a dialog or loads an image
        // into this destroyed activity.
        compositeDisposable.clear();
    }

    @Override
    public void startPurchaseFlow() {
        // Hands this product identifier to the purchase flow inherited from PurchaseActivity.
        onStartPurchase("pdf_gold_version");
    }
}
