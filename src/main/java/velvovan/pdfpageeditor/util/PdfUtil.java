package velvovan.pdfpageeditor.util;

import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class PdfUtil {

    /**
     * Merges the documents in list order, so the pages of the first stream come first. The result
     * is built in memory and returned as a stream over it. Throws IOException when a stream is not
     * a readable PDF.
     */
    public static InputStream merge(List<InputStream> documents) throws IOException {
        PDFMergerUtility mergerUtility = new PDFMergerUtility();
        mergerUtility.addSources(documents);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        mergerUtility.setDestinationStream(outputStream);
        mergerUtility.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
        return new ByteArrayInputStream(outputStream.toByteArray());
    }

    private PdfUtil() {
        throw new AssertionError("No instances.");
    }
}
