/*
 * Static helpers that run PDF file work as cold RxJava observables: merging several documents into
 * one new file, splitting documents in two at a page index or percentage, and counting pages.
 * Inputs are read as Files through RxFile.fileFromUri. Outputs go into a base folder that is
 * created if missing. Exceptions raised inside a subscription are sent to onError rather than
 * thrown. saveSplitFiles drives saveSplitFile one document at a time by blocking on each result.
 */
package velvovan.filemanagment;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.format.DateFormat;

import velvovan.filemanagment.helpers.PdfRenderOperations;
import velvovan.filemanagment.model.PdfDocument;
import velvovan.filemanagment.utils.RxFile;

import com.tom_roush.pdfbox.multipdf.PDFMergerUtility;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

public class PdfOperations {

    /**
     * Underscore-separated year, month, day, hour, minute and second, used in every generated file
     * name.
     */
    private static final String TIME_SAVE_FORMAT = "yyyy_MM_dd_HH_mm_ss";

    /**
     * Builds "pdf_merger_" + timestamp + a random number 0–999 appended with no separator + ".pdf"
     * inside baseFile; for timestamp T and random 42 the name is pdf_merger_T42.pdf. The random
     * suffix lowers the chance of two merges in the same second sharing a name.
     */
    private static File generateFile(final File baseFile) {
        String prefix = "pdf_merger_";
        String seedAppend = String.valueOf(new Random().nextInt(1000));
        String time = DateFormat.format(TIME_SAVE_FORMAT, new java.util.Date()).toString() + seedAppend;
        return new File(baseFile, prefix + time + ".pdf");
    }

    /**
     * defer rebuilds the work for each subscriber. Sources are added in list order, so the merged
     * file's page order follows pdfDocumentList.
     */
    static Observable<Uri> mergeFiles(final Context context, final List<PdfDocument> pdfDocumentList, final String basePath) {
        return Observable.defer(new Callable<ObservableSource<? extends Uri>>() {
            @Override
            public ObservableSource<? extends Uri> call() throws Exception {
                return Observable.create(new ObservableOnSubscribe<Uri>() {
                    @Override
                    public void subscribe(@NonNull ObservableEmitter<Uri> e) throws Exception {
                        try {
                            PDFMergerUtility mergerUtility = new PDFMergerUtility();
                            for (PdfDocument document : pdfDocumentList) {
                                File file = RxFile.fileFromUri(context, document.getOriginalUri());
                                mergerUtility.addSource(file);
                            }

                            File baseFile = new File(basePath);
                            if (!baseFile.exists()) {
                                // mkdir creates only the last folder level, and its result is not
                                // checked.
                                baseFile.mkdir();
                            }

                            File mergeFilePath = generateFile(baseFile);

                            // The stream is closed in the finally block even if the merge throws;
                            // that exception then reaches the outer catch and onError.
                            FileOutputStream fileOutputStream = new FileOutputStream(mergeFilePath);
                            try {
                                mergerUtility.setDestinationStream(fileOutputStream);
                                mergerUtility.mergeDocuments();
                                // Runs only after mergeDocuments succeeds; on a failure the cache
                                // folder is left as it is.
                                RxFile.clearCachedFolder(context);
                            } finally {
                                fileOutputStream.close();
                            }

                            // Emits exactly one file Uri for the merged document, then completes.
                            e.onNext(Uri.fromFile(mergeFilePath));
                            e.onComplete();
                        } catch (Exception exception) {
                            e.onError(exception);
                        }
                    }
                });
            }
        });
    }

