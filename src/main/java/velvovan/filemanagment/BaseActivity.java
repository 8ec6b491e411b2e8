/*
 * Shows the progress, success and error dialogs around file operations for the activities that
 * extend it. savePdfSplitFiles runs PdfOperations.saveSplitFiles on the io scheduler behind a
 * progress dialog the user cannot dismiss. On the main thread it then toasts and offers the store
 * folder through showSelectedFolder, and finally dismisses the dialog and calls refreshFolderData.
 * showSelectedFile offers the subclass hooks showFile and showPath instead. The status popup
 * preference gates both success dialogs, while showError's dialog always appears.
 */
package velvovan.filemanagment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import velvovan.filemanagment.model.PdfDocument;
import velvovan.filemanagment.preferences.FileExplorerPreferences;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * Split and result dialogs of the file explorer. Subclasses open files and folders.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Called from the view-file button of showSelectedFile's dialog with the Uri given there.
     */
    public abstract void showFile(Uri uri);

    /**
     * Called when a split run ends, whether it succeeded or failed.
     */
    public abstract void refreshFolderData();

    /**
     * Called from the view-folder button after a split, with the store path.
     */
    public abstract void openSelectedPath(String path);

    /**
     * Called from the view-folder button of showSelectedFile's dialog.
     */
    public abstract void showPath(String path);

    /**
     * Splits every document at the page, or at the percentage when it is not 0, into the store
     * folder, off the main thread. Then the folder is refreshed and offered to be opened; the
     * subscription goes to compositeDisposable so the host can cut it off.
     */
    public void savePdfSplitFiles(Context context, int pageSplitValue, List<PdfDocument> pdfDocumentList,
                                  float percentageSplit, CompositeDisposable compositeDisposable) {
        // Read once and captured, so the success dialog opens the same folder the split was given.
        final String storePath = FileExplorerPreferences.newInstance(context).getStorePath();
        // The last argument makes the progress bar indeterminate, since the split reports no
        // progress.
        final ProgressDialog progressDialog = ProgressDialog.show(context, getString(R.string.loading_text), getString(R.string.please_wait_text), true);
        // Back cannot close it, so only the terminate or dispose actions below remove it.
        progressDialog.setCancelable(false);
        compositeDisposable.add(PdfOperations.saveSplitFiles(context, percentageSplit, pageSplitValue, pdfDocumentList, storePath)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(new Action() {
                    @Override
                    public void run() throws Exception {
                        // doOnTerminate sits after observeOn, so it runs on the main thread, where
                        // dialogs may be touched. It runs after onNext and before onError reaches
                        // the observer.
                        progressDialog.dismiss();
                        // Runs on error as well, so the listing is reloaded either way.
                        refreshFolderData();
                    }
                })
                .doOnDispose(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Disposing does not trigger doOnTerminate, so without this a cleared
                        // compositeDisposable would leave the non-cancelable dialog on screen.
                        progressDialog.dismiss();
                    }
                })
                .subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean done) {
                        // The emitted Boolean is not read, so every emission counts as success.
                        Toast.makeText(BaseActivity.this, R.string.operation_done_label, Toast.LENGTH_SHORT).show();
                        showSelectedFolder(storePath);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The throwable is dropped, and the user sees a fixed message.
                        showError(getString(R.string.cannot_save_file));
                    }

                    // Cleanup already happens in doOnTerminate.
                    @Override
                    public void onComplete() {
                    }
                }));
    }

    /**
     * Offers to open the folder, unless the status popup is turned off in the settings.
     */
    private void showSelectedFolder(final String path) {
        // The preference is read on each call, so a settings change applies to the next operation.
        if (FileExplorerPreferences.newInstance(this).showStatusPopup()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.operation_was_successful)
                    .setNeutralButton(getString(R.string.cancel_button_label), null)
                    .setNegativeButton(getString(R.string.view_folder), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openSelectedPath(path);
                        }
                    })
                    .setIcon(R.drawable.ic_done_black)
                    .show();
        }
    }

    /**
     * Offers to view the new file or its folder, unless the status popup is turned off in the
     * settings.
     */
    public void showSelectedFile(final Uri uri, final String path) {
        // Same gate as showSelectedFolder. When the popup is off, neither hook is offered.
        if (FileExplorerPreferences.newInstance(this).showStatusPopup()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.operation_was_successful)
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
                            showPath(path);
                        }
                    })
                    .setIcon(R.drawable.ic_done_black)
                    .show();
        }
    }

    /**
     * Not gated by the status popup preference, unlike both success dialogs.
     */
    public void showError(String errorMessage) {
        new AlertDialog.Builder(this)
                .setMessage(errorMessage)
                .setPositiveButton(getString(R.string.ok_dialog), null)
                .setIcon(R.drawable.ic_close)
                .setTitle(getString(R.string.error_title))
                .show();
    }
}
