// Stand-in for the store's billing service: a finished purchase. The stand-in never makes one.
package velvovan.pdfpageeditor.util;

public class Purchase {
    private String mSku;

    public String getSku() {
        return mSku;
    }
}
