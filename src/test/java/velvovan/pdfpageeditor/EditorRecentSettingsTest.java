/*
 * PDFs are written into a TemporaryFolder, except the settings test's output folder, which lives
 * under external storage where the folder picker can list it. The activities the editor asks for,
 * RecentFilesActivity and SettingsActivity, are built by hand from the intents it recorded.
 * Results reach the editor through receiveResult, since Robolectric starts nothing itself. The
 * written PDFs are checked by the page numbers PDFBox reads from their text, so page order is
 * verified, not just page count.
 */
package velvovan.pdfpageeditor;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import velvovan.Idle;
import velvovan.TestPdfs;

import static android.content.DialogInterface.*;
import static org.apache.pdfbox.pdmodel.common.PDRectangle.A6;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvovan.pdfpageeditor.EditorJobsDriver.*;

/** Jobs 9 (recent files) and 10 (the editor's settings, which it then acts on). */
@RunWith(RobolectricTestRunner.class)
public class EditorRecentSettingsTest {

    /**
     * Gives each test a fresh folder that is deleted after it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Opening a, b, then a again lists a, b (each once, newest first); more removes a; choosing b reopens it. */
    @Test
    public void recentFilesListReopenAndRemove() throws Exception {
        // The two files differ in page count, so the grid's child count shows which one is open.
        File a = TestPdfs.write(temp.newFile("a.pdf"), A6);
        File b = TestPdfs.write(temp.newFile("b.pdf"), A6, A6);
        FileSelectActivity editor = open(a, 1);
        Idle.untilQuiet(10000);
        // Opens b, then a again, through the add-file dialog's system picker. a is then both the
        // oldest and the newest entry.
        systemPick(editor, R.id.add_file, b, true);
        Idle.untilQuiet(10000);
        systemPick(editor, R.id.add_file, a, true);
        Idle.untilQuiet(10000);

        // The recent list is started for a result, so its request is kept to route the answer
        // back.
        editor.onOptionsItemSelected(menuItem(editor, R.id.recent_files));
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        RecentFilesActivity recent = Robolectric.buildActivity(RecentFilesActivity.class, request.intent).setup().get();
        RecyclerView list = recent.findViewById(R.id.recent_files_list);
        // Two rows for three openings means a, opened twice, is listed once.
        assertTrue(Idle.until(() -> list.getChildCount() == 2, 10000));
        assertEquals(Arrays.asList("a.pdf", "b.pdf"), names(list));

        // Row 0 is a, the newest; its more button should drop it, leaving only b.
        tap(list.getChildAt(0).findViewById(R.id.moreButton));
        assertTrue(Idle.until(() -> list.getChildCount() == 1, 10000));
        assertEquals(Arrays.asList("b.pdf"), names(list));

        // Choosing b finishes the list with b's Uri as result. Passing it to the editor with the
        // same result code makes it load b's two pages and show b.pdf as subtitle.
        tap(list.getChildAt(0));
        assertTrue(recent.isFinishing());
        Intent result = shadowOf(recent).getResultIntent();
        assertEquals(Uri.fromFile(b), result.getData());
        shadowOf(editor).receiveResult(request.intent, shadowOf(recent).getResultCode(), result);
        RecyclerView grid = EditorApp.grid(editor);
        assertTrue(Idle.until(() -> grid.getChildCount() == 2, 20000));
        assertEquals("b.pdf", ((Toolbar) editor.findViewById(R.id.toolbar)).getSubtitle().toString());
    }

