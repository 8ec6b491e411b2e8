package velvovan;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.io.IOException;

/** Test PDFs written with desktop PDFBox (test scope), e.g. write(file, PDRectangle.A4, new PDRectangle(300, 200)). */
public final class TestPdfs {

    private TestPdfs() {
    }

    /** One page per size, each showing the line "Test page N" (Helvetica, 24 pt) at its top left. */
    public static File write(File file, PDRectangle... sizes) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < sizes.length; i++) {
                PDPage page = new PDPage(sizes[i]);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 24);
                    content.newLineAtOffset(24, sizes[i].getHeight() - 48);
                    content.showText("Test page " + (i + 1));
                    content.endText();
                }
            }
            file.getAbsoluteFile().getParentFile().mkdirs();
            document.save(file);
        }
        return file;
    }
}
