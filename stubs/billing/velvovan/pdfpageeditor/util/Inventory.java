// Stand-in for the store's billing service: what the store reports as owned and for sale. The
// stand-in's inventory is always empty.
package velvovan.pdfpageeditor.util;

public class Inventory {

    /**
     * Nothing is owned.
     */
    public boolean hasPurchase(String sku) {
        return false;
    }

    /**
     * No details are known for any product, so this is null.
     */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
