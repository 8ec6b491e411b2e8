package velvovan.filemanagment.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import velvovan.filemanagment.model.Page;
import velvovan.filemanagment.utils.RxFile;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.annotations.NonNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Renders PDF pages to PNG files through PdfRenderer. The source Uri is copied to temporaryFile on
 * the first subscription, and later subscriptions on this instance reuse that copy.
 */
public class PdfRenderOperations {

    private static final String TIME_SAVE_FORMAT = "yyyy_MM_dd_HH_mm_ss";
    private File temporaryFile;

    /**
     * Returns the page drawn on a white background, or null if opening or rendering throws,
     * including for a pageNumber outside the page count.
     */
    @TargetApi(21)
    private static Bitmap renderFileNative(float qualityFactor, PdfRenderer pdfRenderer, int pageNumber) {
        Bitmap bitmap = null;
        PdfRenderer.Page page = null;
        // PdfRenderer allows only one open page at a time, so each page must be closed before the
        // next openPage, also when rendering throws.
        try {
            //open page with specified index
            page = pdfRenderer.openPage(pageNumber);


            //qualityFactor is used as multiplier for image size: 1 gives the size of the page, 10 means 10xPageSize (default PDF page size)
            // Size is the page size times qualityFactor. For example, 612 x 792 at 1.5 gives 918 x
            // 1188, about 4.4 MB at 4 bytes per pixel.
            int width = Math.round(page.getWidth() * qualityFactor);
            int height = Math.round(page.getHeight() * qualityFactor);
            Bitmap canvasImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            //fill image with white color
            Canvas canvas = new Canvas(canvasImage);
            // Without this fill, transparent page areas would stay transparent in the PNG.
            canvas.drawColor(Color.WHITE);

            bitmap = canvasImage;

            //render PDF page
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            //close page
            page.close();
        } catch (Exception e) {
            bitmap = null;
            if (page != null)
                page.close();
        }
        return bitmap;
    }

    /**
     * Opens a renderer on the descriptor. A renderer that fails to open does not take over the
     * descriptor, so it is closed here before the failure is passed on.
     */
    @TargetApi(21)
    public static PdfRenderer openRenderer(ParcelFileDescriptor fileDescriptor) throws IOException {
        try {
            return new PdfRenderer(fileDescriptor);
        } catch (IOException | RuntimeException e) {
            fileDescriptor.close();
            throw e;
        }
    }