    /**
     * Creates the folder, then splits each document in turn. blockingFirst waits for each split,
     * so a failure stops the loop and goes to onError, and files already written stay on disk. On
     * success it emits a single true.
     */
    public static Observable<Boolean> saveSplitFiles(
            final Context context,
            final float percentageSplit,
            final int pageSplitValue,
            final List<PdfDocument> pdfDocumentList,
            final String basePath
    ) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Boolean> e) throws Exception {
                try {
                    File baseFile = new File(basePath);
                    if (!baseFile.exists()) {
                        baseFile.mkdir();
                    }

                    for (PdfDocument document : pdfDocumentList) {
                        PdfOperations.saveSplitFile(
                            context,
                            pageSplitValue,
                            percentageSplit,
                            document.getOriginalUri(),
                            PdfOperations.generateFileForSplit(context, document.getOriginalUri(), baseFile, 1),
                            PdfOperations.generateFileForSplit(context, document.getOriginalUri(), baseFile, 2)).blockingFirst();
                    }
                    RxFile.clearCachedFolder(context);
                    e.onNext(true);
                    e.onComplete();
                } catch (Exception exception) {
                    e.onError(exception);
                }
            }
        });
    }

    /**
     * Splits one document into two new files. The Uri's File is loaded with PDFBox, and pages are
     * divided by a 1-based position against the split index.
     */
    public static Observable<Boolean> saveSplitFile(
            final Context context,
            final int pageSplitValue,
            final float percentageSplit,
            final Uri originalUriPath,
            final File firstSaveFile,
            final File secondSaveFile
    ) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Boolean> e) throws Exception {
                File file = RxFile.fileFromUri(context, originalUriPath);
                try {
                    if (file != null) {
                        PDDocument document = PDDocument.load(file);
                        List<PDPage> firstPartPages = new ArrayList<PDPage>();
                        List<PDPage> secondPartPages = new ArrayList<PDPage>();

                        PDDocument firstPartDocument = new PDDocument();
                        PDDocument secondPartDocument = new PDDocument();

                        // A non-zero percentage takes precedence over the fixed page index
                        int index = pageSplitValue;
                        if (percentageSplit != 0f) {
                            // Example: 7 pages at 50% gives 3.5, which Math.round turns into 4, so
                            // pages 1–4 go to the first part and 5–7 to the second.
                            float pages = document.getNumberOfPages() * (percentageSplit / 100f);
                            index = Math.round(pages);
                        }

                        // Counting from 1 makes index the page count of the first part: an index
                        // of 0 puts every page in the second part, and an index at or above the
                        // page total puts every page in the first.
                        int currentIndex = 1;
                        for (PDPage page : document.getPages()) {
                            if (currentIndex <= index) {
                                firstPartPages.add(page);
                            } else {
                                secondPartPages.add(page);
                            }
                            currentIndex++;
                        }

                        for (PDPage firstPartPage : firstPartPages) {
                            firstPartDocument.addPage(firstPartPage);
                        }

                        for (PDPage secondPartPage : secondPartPages) {
                            secondPartDocument.addPage(secondPartPage);
                        }

                        // The first part is always saved, even with no pages; the second is saved
                        // only when it has pages.
                        firstPartDocument.save(firstSaveFile);

                        if (secondPartDocument.getNumberOfPages() > 0) {
                            secondPartDocument.save(secondSaveFile);
                        }

                        firstPartDocument.close();
                        secondPartDocument.close();
                        document.close();
                        file.delete();
                    }

                    // When the File is null, nothing is written but true is still emitted.
                    e.onNext(true);
                    e.onComplete();
                } catch (Exception exception) {
                    // The cached copy is removed on failure too.
                    if (file != null)
                        file.delete();
                    e.onError(exception);
                }
            }
        });
    }

    /**
     * Name = RxFile.removeExtension(original name) + "_part_" + number + "_" + timestamp + ".pdf";
     * when the name cannot be read, "pdf_editor.pdf" is used instead. Example: "report.pdf", part
     * 2 → a name starting "report" followed by "_part_2_" and the timestamp.
     */
    public static File generateFileForSplit(final Context context, final Uri originalUri, final File baseFile, int filePartNumber) {
        String originalName = RxFile.getName(context, originalUri);

        if (originalName == null) {
            originalName = "pdf_editor.pdf";
        }

        String time = DateFormat.format(TIME_SAVE_FORMAT, new java.util.Date()).toString();
        String addFilePath = "_part_" + filePartNumber + "_" + time;
        return new File(baseFile, RxFile.removeExtension(originalName) + addFilePath + ".pdf");
    }

    /**
     * Emits one page count. On Lollipop and later it uses the platform PdfRenderer opened through
     * PdfRenderOperations.openRenderer; on older devices it loads the file with PDFBox.
     */
    public static Observable<Integer> getPdfPageCount(final Context context, final Uri originalUri) {
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Integer> e) throws Exception {
                try {
                    File file = RxFile.fileFromUri(context, originalUri);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                        PdfRenderer renderer = PdfRenderOperations.openRenderer(fileDescriptor);
                        e.onNext(renderer.getPageCount());
                        renderer.close();
                    } else if (file != null) {
                        PDDocument document = PDDocument.load(file);
                        e.onNext(document.getNumberOfPages());
                        document.close();
                    } else {
                        // On older devices with no readable File, 1 is emitted instead of failing.
                        e.onNext(1);
                    }
                    // The cache folder is cleared only after a count has been emitted; on an
                    // exception the catch skips it.
                    RxFile.clearCachedFolder(context);
                    e.onComplete();
                } catch (Exception exception) {
                    e.onError(exception);
                }
            }
        });
    }
}
