/*
 * Wraps the Uri of one PDF for passing through a Parcel. writeToParcel writes only originalUri,
 * and CREATOR rebuilds the document through the private Parcel constructor, which reads that value
 * back.
 */
package velvovan.filemanagment.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A PDF to merge or split. Parcelable, so a list of them travels in a Bundle.
 */
public class PdfDocument implements Parcelable {
    private Uri originalUri;

    /**
     * Leaves originalUri null until setOriginalUri is called.
     */
    public PdfDocument() {
    }

    private PdfDocument(Parcel in) {
        // The Uri class loader lets readParcelable rebuild the Uri. This single read must mirror
        // the single write in writeToParcel.
        originalUri = in.readParcelable(Uri.class.getClassLoader());
    }

    public Uri getOriginalUri() {
        return originalUri;
    }

    public void setOriginalUri(Uri originalUri) {
        this.originalUri = originalUri;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(originalUri, flags);
    }

    public static final Creator<PdfDocument> CREATOR = new Creator<PdfDocument>() {
        @Override
        public PdfDocument createFromParcel(Parcel in) {
            return new PdfDocument(in);
        }

        @Override
        public PdfDocument[] newArray(int size) {
            return new PdfDocument[size];
        }
    };
}
