/*
 * Android PDF page editing: it renders pages to PNG images with the platform PdfRenderer, and
 * rebuilds, splits, merges and extracts pages with PdfBox, naming each output after the source
 * file plus a timestamp. getRenderedList builds the Page list the editing grid works on. Each Page
 * carries its original page index (getPageIndex) and a keep flag (getRenderPage), and
 * saveEditedPDF, saveEditedPDFWithoutRearrange, saveSplitFile and pagesWereMoved read those fields
 * back. Each editing method does its work inside Observable.create, loads the source again on
 * every subscription and reports its result or failure through the emitter.
 */
package velvovan.pdfpageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.format.DateFormat;
import android.util.Pair;

import velvovan.filemanagment.utils.RxFile;
import velvovan.filemanagment.model.Page;
import velvovan.filemanagment.preferences.PdfPreferences;
import velvovan.pdfpageeditor.util.PdfUtil;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.annotations.NonNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * File-naming and PDF editing steps. The editing steps are cold Observables, so the work runs
 * only when subscribed and on the subscriber's scheduler.
 */
class PdfOperations {

    /**
     * Used both with android.text.format.DateFormat and with SimpleDateFormat. The leading
     * underscore lets the stamp be appended straight after a name, giving year, month, day, hour,
     * minute and second as zero-padded fields joined by underscores.
     */
    static final String TIME_SAVE_FORMAT = "_yyyy_MM_dd_HH_mm_ss";

