/*
 * Writes small PDFs into a docs folder under external storage and opens FileExplorerActivity on
 * it. Each test selects rows, runs the merge or split action and answers the result dialogs.
 * Results are read back from the Downloads store folder with desktop PDFBox, as page widths and
 * page counts. Every action click goes through clickAndIdle, which waits for the progress dialog
 * to go, so each assertion sees finished files. open() sets the activity field, and row and holder
 * read it.
 */
package velvovan.filemanagment;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import velvovan.Idle;
import velvovan.TestPdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: merge and split the PDFs selected in the explorer, into the store folder. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerMergeSplitTest {

    /**
     * Folder where merge and split results are expected; it need not exist before the first write.
     */
    private final File store = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
    private FileExplorerActivity activity;

    @Test
    public void mergeSelectedPdfsThenViewFolderAndFile() throws Exception {
        // a.pdf has an A4 page and a Letter page; b.pdf has one 300 by 200 page.
        File docs = docs(new PDRectangle[]{PDRectangle.A4, PDRectangle.LETTER}, new PDRectangle[]{new PDRectangle(300, 200)});
        open(docs);
        // The long press starts the selection; the plain click then adds b.pdf to it.
        row(0).performLongClick();
        row(1).performClick();
        clickAndIdle(activity.findViewById(R.id.merge_action));
        clickAndIdle(button(DialogInterface.BUTTON_POSITIVE));

        // Exactly one file with the pdf_merger_ prefix proves a single merge output.
        File[] merged = store.listFiles((dir, name) -> name.startsWith("pdf_merger_"));
        assertEquals(1, merged.length);
        // A4 (595) and Letter (612) come first, then b's 300, so the pages follow the selection
        // order.
        assertEquals(Arrays.asList(595, 612, 300), widths(merged[0]));

        clickAndIdle(button(DialogInterface.BUTTON_NEGATIVE)); // view folder
        assertEquals(store.getAbsolutePath(), ((TextView) activity.findViewById(R.id.current_path)).getText().toString());
        // The store holds only the merged file, so it is row 0.
        assertEquals(merged[0].getName(), ((TextView) row(0).findViewById(R.id.fname)).getText().toString());

        // Merging that single file gives a second output. Its positive button opens the file in
        // OpenPdf, passed as a file URI in DOCUMENT_URL.
        row(0).performLongClick();
        clickAndIdle(activity.findViewById(R.id.merge_action));
        clickAndIdle(button(DialogInterface.BUTTON_POSITIVE));
        clickAndIdle(button(DialogInterface.BUTTON_POSITIVE)); // view file
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenPdf.class.getName(), started.getComponent().getClassName());
        Uri shown = started.getParcelableExtra(OpenPdf.DOCUMENT_URL);
        // The opened copy still has all three pages.
        assertEquals(3, widths(new File(shown.getPath())).size());
    }

    @Test
    public void splitSelectedPdfsAtPageAndPercentage() throws Exception {
        PDRectangle a4 = PDRectangle.A4;
        // a.pdf has 5 pages, b.pdf 4 and c.pdf 3; d.pdf is then written as plain text that is not
        // a PDF.
        File docs = docs(new PDRectangle[]{a4, a4, a4, a4, a4}, new PDRectangle[]{a4, a4, a4, a4},
                new PDRectangle[]{a4, a4, a4});
        Files.write(new File(docs, "d.pdf").toPath(), "not a pdf".getBytes());
        open(docs);

        // Rows sort by name, so row 3 is d.pdf.
        row(3).performLongClick();
        clickAndIdle(activity.findViewById(R.id.split_action));
        EditText page = ShadowDialog.getLatestDialog().findViewById(R.id.pdf_page);
        // Page 0 is refused with the invalid_data toast, and nothing is split.
        page.setText("0");
        clickAndIdle(ShadowDialog.getLatestDialog().findViewById(R.id.split_by_page));
        assertEquals(activity.getString(R.string.invalid_data), ShadowToast.getTextOfLatestToast());
        clickAndIdle(activity.findViewById(R.id.split_action));
        // Splitting d.pdf again with the preset page ends in the cannot_save_file message.
        clickAndIdle(ShadowDialog.getLatestDialog().findViewById(R.id.split_by_page));
        TextView error = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.cannot_save_file), error.getText().toString());
        // The store may not exist yet, so a missing folder counts as empty.
        assertEquals(0, store.exists() ? store.list().length : 0);
        clickAndIdle(button(DialogInterface.BUTTON_POSITIVE));
        // Closing clears the selection before the next case.
        clickAndIdle(activity.findViewById(R.id.close_action));

        row(2).performLongClick();
        clickAndIdle(activity.findViewById(R.id.split_action));
        clickAndIdle(ShadowDialog.getLatestDialog().findViewById(R.id.split_by_page)); // preset page 2
        // c.pdf's 3 pages, split at page 2, give a 1-page part and a 2-page part.
        assertEquals(Arrays.asList(1, 2), pageCounts("c_part_"));
        clickAndIdle(button(DialogInterface.BUTTON_NEUTRAL));
        clickAndIdle(activity.findViewById(R.id.close_action));

        row(0).performLongClick();
        row(1).performClick();
        clickAndIdle(activity.findViewById(R.id.split_action));
        Dialog split = ShadowDialog.getLatestDialog();
        split.findViewById(R.id.preselected_50).performClick();
        clickAndIdle(split.findViewById(R.id.split_by_percentage));
        // 50% of a.pdf's 5 pages is 2.5, which becomes a 3-page first part and a 2-page rest.
        // b.pdf's 4 pages split 2 and 2.
        assertEquals(Arrays.asList(3, 2), pageCounts("a_part_"));
        assertEquals(Arrays.asList(2, 2), pageCounts("b_part_"));

        clickAndIdle(button(DialogInterface.BUTTON_NEGATIVE)); // view folder
        assertEquals(store.getAbsolutePath(), ((TextView) activity.findViewById(R.id.current_path)).getText().toString());
        // Two parts each from c, a and b make 6 files.
        assertEquals(6, ((RecyclerView) activity.findViewById(R.id.folders_list)).getAdapter().getItemCount());

        // The stored percentage comes back as "50.0"; cut down to ".0", it is refused.
        row(0).performLongClick();
        clickAndIdle(activity.findViewById(R.id.split_action));
        EditText percentage = ShadowDialog.getLatestDialog().findViewById(R.id.pdf_percentage);
        // The field is filled with the percentage used last, in float form.
        assertEquals("50.0", percentage.getText().toString());
        percentage.setText(".0");
        clickAndIdle(ShadowDialog.getLatestDialog().findViewById(R.id.split_by_percentage));
        assertEquals(activity.getString(R.string.invalid_data), ShadowToast.getTextOfLatestToast());
        // Still 6 files: the refused input wrote nothing.
        assertEquals(6, store.list().length);
    }

    /** docs/a.pdf, b.pdf, ... with the given page sizes. */
    private static File docs(PDRectangle[]... files) throws Exception {
        // Each name comes from the index, so 0 gives a.pdf and 1 gives b.pdf. TestPdfs.write
        // creates docs when it is missing.
        File docs = new File(Environment.getExternalStorageDirectory(), "docs");
        for (int i = 0; i < files.length; i++) {
            TestPdfs.write(new File(docs, (char) ('a' + i) + ".pdf"), files[i]);
        }
        return docs;
    }

    private void open(File dir) throws Exception {
        // Granted before the activity is built, so it can list the folder on start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileExplorerActivity.class).setData(Uri.fromFile(dir));
        activity = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup().get();
    }

    /** The row once the list is laid out. */
    private View row(int position) throws InterruptedException {
        // A row exists only after the list lays out. If 5 s pass first, holder stays null and the
        // next line throws.
        Idle.until(() -> holder(position) != null, 5000);
        return holder(position).itemView;
    }

    private RecyclerView.ViewHolder holder(int position) {
        return ((RecyclerView) activity.findViewById(R.id.folders_list)).findViewHolderForAdapterPosition(position);
    }

    private static View button(int which) {
        // Works only when the latest dialog is a support AlertDialog.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }

    /** Clicks a shown view, then runs the main looper (once at least) until no progress dialog is left. */
    private static void clickAndIdle(View view) throws InterruptedException {
        // Fails the test on a hidden view rather than clicking something the user could not reach.
        assertTrue("not shown: " + view, view.isShown());
        view.performClick();
        // Runs the looper at least once even when no progress dialog exists, and waits up to 20 s
        // for one to close.
        Idle.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing(), 20000);
    }

    private static List<Integer> widths(File pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            List<Integer> widths = new ArrayList<>();
            // Widths are rounded to whole points. The list size is the page count that pageCounts
            // relies on.
            document.getPages().forEach(p -> widths.add(Math.round(p.getMediaBox().getWidth())));
            return widths;
        }
    }

    /** Page counts of the store's files whose names start with prefix, by name. */
    private List<Integer> pageCounts(String prefix) throws Exception {
        File[] parts = store.listFiles((dir, name) -> name.startsWith(prefix));
        // Sorting by name puts the part files of one source in name order before they are counted.
        Arrays.sort(parts);
        List<Integer> counts = new ArrayList<>();
        for (File part : parts) counts.add(widths(part).size());
        return counts;
    }
}
