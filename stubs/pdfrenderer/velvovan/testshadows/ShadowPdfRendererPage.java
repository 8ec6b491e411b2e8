/*
 * Test stand-in: replaces android.graphics.pdf.PdfRenderer.Page, whose SDK 35 class calls native code
 * that Robolectric 4.18.1 does not shadow. Desktop Apache PDFBox (test scope) measures and draws the
 * page of the document ShadowPdfRenderer loaded. Registered in robolectric.properties.
 */
package velvovan.testshadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {

    private ShadowPdfRenderer renderer;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer outer, int index) {
        this.renderer = Shadow.extract(outer);
        this.index = index;
        renderer.openPage = this;
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    /** The crop box in points (1/72 inch), as the page is shown: swapped for 90 and 270 rotation. */
    @Implementation
    protected int getWidth() {
        return (int) size(false);
    }

    @Implementation
    protected int getHeight() {
        return (int) size(true);
    }

    private float size(boolean height) {
        PDPage page = page();
        boolean turned = page.getRotation() % 180 != 0;
        return height != turned ? page.getCropBox().getHeight() : page.getCropBox().getWidth();
    }

    /**
     * Draws the page over the bitmap's own pixels (only the page content, like the platform): with no
     * transform the page is stretched over the clip, or the whole bitmap.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        page();
        if (destination.getConfig() != Bitmap.Config.ARGB_8888)
            throw new IllegalArgumentException("Unsupported pixel format");
        if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
            throw new IllegalArgumentException("Unsupported render mode");
        int w = destination.getWidth(), h = destination.getHeight();
        Rect clip = destClip != null ? destClip : new Rect(0, 0, w, h);
        AffineTransform at = new AffineTransform();
        if (transform == null) {
            at.translate(clip.left, clip.top);
            at.scale(clip.width() / (double) getWidth(), clip.height() / (double) getHeight());
        } else {
            float[] m = new float[9];
            transform.getValues(m);
            at.setTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X],
                    m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]);
        }

        BufferedImage content = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = content.createGraphics();
        // PDFBox clears the page area with the background first: keep it transparent.
        g.setBackground(new Color(0, true));
        g.setTransform(at);
        try {
            new PDFRenderer(renderer.document).renderPageToGraphics(index, g, 1f, 1f,
                    renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT
                            ? RenderDestination.PRINT : RenderDestination.VIEW);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            g.dispose();
        }

        // Composite the content SrcOver onto the bitmap's pixels inside the clip.
        int[] pixels = new int[w * h];
        destination.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        result.setRGB(0, 0, w, h, pixels, 0, w);
        Graphics2D out = result.createGraphics();
        out.clipRect(clip.left, clip.top, clip.width(), clip.height());
        out.drawImage(content, 0, 0, null);
        out.dispose();
        result.getRGB(0, 0, w, h, pixels, 0, w);
        destination.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void close() {
        page();
        renderer.openPage = null;
        renderer = null;
    }

    @Implementation
    protected void finalize() {
    }

    private PDPage page() {
        if (renderer == null || renderer.document == null) throw new IllegalStateException("Already closed");
        return renderer.document.getPage(index);
    }
}
