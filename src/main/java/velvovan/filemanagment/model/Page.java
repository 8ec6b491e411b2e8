package velvovan.filemanagment.model;

import android.net.Uri;

/**
 * One page of a PDF: its rendered image, its index in the source document (0-based), the index it
 * was moved to, and whether it is kept when the document is saved.
 */
public class Page {
    public Uri pageImageUri;
    public boolean mIsSelected;
    private int pageIndex;
    private int movedPage;
    // New pages are kept: the editor never sets this on a new page.
    private boolean renderPage = true;

    public Uri getPageImageUri() {
        return pageImageUri;
    }

    public void setPageImageUri(Uri pageImageUri) {
        this.pageImageUri = pageImageUri;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getMovedPage() {
        return movedPage;
    }

    public void setMovedPage(int movedPage) {
        this.movedPage = movedPage;
    }

    public boolean getRenderPage() {
        return renderPage;
    }

    public void setRenderPage(boolean renderPage) {
        this.renderPage = renderPage;
    }
}
