// Stand-in for the store's billing service: a product's details as the store lists them. The
// stand-in never makes one.
package velvovan.pdfpageeditor.util;

public class SkuDetails {
    private String mPrice;

    /**
     * The formatted price, currency included.
     */
    public String getPrice() {
        return mPrice;
    }
}
