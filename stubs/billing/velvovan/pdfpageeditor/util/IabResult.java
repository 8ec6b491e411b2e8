// Stand-in for the store's billing service: the result of a billing call. Only the stand-in
// helper creates it, and always as a failure.
package velvovan.pdfpageeditor.util;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    /**
     * 0 is the store's "OK" response.
     */
    public boolean isFailure() {
        return mResponse != 0;
    }
}
