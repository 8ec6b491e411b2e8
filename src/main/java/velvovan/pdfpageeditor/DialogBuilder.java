/*
 * Shows a modal error alert with a fixed error title, a close icon and the given message, plus one
 * OK button whose only effect is to close the alert.
 */
package velvovan.pdfpageeditor;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class DialogBuilder {

    /**
     * The dialog is created and shown at once, so callers pass an Activity context and call this
     * on the main thread.
     */
    public static void showError(Context context, String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(errorMessage)
                .setPositiveButton(context.getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                    // The body is empty because AlertDialog closes itself after any button click,
                    // so OK only has to exist.
                    @SuppressWarnings("EmptyMethod")
                    public void onClick(DialogInterface dialog, int id) {
                        //Do nothing
                    }
                })

                .setIcon(R.drawable.ic_close)
                .setTitle(context.getString(R.string.error_title));
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
