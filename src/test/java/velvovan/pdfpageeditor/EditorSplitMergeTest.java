package velvovan.pdfpageeditor;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import velvovan.Idle;
import velvovan.TestPdfs;
import velvovan.filemanagment.FileExplorerActivity;

import static android.content.DialogInterface.*;
import static org.apache.pdfbox.pdmodel.common.PDRectangle.A6;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvovan.pdfpageeditor.EditorJobsDriver.*;

/** Jobs 5 (split at a page) and 6 (merge another PDF through either picker). */
@RunWith(RobolectricTestRunner.class)
public class EditorSplitMergeTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Split from the menu at page 2 of 3: part 1 holds pages 1-2, part 2 page 3; "view folder" shows them. */
    @Test
    public void splitFromMenuWritesTwoFiles() throws Exception {
        FileSelectActivity activity = open(TestPdfs.write(temp.newFile("doc.pdf"), A6, A6, A6), 3);
        activity.onOptionsItemSelected(menuItem(activity, R.id.action_file_split));
        AlertDialog split = fragmentDialog(activity, "SetPDFPageDialog");
        ((EditText) split.findViewById(R.id.pdf_page)).setText("2");
        tap(split.getButton(BUTTON_POSITIVE));

        AlertDialog done = awaitDialog(BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(1, 2), pageNumbers(pdfs(saveFolder(), "doc_part_1_").get(0)));
        assertEquals(Arrays.asList(3), pageNumbers(pdfs(saveFolder(), "doc_part_2_").get(0)));
        tap(done.getButton(BUTTON_NEGATIVE));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileExplorerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.fromFile(saveFolder()), started.getData());
    }

    /** The split button on a one-page document warns and offers no split. */
    @Test
    public void splitOfOnePageDocumentWarns() throws Exception {
        FileSelectActivity activity = open(TestPdfs.write(temp.newFile("single.pdf"), A6), 1);
        activity.findViewById(R.id.split_document).performClick();
        assertEquals(activity.getString(R.string.only_one_page_warning), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SetPDFPageDialog"));
    }

    /** A split needs a page after it: of five pages, 5 is refused with a toast, and 4 gives parts of 4 pages and 1. */
    @Test
    public void splitAtTheLastPageIsRefused() throws Exception {
        FileSelectActivity activity = open(TestPdfs.write(temp.newFile("five.pdf"), A6, A6, A6, A6, A6), 5);
        for (String page : new String[]{"5", "4"}) {
            activity.findViewById(R.id.split_document).performClick();
            AlertDialog split = fragmentDialog(activity, "SetPDFPageDialog");
            ((EditText) split.findViewById(R.id.pdf_page)).setText(page);
            tap(split.getButton(BUTTON_POSITIVE));
            if (page.equals("5")) assertEquals(activity.getString(R.string.invalid_data), ShadowToast.getTextOfLatestToast());
        }
        awaitDialog(BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(1, 2, 3, 4), pageNumbers(pdfs(saveFolder(), "five_part_1_").get(0)));
        assertEquals(Arrays.asList(5), pageNumbers(pdfs(saveFolder(), "five_part_2_").get(0)));
    }

    /**
     * A 3-page file merged into the open 2-page one through the system picker, then through the in-app picker:
     * each time one PDF, the added pages after the open ones. A file that is no PDF, or a save folder that
     * cannot be made, gives the merge error.
     */
    @Test
    public void mergeThroughEitherPickerAddsTheFileLast() throws Exception {
        File added = TestPdfs.write(new File(Environment.getExternalStorageDirectory(), "added.pdf"), A6, A6, A6);
        FileSelectActivity activity = open(TestPdfs.write(temp.newFile("open.pdf"), A6, A6), 2);
        systemPick(activity, R.id.merge_button, added, true);
        assertEquals(Arrays.asList(1, 2, 1, 2, 3), mergedPages(activity));

        activity.findViewById(R.id.merge_button).performClick();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.custom_file_picker));
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView files = picker.findViewById(R.id.fileList);
        assertTrue(Idle.until(() -> files.getChildCount() == 2, 5000));
        for (int i = 0; i < 2; i++) {
            TextView name = files.getChildAt(i).findViewById(R.id.fname);
            if ("added.pdf".contentEquals(name.getText())) tap(files.getChildAt(i));
        }
        tap(picker.findViewById(R.id.select));
        assertEquals(Arrays.asList(1, 2, 1, 2, 3), mergedPages(activity));

        File broken = temp.newFile("broken.pdf");
        Files.write(broken.toPath(), "no pdf".getBytes());
        systemPick(activity, R.id.merge_button, broken, true);
        AlertDialog error = awaitDialog(BUTTON_POSITIVE);
        TextView message = error.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.cannot_merge_files), message.getText().toString());
        assertEquals(0, pdfs(saveFolder(), "pdf_merge").size());

        tap(error.getButton(BUTTON_POSITIVE));
        prefs().setSavePdfFilePath(new File(temp.getRoot(), "missing/merged").getPath());
        systemPick(activity, R.id.merge_button, added, true);
        message = awaitDialog(BUTTON_POSITIVE).findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.cannot_merge_files), message.getText().toString());
    }

    /** The pages of the one merged PDF in the save folder, after the success dialog; the file is then deleted. */
    private List<Integer> mergedPages(FileSelectActivity activity) throws Exception {
        AlertDialog done = awaitDialog(BUTTON_POSITIVE);
        List<File> merged = pdfs(saveFolder(), "pdf_merge");
        assertEquals(1, merged.size());
        assertEquals(activity.getString(R.string.files_were_merged), ShadowToast.getTextOfLatestToast());
        tap(done.getButton(BUTTON_NEUTRAL));
        List<Integer> pages = pageNumbers(merged.get(0));
        merged.get(0).delete();
        return pages;
    }
}
