/*
 * Test stand-in: replaces android.graphics.pdf.PdfRenderer, whose SDK 35 class calls native code that
 * Robolectric 4.18.1 does not shadow. Desktop Apache PDFBox (test scope) reads the document behind the
 * ParcelFileDescriptor; ShadowPdfRendererPage renders its pages. Registered in robolectric.properties.
 */
package velvovan.testshadows;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    PDDocument document;
    ShadowPdfRendererPage openPage;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        // Read by position and never close the stream: that would close the descriptor, which stays
        // open until close().
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteBuffer bytes = ByteBuffer.allocate((int) channel.size());
        while (bytes.hasRemaining() && channel.read(bytes, bytes.position()) >= 0) {
        }
        try {
            document = PDDocument.load(bytes.array());
        } catch (InvalidPasswordException e) {
            throw new SecurityException("password required or incorrect password");
        }
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (openPage != null) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= document.getNumberOfPages())
            throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        if (openPage != null) openPage.close();
        try {
            document.close();
            input.close();
        } catch (IOException ignored) {
        }
        document = null;
    }

    /**
     * An empty body: unlike the platform class, whose finalizer warns about a renderer left open
     * and then closes it, this stub releases neither the document nor the descriptor when it is
     * collected.
     */
    @Implementation
    protected void finalize() {
    }

    private void throwIfClosed() {
        if (document == null) throw new IllegalStateException("Already closed");
    }
}
