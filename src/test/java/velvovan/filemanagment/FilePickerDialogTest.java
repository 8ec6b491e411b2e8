/*
 * Exercises the file picker dialog from two callers: the explorer's settings screen choosing a
 * folder, and the PDF editor choosing one file. Each test starts with a docs folder of two PDFs
 * and an empty sibling folder under external storage, with read permission granted. The settings
 * test navigates down, switches layout, goes up, cancels, uses the storage chooser and selects,
 * then checks the chosen path and that it survives recreation. A second test checks the picker
 * opens at the stored default path and lists it again when reshown. The third checks that the
 * editor's picker keeps only the last tapped file marked and hands that file to the editor. click
 * runs the main looper after each tap, and row scrolls and waits until the row at a position is
 * bound.
 */
package velvovan.filemanagment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import velvovan.Idle;
import velvovan.TestPdfs;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.view.FilePickerDialog;
import velvovan.pdfpageeditor.OpenActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: the file picker dialog, as the explorer's settings and the editor use it. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerDialogTest {

    /**
     * External storage is the root of both test folders. The picker is expected to open there
     * unless a default path is set.
     */
    private final File root = Environment.getExternalStorageDirectory();
    private final File docs = new File(root, "docs");

    @Before
    public void files() throws Exception {
        TestPdfs.write(new File(docs, "a.pdf"), PDRectangle.A4);
        TestPdfs.write(new File(docs, "b.pdf"), PDRectangle.A5);
        // mkdirs returns false if the folder already exists, so this assertion needs the storage
        // to start without it.
        assertTrue(new File(root, "other").mkdirs());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void settingsPickerNavigatesAndTakesTheOpenFolder() throws Exception {
        ActivityController<FileExplorerSettingsActivity> screen = Robolectric.buildActivity(FileExplorerSettingsActivity.class).setup();
        FileExplorerSettingsActivity settings = screen.get();
        TextView pathInfo = settings.findViewById(R.id.path_info);
        // Kept so the test can show that cancelling leaves the shown path unchanged.
        String storePath = pathInfo.getText().toString();
        Dialog picker = openPicker(settings.findViewById(R.id.path_chooser));
        assertEquals(root.getAbsolutePath(), label(picker));
        RecyclerView list = picker.findViewById(R.id.fileList);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        // Folders are listed by name, so docs is row 0 and other is row 1.
        click(row(picker, 0)); // docs
        assertEquals(docs.getAbsolutePath(), label(picker));
        // docs holds exactly the two PDFs written in files().
        assertEquals(2, list.getAdapter().getItemCount());

        // The list_view button swaps the grid for a linear list. In list rows the type field is
        // visible.
        click(picker.findViewById(R.id.list_view));
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(row(picker, 0).findViewById(R.id.ftype).isShown());
        click(picker.findViewById(R.id.up_action));
        assertEquals(root.getAbsolutePath(), label(picker));

        // Entering other and then cancelling must not change the path on the settings screen.
        click(row(picker, 1)); // other
        click(picker.findViewById(R.id.cancel));
        assertFalse(picker.isShowing());
        assertEquals(storePath, pathInfo.getText().toString());

        picker = openPicker(settings.findViewById(R.id.path_chooser));
        // Reopening the picker keeps the list layout chosen earlier, not the grid it first opened
        // with.
        assertTrue(((RecyclerView) picker.findViewById(R.id.fileList)).getLayoutManager() instanceof LinearLayoutManager);
        click(row(picker, 1)); // other
        // The memory card button opens an alert. Its positive button takes the picker back to the
        // storage root.
        click(picker.findViewById(R.id.memory_card_select));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(root.getAbsolutePath(), label(picker));
        click(row(picker, 0)); // docs
        // Select takes the folder that is open, docs, even though no row is marked.
        click(picker.findViewById(R.id.select));
        assertFalse(picker.isShowing());
        assertEquals(docs.getAbsolutePath(), pathInfo.getText().toString());
        // The picked folder stays through a rotation before saving.
        settings = screen.recreate().get();
        // The recreated activity still shows the picked path, so the choice outlives the activity
        // instance before it is saved.
        assertEquals(docs.getAbsolutePath(), ((TextView) settings.findViewById(R.id.path_info)).getText().toString());
    }

    /** The storage set to open by default opens first; a picker shown again lists its folder again. */
    @Test
    public void pickerOpensTheDefaultStorageAndListsItAgainWhenShownAgain() throws Exception {
        // Written before the settings activity is built, so the picker it opens reads this
        // default.
        FileExplorerPreferences preferences = FileExplorerPreferences.newInstance(RuntimeEnvironment.getApplication());
        preferences.setDefaultFilePath(true);
        preferences.setPreselectedFilePath(docs.getAbsolutePath());
        FileExplorerSettingsActivity settings = Robolectric.buildActivity(FileExplorerSettingsActivity.class).setup().get();
        Dialog picker = openPicker(settings.findViewById(R.id.path_chooser));
        assertEquals(docs.getAbsolutePath(), label(picker));
        // After cancel and show, the count of two shows that docs was listed again, not left
        // empty.
        click(picker.findViewById(R.id.cancel));
        picker.show();
        assertEquals(2, ((RecyclerView) picker.findViewById(R.id.fileList)).getAdapter().getItemCount());
    }

    @Test
    public void editorPickerMarksOneFileAndHandsItOver() throws Exception {
        // Storage is reported as mounted before the editor's entry activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // OpenActivity starts FileSelectActivity. Robolectric only records that intent, so the
        // next activity is built from it by hand.
        Activity open = Robolectric.buildActivity(OpenActivity.class).setup().get();
        Intent next = shadowOf(open).getNextStartedActivity();
        Activity editor = Robolectric.buildActivity(velvovan.pdfpageeditor.FileSelectActivity.class, next).setup().get();
        editor.findViewById(R.id.add_file).performClick();
        // add_file shows a dialog, and that dialog's custom_file_picker button opens the picker.
        Dialog picker = openPicker(ShadowDialog.getLatestDialog().findViewById(R.id.custom_file_picker));
        click(row(picker, 0)); // docs
        // a.pdf and then b.pdf are tapped. In this mode only the last one stays marked, which the
        // next two checks assert.
        click(row(picker, 0)); // a.pdf
        click(row(picker, 1)); // b.pdf
        assertFalse(((CheckBox) row(picker, 0).findViewById(R.id.file_mark)).isChecked());
        assertTrue(((CheckBox) row(picker, 1).findViewById(R.id.file_mark)).isChecked());
        TextView select = picker.findViewById(R.id.select);
        // The select label carries the marked count, here "(1) " with a trailing space.
        assertEquals(editor.getString(R.string.choose_button_label) + " (1) ", select.getText().toString());

        click(select);
        Toolbar toolbar = editor.findViewById(R.id.toolbar);
        // Polls for up to 20 seconds until the editor's toolbar names the handed-over file.
        assertTrue(Idle.until(() -> "b.pdf".contentEquals(String.valueOf(toolbar.getSubtitle())), 20000));
    }

    private static Dialog openPicker(View button) {
        click(button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The newest dialog must be a FilePickerDialog and already showing. Otherwise the test
        // fails here.
        assertTrue(dialog instanceof FilePickerDialog && dialog.isShowing());
        return dialog;
    }

    private static String label(Dialog picker) {
        return ((TextView) picker.findViewById(R.id.dir_path)).getText().toString();
    }

    /**
     * The row at an adapter position, not the child index. This works even when the row starts off
     * screen.
     */
    private static View row(Dialog picker, int position) throws InterruptedException {
        RecyclerView list = picker.findViewById(R.id.fileList);
        list.scrollToPosition(position);
        // The view holder exists only after layout runs, so this waits for it. If the wait runs
        // out, the next line dereferences null and the test fails.
        Idle.until(() -> list.findViewHolderForAdapterPosition(position) != null, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks, then runs what the click posted (a dialog button's listener). */
    private static void click(View view) {
        view.performClick();
        // Runs whatever the click posted to the main looper before the test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