    /**
     * Renders one zero-based page into a new bitmap scaled by pageQualityFactor, rounding each
     * side. For example, a 612 by 792 point page at factor 2 gives a 1224 by 1584 bitmap. Any
     * failure returns null, so every caller must check the bitmap before compressing it.
     */
    private static Bitmap renderFileNative(float pageQualityFactor, PdfRenderer pdfRenderer, int page) {

        Bitmap bitmap;
        PdfRenderer.Page currentPage = null;

        try {
            currentPage = pdfRenderer.openPage(page);
            bitmap = Bitmap.createBitmap(Math.round(currentPage.getWidth() * pageQualityFactor),
                    Math.round(currentPage.getHeight() * pageQualityFactor),
                    Bitmap.Config.ARGB_8888);
            // The ARGB bitmap starts transparent, so it is filled white first; areas the page does
            // not paint then come out white in the PNG.
            new Canvas(bitmap).drawColor(Color.WHITE);
            currentPage.render(bitmap, null, null,
                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // The page is closed on the success path too, because PdfRenderer allows only one open
            // page at a time.
            currentPage.close();
        } catch (Exception e) {
            bitmap = null;
            // A page left open would make every later openPage on this renderer fail.
            if (currentPage != null)
                currentPage.close();
        }
        return bitmap;
    }

    /**
     * Builds only a path; nothing is created on disk. The name is the source name without its
     * extension, then "_part_" and the part number, then the timestamp and ".pdf". For example,
     * "report.pdf" with part 2 becomes "report_part_2" followed by the stamp and ".pdf". A null
     * name from RxFile falls back to "pdf_editor.pdf".
     */
    File generateFileForSplit(Context context, Uri uri, File saveFolder, int part) {

        String fileName = RxFile.getName(context, uri);
        if (fileName == null)
            fileName = "pdf_editor.pdf";

        String timeStamp = "_part_" + part + DateFormat.format(TIME_SAVE_FORMAT,
                new Date()).toString();

        return new File(saveFolder, RxFile.removeExtension(fileName)
                + timeStamp
                + ".pdf");
    }

    /**
     * Same scheme as generateFileForSplit, with "_page_" and the page number in place of the part.
     * extractPage passes the zero-based index, so the first page is named "_page_0".
     */
    private File generateFileWithPageNumber(Context context, Uri uri, File saveFolder, Integer pageNumber) {

        String fileName = RxFile.getName(context, uri);
        if (fileName == null)
            fileName = "pdf_editor.pdf";

        String timeStamp = "_page_" + pageNumber + DateFormat.format(TIME_SAVE_FORMAT,
                new Date()).toString();

        return new File(saveFolder, RxFile.removeExtension(fileName)
                + timeStamp
                + ".pdf");
    }

    /**
     * Writes a new PDF whose pages follow the order of pageList, keeping only entries whose
     * getRenderPage is true. For example, a grid of indices [2, 0, 1] with index 0 unchecked
     * yields source pages 2 then 1. Duplicated indices add the same source page more than once.
     */
    Observable<Uri> saveEditedPDF(final List<Page> pageList, final File sourceFile, final File destinationFile) {

        return Observable.create(new ObservableOnSubscribe<Uri>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Uri> emitter) throws Exception {

                try {

                    PDDocument document = PDDocument.load(sourceFile);

                    List<PDPage> pdPageList = new ArrayList<>();

                    // The source pages are first collected into a list so the grid's indices can
                    // pick from them by position.
                    for (int i = 0; i < document.getNumberOfPages(); i++) {
                        try {
                            PDPage pdPage = document.getPage(i);
                            pdPageList.add(pdPage);
                        } catch (Throwable e) {
                            // pages that fail to load are skipped
                        }
                    }

                    PDDocument newPdDocument = new PDDocument();

                    // The kept pages are written in the grid's order, each taken by its page
                    // index. An index past the pages loaded makes get throw; that exception is
                    // not an IOException, so it reaches the emitter through Observable.create.
                    for (Page page : pageList) {
                        if (page.getRenderPage())
                            newPdDocument.addPage(pdPageList.get(page.getPageIndex()));
                    }

                    // The source document is closed only after the new one is saved, since the
                    // added pages still take their content from the source document.
                    newPdDocument.save(destinationFile);
                    newPdDocument.close();
                    document.close();

                    // Emits exactly one URI, the destination's, then completes.
                    emitter.onNext(Uri.fromFile(destinationFile));
                    emitter.onComplete();

                } catch (IOException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Keeps the source's own page order and only drops pages. Source page i is paired with
     * pageList entry i and kept when that entry's getRenderPage is true, so moves made in the grid
     * are ignored here.
     */
    Observable<Uri> saveEditedPDFWithoutRearrange(final List<Page> pageList, final File sourceFile, final File destinationFile) {

        return Observable.create(new ObservableOnSubscribe<Uri>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Uri> emitter) throws Exception {

                try {

                    PDDocument document = PDDocument.load(sourceFile);

                    List<Pair<PDPage, Boolean>> pdPageList = new ArrayList<>();

                    for (int i = 0; i < document.getNumberOfPages(); i++) {
                        try {
                            PDPage pdPage = document.getPage(i);
                            // When pageList is shorter than the document, get throws for the extra
                            // indices and the catch below skips those pages. For example, with 5
                            // pages and 3 entries, pages 3 and 4 are dropped.
                            Page page = pageList.get(i);
                            pdPageList.add(Pair.create(pdPage, page.getRenderPage()));
                        } catch (Throwable e) {
                            // pages that fail to load are skipped
                        }
                    }

                    // A save happens only when at least one page was paired; the URI below is
                    // emitted in either case.
                    if (pdPageList.size() > 0) {

                        PDDocument newPdDocument = new PDDocument();

                        for (Pair<PDPage, Boolean> pageItem : pdPageList) {
                            if (pageItem.second)
                                newPdDocument.addPage(pageItem.first);
                        }

                        newPdDocument.save(destinationFile);
                        newPdDocument.close();
                    }

                    document.close();

                    emitter.onNext(Uri.fromFile(destinationFile));
                    emitter.onComplete();

                } catch (IOException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Splits the source into two files in source order. Positions 0 through selectedSplit go to
     * the first file and the rest to the second. For example, 5 pages with selectedSplit 1 puts
     * pages 0 and 1 in the first file and pages 2 to 4 in the second. The number of pages read is
     * pageList.size(), not the document's page count.
     */
    Observable<Boolean> saveSplitFile(final List<Page> pageList,
                                      final int selectedSplit,
                                      final File sourceFile,
                                      final File firstSaveFile,
                                      final File secondSaveFile) {

        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Boolean> emitter) throws Exception {

                try {

                    PDDocument sourceDocument = PDDocument.load(sourceFile);

                    List<PDPage> firstFile = new ArrayList<>();
                    List<PDPage> secondFile = new ArrayList<>();

                    PDDocument firstPdfDocument = new PDDocument();
                    PDDocument secondPdfDocument = new PDDocument();

                    for (int i = 0;
                         i < pageList.size();
                         i++) {

                        PDPage pdPage = sourceDocument.getPages().get(i);

                        // The comparison is inclusive, so the page at selectedSplit ends the first
                        // file.
                        if (i <= selectedSplit) {
                            firstFile.add(pdPage);
                        } else {
                            secondFile.add(pdPage);
                        }
                    }

                    for (PDPage firstItem : firstFile) {
                        firstPdfDocument.addPage(firstItem);
                    }

                    for (PDPage secondItem : secondFile) {
                        secondPdfDocument.addPage(secondItem);
                    }

                    // Both outputs are saved before sourceDocument is closed, because their pages
                    // draw on it.
                    firstPdfDocument.save(firstSaveFile);
                    secondPdfDocument.save(secondSaveFile);

                    firstPdfDocument.close();
                    secondPdfDocument.close();
                    sourceDocument.close();

                    // A single true marks that both files were written.
                    emitter.onNext(true);
                    emitter.onComplete();

                } catch (IOException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Returns true as soon as one page stands at a grid position different from its original
     * index. An empty list returns false.
     */
    boolean pagesWereMoved(List<Page> pageList) {

        for (int i = 0; i < pageList.size(); i++) {
            // Compares each page's original index with its current position. For example, [0, 2,
            // 1] fails at i = 1, since 2 is not 1, and returns true.
            if (pageList.get(i).getPageIndex() != i) {
                return true;
            }
        }

        return false;
    }

    /**
     * Failures here are printed and rethrown, so the caller reports them instead of emitting an
     * unfinished file. Both streams are closed either way.
     */
    private void copyInputStreamToFile(InputStream in, File file) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Copies in 512-byte chunks until read returns -1 at end of stream.
            byte[] buf = new byte[512];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (out != null)
                out.close();
            in.close();
        }
    }

    /**
     * Emits one pair per page in page order, before completion. Each pair holds a new Page and the
     * URI of the file the renderer opened. With renderPages false, only the indices are set and
     * nothing is rendered. With renderPages true, a PNG of each page at qualityFactor is also
     * written to the cache directory.
     */
    Observable<Pair<Page, Uri>> getRenderedList(final Context context,
                                                final Uri uri,
                                                final boolean renderPages,
                                                final Float qualityFactor) {

        return Observable.create(new ObservableOnSubscribe<Pair<Page, Uri>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Pair<Page, Uri>> emitter) throws Exception {

                try {
                    // The File resolved from uri is what PdfRenderer reads and what every emitted
                    // pair points back to.
                    File cachedOriginalFile = RxFile.fileFromUri(context, uri);

                    ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor
                                    .open(cachedOriginalFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);
                    Exception pageError = null;

                    for (int i = 0; i < pdfRenderer.getPageCount(); i++) {

                        try {

                            Page page = new Page();

                            if (renderPages) {

                                Bitmap bitmap = renderFileNative(qualityFactor, pdfRenderer, i);

                                File outputDir = context.getCacheDir();

                                // createTempFile reserves a unique name in the cache directory.
                                // The empty file is deleted just after, and the FileOutputStream
                                // recreates it under that name.
                                File pageImageFile = File.createTempFile("pdf_", ".pdf", outputDir);

                                if (pageImageFile.exists()) {
                                    pageImageFile.delete();
                                }

                                FileOutputStream fileOutputStream = new FileOutputStream(pageImageFile);
                                BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);

                                // If rendering failed, the file stays empty but its URI is still
                                // set on the page.
                                if (bitmap != null) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                    bitmap.recycle();
                                }

                                page.setPageImageUri(Uri.fromFile(pageImageFile));
                                // Index and moved page start equal, so the grid does not show the
                                // page as moved.
                                page.setPageIndex(i);
                                page.setMovedPage(i);

                                bos.flush();
                                bos.close();

                                emitter.onNext(Pair.create(page, Uri.fromFile(cachedOriginalFile)));
                            } else {

                                page.setPageIndex(i);
                                page.setMovedPage(i);

                                emitter.onNext(Pair.create(page, Uri.fromFile(cachedOriginalFile)));
                            }
                        } catch (Exception e) {
                            // A failure on one page is kept while the loop goes on to the
                            // remaining indices, and it ends the stream once they are emitted.
                            if (pageError == null)
                                pageError = e;
                        }
                    }

                    // The renderer is closed before the terminal event. A stored per-page error
                    // ends the stream with onError only after every page has been tried and
                    // emitted.
                    pdfRenderer.close();
                    if (pageError != null)
                        emitter.onError(pageError);
                    else
                        emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Merges two PDFs into a new file under the save folder from pdfPreferences and emits that
     * File. mergeFileLast decides the order: false puts the chosen file first, true puts it after
     * the original. PdfUtil.merge combines the list of streams in order into one stream, which is
     * then copied to disk.
     */
    Observable<File> mergeFiles(final Context context,
                                final PdfPreferences pdfPreferences,
                                final boolean mergeFileLast,
                                final Uri fileToMergePath,
                                final Uri originalFilePath) {

        return Observable.create(new ObservableOnSubscribe<File>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<File> emitter) throws Exception {

                try {
                    File fileToMerge = RxFile.fileFromUri(context, fileToMergePath);
                    FileInputStream fileToMergeStream = new FileInputStream(fileToMerge);

                    File cachedOriginalFile = RxFile.fileFromUri(context, originalFilePath);
                    FileInputStream originalFileStream = new FileInputStream(cachedOriginalFile);

                    List<InputStream> inputStreamList = new ArrayList<>();

                    if (!mergeFileLast) {
                        inputStreamList.add(fileToMergeStream);
                        inputStreamList.add(originalFileStream);
                    } else {
                        inputStreamList.add(originalFileStream);
                        inputStreamList.add(fileToMergeStream);
                    }

                    InputStream mergeStream = PdfUtil.merge(inputStreamList);

                    String filePath = pdfPreferences.getSavePdfFilePath();
                    File dir = new File(filePath);
                    // mkdir creates only the last directory of the path, so its parent must
                    // already exist.
                    if (!dir.exists())
                        dir.mkdir();

                    // A random number from 0 to 999 is appended after the timestamp, so two merges
                    // in the same second usually get different names. For example, 42 gives
                    // "pdf_merge", then the stamp, then "42.pdf".
                    String randomValue = String.valueOf(new Random().nextInt(1000));
                    String timeStamp = DateFormat.format(TIME_SAVE_FORMAT, new Date()).toString() + randomValue;
                    File destinationFile = new File(dir, "pdf_merge" + timeStamp + ".pdf");

                    copyInputStreamToFile(mergeStream, destinationFile);

                    emitter.onNext(destinationFile);
                } catch (Exception e) {
                    emitter.onError(e);
                }

                // The emitter ignores calls made after onError, so this completes only the
                // successful path.
                emitter.onComplete();
            }
        });
    }

    /**
     * Copies one page, by zero-based pageNumber, into its own PDF in the save folder and emits
     * that file's URI. A number outside the page range leaves pdPage null and takes the else
     * branch, so no file is written.
     */
    Observable<Uri> extractPage(final Context context,
                                final int pageNumber,
                                final Uri originalUri,
                                final PdfPreferences pdfPreferences) {

        return Observable.create(new ObservableOnSubscribe<Uri>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Uri> emitter) throws Exception {

                try {

                    File cachedOriginalFile = RxFile.fileFromUri(context, originalUri);

                    PDDocument sourceDocument = PDDocument.load(cachedOriginalFile);

                    PDPage pdPage = null;

                    // The loop visits every page but only takes the one whose index matches. For
                    // example, pageNumber 2 in a 5-page document selects the third page.
                    for (int i = 0; i < sourceDocument.getNumberOfPages(); i++) {
                        if (i == pageNumber) {
                            pdPage = sourceDocument.getPage(i);
                        }
                    }

                    if (pdPage != null) {

                        File dir = new File(pdfPreferences.getSavePdfFilePath());
                        if (!dir.exists())
                            dir.mkdir();

                        File destinationFile = generateFileWithPageNumber(context, originalUri, dir, pageNumber);

                        PDDocument savePage = new PDDocument();
                        savePage.addPage(pdPage);
                        // The one-page document is saved before sourceDocument is closed below,
                        // because the page still reads from it.
                        savePage.save(destinationFile);
                        savePage.close();

                        emitter.onNext(Uri.fromFile(destinationFile));
                    } else {
                        emitter.onNext(null);
                    }

                    sourceDocument.close();
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Renders one zero-based page at pageQuality into a PNG in the path folder and emits its URI.
     * The name is the source name without its extension, then "_page_", the number, "_" and the
     * stamp. Because the stamp itself starts with an underscore, page 3 of "doc.pdf" becomes
     * "doc_page_3__" followed by the stamp and ".png".
     */
    Observable<Uri> renderPage(final Context context, final String path, final Uri uri, final int pageNumber, final Float pageQuality) {

        return Observable.create(new ObservableOnSubscribe<Uri>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Uri> emitter) throws Exception {

                try {

                    ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor
                            .open(RxFile.fileFromUri(context, uri),
                                    ParcelFileDescriptor.MODE_READ_ONLY);

                    PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);

                    try {

                        Bitmap bitmap = renderFileNative(pageQuality, pdfRenderer, pageNumber);

                        // SimpleDateFormat with the default locale produces the same field layout
                        // as the DateFormat calls elsewhere in this class.
                        SimpleDateFormat formatter = new SimpleDateFormat(TIME_SAVE_FORMAT, Locale.getDefault());
                        String dateString = formatter.format(new Date());

                        File dir = new File(path);
                        if (!dir.exists())
                            dir.mkdir();

                        String fileName = RxFile.getName(context, uri);

                        File imageFile = new File(dir, RxFile.removeExtension(fileName)
                                + "_page_" + pageNumber + "_" + dateString + ".png");

                        FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                        BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);

                        // A failed render leaves an empty PNG file, whose URI is still emitted.
                        if (bitmap != null) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                            bitmap.recycle();
                        }

                        bos.flush();
                        bos.close();

                        emitter.onNext(Uri.fromFile(imageFile));
                    } catch (Exception e) {
                        emitter.onError(e);
                    }

                    pdfRenderer.close();
                    // If the inner catch has already sent onError, the emitter ignores this
                    // onComplete.
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Works like renderPage but always uses factor 1, so the bitmap measures the page's own size
     * in points. For example, 612 by 792 gives a 612 by 792 image.
     */
    Observable<Uri> renderPageInTemporaryFile(final Context context, final String path, final Uri uri, final int pageNumber) {

        return Observable.create(new ObservableOnSubscribe<Uri>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Uri> emitter) throws Exception {

                try {

                    ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor
                            .open(RxFile.fileFromUri(context, uri),
                                    ParcelFileDescriptor.MODE_READ_ONLY);
                    PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);

                    try {

                        Bitmap bitmap = renderFileNative(1F, pdfRenderer, pageNumber);

                        SimpleDateFormat formatter = new SimpleDateFormat(TIME_SAVE_FORMAT, Locale.getDefault());
                        String dateString = formatter.format(new Date());

                        File dir = new File(path);
                        if (!dir.exists())
                            dir.mkdir();

                        String fileName = RxFile.getName(context, uri);

                        // The output is named exactly as in renderPage, so two renders of the same
                        // page in the same second write to the same file.
                        File imageFile = new File(dir, RxFile.removeExtension(fileName)
                                + "_page_" + pageNumber + "_" + dateString + ".png");

                        FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                        BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);

                        if (bitmap != null) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                            bitmap.recycle();
                        }

                        bos.flush();
                        bos.close();

                        emitter.onNext(Uri.fromFile(imageFile));
                    } catch (Exception e) {
                        emitter.onError(e);
                    }

                    pdfRenderer.close();
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }
}
