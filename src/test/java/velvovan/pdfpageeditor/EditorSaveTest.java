package velvovan.pdfpageeditor;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import velvovan.TestPdfs;
import velvovan.filemanagment.FileExplorerActivity;
import velvovan.filemanagment.OpenPdf;

import static android.content.DialogInterface.*;
import static org.apache.pdfbox.pdmodel.common.PDRectangle.A6;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static velvovan.pdfpageeditor.EditorJobsDriver.*;

/** Job 4 (save) and the save rules of issue 4: the kept pages in the grid's order after moves. */
@RunWith(RobolectricTestRunner.class)
public class EditorSaveTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private AlertDialog done;

    /** Save after removing page 2: the new PDF holds pages 1 and 3; "view file" opens it in OpenPdf. */
    @Test
    public void saveWritesKeptPagesAndOpensTheFile() throws Exception {
        FileSelectActivity activity = open(TestPdfs.write(temp.newFile("moved.pdf"), A6, A6, A6), 3);
        pageMenu(activity, 1, R.id.action_remove_page);
        assertEquals(Arrays.asList(1, 3), saveAndRead(activity));

        tap(done.getButton(BUTTON_POSITIVE));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenPdf.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.fromFile(pdfs(saveFolder(), "moved_").get(0)), started.getParcelableExtra("document_url"));
    }

    /**
     * Gold moves: page 4 to the front, then page 1 to the end: the file reads 4 2 3 1. Three more moves leave
     * each moved page's last target equal to its own index while the grid reads 1 3 2 4 (pagesWereMoved must
     * compare grid positions); with page 4 removed the file reads 1 3 2. "View folder" opens the save folder.
     */
    @Test
    public void saveAfterMovesFollowsTheGrid() throws Exception {
        prefs().setGoldApp(true);
        FileSelectActivity activity = open(TestPdfs.write(temp.newFile("moved.pdf"), A6, A6, A6, A6), 4);
        move(activity, 3, 1);
        move(activity, 1, 4);
        assertEquals(Arrays.asList(4, 2, 3, 1), saveAndRead(activity));

        tap(done.getButton(BUTTON_NEUTRAL));
        move(activity, 0, 4);
        move(activity, 0, 2);
        move(activity, 2, 1);
        pageMenu(activity, 3, R.id.action_remove_page);
        assertEquals(Arrays.asList(1, 3, 2), saveAndRead(activity));

        tap(done.getButton(BUTTON_NEGATIVE));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileExplorerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.fromFile(saveFolder()), started.getData());
    }

    /** Taps save and reads back the one PDF it wrote into the save folder. */
    private List<Integer> saveAndRead(FileSelectActivity activity) throws Exception {
        for (File old : pdfs(saveFolder(), "moved_")) old.delete();
        activity.findViewById(R.id.save_action).performClick();
        done = awaitDialog(BUTTON_POSITIVE);
        List<File> saved = pdfs(saveFolder(), "moved_");
        assertEquals(1, saved.size());
        return pageNumbers(saved.get(0));
    }
}
