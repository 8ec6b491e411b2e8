package velvovan.pdfpageeditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import velvovan.Idle;
import velvovan.filemanagment.preferences.PdfPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps a user takes in the editor, shared by the Editor*Test classes of jobs 4 to 10 (not a test). */
final class EditorJobsDriver {

    private EditorJobsDriver() {
    }

    static PdfPreferences prefs() {
        return PdfPreferences.newInstance(RuntimeEnvironment.getApplication());
    }

    static File saveFolder() {
        return new File(prefs().getSavePdfFilePath());
    }

    /** Opens the PDF from another app (ACTION_VIEW on OpenActivity) and waits for its pages in the grid. */
    static FileSelectActivity open(File pdf, int pages) throws Exception {
        FileSelectActivity activity = EditorApp.start(pdf);
        RecyclerView grid = EditorApp.grid(activity);
        assertTrue(Idle.until(() -> grid.getChildCount() == pages
                && activity.findViewById(R.id.save_action).isEnabled(), 20000));
        return activity;
    }

    /** Taps a view; dialog buttons post their listener to the main looper, so it runs it. */
    static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An item of the activity's toolbar menu, as inflated by the activity. */
    static MenuItem menuItem(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The dialog of a shown DialogFragment. */
    static AlertDialog fragmentDialog(AppCompatActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Taps a page's more button in the grid and picks an item of its popup menu. */
    static void pageMenu(FileSelectActivity activity, int position, int itemId) {
        RecyclerView grid = EditorApp.grid(activity);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.moreButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** Moves the page at a grid position to a page number through the more menu and its page-number dialog. */
    static void move(FileSelectActivity activity, int position, int toPage) throws Exception {
        pageMenu(activity, position, R.id.action_move_to_page);
        AlertDialog dialog = fragmentDialog(activity, "SetPDFPageDialog");
        ((EditText) dialog.findViewById(R.id.pdf_page)).setText(String.valueOf(toPage));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> activity.getSupportFragmentManager().findFragmentByTag("SetPDFPageDialog") == null, 2000);
    }

    /** Taps a button that leads to the system picker (through the "add file using" dialog or straight) and returns its pick. */
    static void systemPick(FileSelectActivity editor, int button, File pdf, boolean throughDialog) {
        tap(editor.findViewById(button));
        if (throughDialog) tap(ShadowDialog.getLatestDialog().findViewById(R.id.native_file_picker));
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
    }

    /** Waits for a shown support AlertDialog with the given button (e.g. the success dialog's "view file"). */
    static AlertDialog awaitDialog(int button) throws Exception {
        assertTrue(Idle.until(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest instanceof AlertDialog && latest.isShowing()
                    && ((AlertDialog) latest).getButton(button).getVisibility() == View.VISIBLE;
        }, 20000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The PDFs of a folder whose names start with the prefix. */
    static List<File> pdfs(File folder, String prefix) {
        File[] files = folder.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".pdf"));
        return files == null ? new ArrayList<>() : Arrays.asList(files);
    }

    /** The numbers N of the "Test page N" lines of a PDF, page by page (desktop PDFBox). */
    static List<Integer> pageNumbers(File pdf) throws Exception {
        List<Integer> numbers = new ArrayList<>();
        try (PDDocument document = PDDocument.load(pdf)) {
            PDFTextStripper stripper = new PDFTextStripper();
            for (int i = 1; i <= document.getNumberOfPages(); i++) {
                stripper.setStartPage(i);
                stripper.setEndPage(i);
                numbers.add(Integer.valueOf(stripper.getText(document).trim().replace("Test page ", "")));
            }
        }
        return numbers;
    }
}