    /**
     * Get List of Pages from PDF
     *
     * @param renderImage whether a page image is rendered for each page
     * @param fileUri     PDF file
     * @param pdfQuality  multiplier for the page image size
     * @return pages of the PDF
     */
    @TargetApi(21)
    public Observable<Page> getPageList(Context context, boolean renderImage, Uri fileUri, Float pdfQuality) {


        // Each subscription reopens the file and emits one Page per page index, in order, then
        // completes.
        return Observable.create(new ObservableOnSubscribe<Page>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Page> emitter) throws Exception {
                try {
                    // Read file from Uri to File
                    if (temporaryFile == null)
                        temporaryFile = RxFile.fileFromUri(context, fileUri);

                    // Open ParcelFileDescriptor
                    ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(temporaryFile, ParcelFileDescriptor.MODE_READ_ONLY);

                    // Create PdfRenderer
                    PdfRenderer pdfRenderer = openRenderer(fileDescriptor);

                    // Get PdfRenderer page count
                    int pageCount = pdfRenderer.getPageCount();
                    Exception pageError = null;

                    // Read page with PdfRenderer
                    for (int i = 0; i < pageCount; i++) {
                        try {
                            Page page = new Page();

                            //Render Page Bitmap image from Page Index
                            if (renderImage) {
                                // pdfQuality is unboxed here, so null throws and ends the stream
                                // through onError.
                                Bitmap bitmap = renderFileNative(pdfQuality, pdfRenderer, i);

                                //Save bitmap to a cache file
                                File cacheDir = context.getCacheDir();
                                // createTempFile reserves a unique name by creating an empty file.
                                // It is deleted here and recreated by the stream below.
                                File outFile = File.createTempFile("png_", ".png", cacheDir);
                                if (outFile.exists()) {
                                    outFile.delete();
                                }
                                // If rendering failed the bitmap is null, so the file stays empty,
                                // but its Uri is still set on the page.
                                FileOutputStream fos = new FileOutputStream(outFile);
                                BufferedOutputStream bos = new BufferedOutputStream(fos);
                                //write bitmap to storage
                                if (bitmap != null) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                    bitmap.recycle();
                                }
                                //Save page image Uri to page model
                                page.setPageImageUri(Uri.fromFile(outFile));
                                bos.flush();
                                bos.close();
                            }
                            //Read Page index value
                            page.setPageIndex(i);
                            // emit page model with Page Image and Page Index to observable
                            emitter.onNext(page);
                        } catch (Exception e) {
                            // The first failure is kept while the later pages are still emitted,
                            // and it ends the stream in place of onComplete.
                            if (pageError == null)
                                pageError = e;
                        }
                    }
                    // The renderer owns fileDescriptor and closes it here as well.
                    pdfRenderer.close();
                    //Close Observable stream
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
     * Get Page from PDF and return image Uri
     *
     * @param fileUri   PDF file
     * @param pageIndex index of the page to render
     * @return Uri of the rendered page image in the cache directory
     */
    @TargetApi(21)
    public Observable<Uri> renderPage(Context context, Uri fileUri, int pageIndex) {

        // Renders one page at quality 1, which is the page's own size in points, into the cache
        // directory.
        return Observable.create(new ObservableOnSubscribe<Uri>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Uri> emitter) throws Exception {
                try {
                    // Read file from Uri to File
                    if (temporaryFile == null)
                        temporaryFile = RxFile.fileFromUri(context, fileUri);

                    // Open ParcelFileDescriptor
                    ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(temporaryFile, ParcelFileDescriptor.MODE_READ_ONLY);

                    // Create PdfRenderer
                    PdfRenderer pdfRenderer = openRenderer(fileDescriptor);


                    // Read page with PdfRenderer
                    try {
                        //Render Page Bitmap image from Page Index
                        Bitmap bitmap = renderFileNative(1, pdfRenderer, pageIndex);

                        //Save bitmap to a cache file
                        File cacheDir = context.getCacheDir();
                        // The empty temp file is removed here and recreated by the stream, as in
                        // getPageList.
                        File outFile = File.createTempFile("png_", ".png", cacheDir);
                        if (outFile.exists()) {
                            outFile.delete();
                        }
                        // A null bitmap from a bad index or a failed render still gives an empty
                        // PNG, and its Uri is emitted.
                        FileOutputStream fos = new FileOutputStream(outFile);
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        //write bitmap to storage
                        if (bitmap != null) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                            bitmap.recycle();
                        }

                        bos.flush();
                        bos.close();
                        // emit page image Uri to observable
                        emitter.onNext(Uri.fromFile(outFile));
                    } catch (Exception e) {
                        emitter.onError(e);
                    }

                    pdfRenderer.close();
                    //Close Observable stream
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }


    /**
     * Get Page from PDF and return image Uri
     *
     * @param path          directory the page image is saved to
     * @param fileUri       PDF file
     * @param pageNumber    index of the page to render
     * @param qualityFactor multiplier for the page image size
     * @return Uri of the saved page image
     */
    @TargetApi(21)
    public Observable<Uri> renderPage(Context context, String path, Uri fileUri, int pageNumber, Float qualityFactor) {

        // Saves into path instead of the cache directory, using the quality factor the caller
        // passes in.
        return Observable.create(new ObservableOnSubscribe<Uri>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Uri> emitter) throws Exception {
                try {
                    // Read file from Uri to File
                    if (temporaryFile == null)
                        temporaryFile = RxFile.fileFromUri(context, fileUri);

                    // Open ParcelFileDescriptor
                    ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(temporaryFile, ParcelFileDescriptor.MODE_READ_ONLY);

                    // Create PdfRenderer
                    PdfRenderer pdfRenderer = openRenderer(fileDescriptor);

                    // Read page with PdfRenderer
                    try {
                        //Render Page Bitmap image from Page Index
                        Bitmap bitmap = renderFileNative(qualityFactor, pdfRenderer, pageNumber);

                        //Save bitmap to destination directory
                        SimpleDateFormat sdf = new SimpleDateFormat(TIME_SAVE_FORMAT, Locale.getDefault());
                        String currentDateAndTime = sdf.format(new Date());

                        File file = new File(path);
                        if (!file.exists()) {
                            // mkdir creates only the last directory, so the parent of path must
                            // already exist.
                            file.mkdir();
                        }
                        String fileName = RxFile.getName(context, fileUri);
                        // The name looks like report.pdf_page_3_<yyyy_MM_dd_HH_mm_ss>.png. Two renders
                        // of one page within the same second write the same name, and the second
                        // write replaces the first.
                        File image = new File(file, fileName + "_page_" + pageNumber + "_" + currentDateAndTime + ".png");
                        FileOutputStream fos = new FileOutputStream(image);
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        //write bitmap to storage
                        if (bitmap != null) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                            bitmap.recycle();
                        }

                        bos.flush();
                        bos.close();
                        // emit page image Uri to observable
                        emitter.onNext(Uri.fromFile(image));
                    } catch (Exception e) {
                        emitter.onError(e);
                    }

                    pdfRenderer.close();
                    //Close Observable stream
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

}