    /**
     * Settings from the editor's menu: a save folder picked in the folder picker, no page rendering, the merged
     * file first, no picker dialog but the system picker. The editor then opens a file straight with the system
     * picker and shows unrendered pages, and merges into that folder with the added file first.
     */
    @Test
    public void settingsChangeWhatTheEditorDoes() throws Exception {
        // Created so the folder picker has it to list; the test expects that picker to show
        // exactly one entry, which must be this folder.
        File folder = new File(Environment.getExternalStorageDirectory(), "out");
        folder.mkdirs();
        File first = TestPdfs.write(temp.newFile("first.pdf"), A6, A6);
        File second = TestPdfs.write(temp.newFile("second.pdf"), A6, A6, A6);
        FileSelectActivity editor = open(second, 3);
        // With rendering still on, the first thumbnail becomes a bitmap; this sets up the contrast
        // checked after the settings change.
        assertTrue(Idle.until(() -> thumbnail(editor) instanceof BitmapDrawable, 10000));

        editor.onOptionsItemSelected(menuItem(editor, R.id.action_settings));
        Intent intent = shadowOf(editor).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Each box is tapped once and so flips from its current state. The outcome therefore rests
        // on the defaults being the opposite of the settings the test's comment lists.
        for (int box : new int[]{R.id.render_pdf_pages, R.id.merge_file_last, R.id.show_file_picker_dialog,
                R.id.use_native_file_picker}) {
            tap(settings.findViewById(box));
        }
        tap(settings.findViewById(R.id.path_chooser));
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView files = picker.findViewById(R.id.fileList);
        assertTrue(Idle.until(() -> files.getChildCount() == 1, 5000));
        tap(files.getChildAt(0));
        tap(picker.findViewById(R.id.select));
        assertEquals(folder.getAbsolutePath(), ((TextView) settings.findViewById(R.id.path_info)).getText().toString());
        // Saving the settings finishes the screen with a toast.
        settings.onOptionsItemSelected(menuItem(settings, R.id.action_save_settings));
        assertTrue(settings.isFinishing());
        assertEquals(settings.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());

        // With the picker dialog now off, the add button must go straight to ACTION_OPEN_DOCUMENT,
        // which systemPick asserts.
        systemPick(editor, R.id.add_file, second, false);
        Idle.untilQuiet(10000);
        // Rendering is off, so the thumbnail is no bitmap.
        assertFalse(thumbnail(editor) instanceof BitmapDrawable);

        systemPick(editor, R.id.merge_button, first, false);
        awaitDialog(BUTTON_POSITIVE);
        List<File> merged = pdfs(folder, "pdf_merge");
        assertEquals(1, merged.size());
        // first's pages 1 and 2 come before second's 1, 2 and 3, so the added file was merged
        // first.
        assertEquals(Arrays.asList(1, 2, 1, 2, 3), pageNumbers(merged.get(0)));
    }

    /** With rendering off, the more menu's move, remove and extract act on the page whose menu was used. */
    @Test
    public void unrenderedPagesMoveRemoveAndExtract() throws Exception {
        // Gold is needed for moving; rendering is turned off before the editor starts.
        prefs().setGoldApp(true);
        prefs().setRenderPdfFile(false);
        FileSelectActivity editor = open(TestPdfs.write(temp.newFile("plain.pdf"), A6, A6, A6), 3);
        // Moving position 2 to page 1 gives the order 3, 1, 2. Position 1 is then page 1, which is
        // removed, and position 0, page 3, is extracted.
        move(editor, 2, 1);
        pageMenu(editor, 1, R.id.action_remove_page);
        pageMenu(editor, 0, R.id.action_extract_page);
        tap(awaitDialog(BUTTON_POSITIVE).getButton(BUTTON_NEUTRAL));
        // The extract is deleted after the check, so the later lookup with the wider "plain_"
        // prefix finds only the saved file.
        List<File> extracted = pdfs(saveFolder(), "plain_page_");
        assertEquals(Arrays.asList(3), pageNumbers(extracted.get(0)));
        extracted.get(0).delete();

        editor.findViewById(R.id.save_action).performClick();
        awaitDialog(BUTTON_POSITIVE);
        // Saving keeps the pages not removed in grid order: 3, then 2.
        assertEquals(Arrays.asList(3, 2), pageNumbers(pdfs(saveFolder(), "plain_").get(0)));
    }

    /**
     * Drawable of the first attached grid child's image, which stays a non-bitmap until a page is
     * rendered.
     */
    private static Object thumbnail(FileSelectActivity editor) {
        RecyclerView grid = EditorApp.grid(editor);
        return ((ImageView) grid.getChildAt(0).findViewById(R.id.pdf_selected)).getDrawable();
    }

    /**
     * Names of the attached rows in layout order, which the list shows newest first.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.pdf_name_label)).getText().toString());
        }
        return names;
    }
}
