/*
 * Long presses rows of FileExplorerActivity to select files, then runs rename, delete, move, info
 * and share from the selection bar and its overflow entries. Each test checks the folder on disk,
 * the listed names, dialogs, toasts or started intents. Files are made in root() with byte sizes
 * that later tell which file ended up where.
 */
package velvovan.filemanagment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import velvovan.Idle;
import velvovan.filemanagment.preferences.FileExplorerPreferences;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvovan.filemanagment.ExplorerScreen.*;

/** Job 17: select files (long press, select all) and act on them from the selection bar. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerFilesTest {

    /** Rename one file, then two with numbered names and the name-exists warning; a name without extension keeps the old one. */
    @Test
    public void selectAndRename() throws Exception {
        File root = root();
        file(root, "a.pdf", 1);
        file(root, "b.pdf", 2);
        file(root, "c.pdf", 3);
        // x_2.pdf already exists with 4 bytes, so renaming two files to x collides on the second
        // numbered name.
        file(root, "x_2.pdf", 4);
        FileExplorerActivity activity = start();
        // The selection bar stays hidden until the first long press.
        assertEquals(View.GONE, activity.findViewById(R.id.file_edit_menu).getVisibility());
        row(activity, "a.pdf").performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.file_edit_menu).getVisibility());
        assertTrue(checked(activity, "a.pdf"));
        assertFalse(checked(activity, "b.pdf"));
        more(activity, R.string.rename_file_action);
        EditText name = in(ShadowDialog.getLatestDialog(), R.id.file_name);
        // The rename dialog starts with the full name, extension included.
        assertEquals("a.pdf", name.getText().toString());
        // No extension is given, so a.pdf becomes first.pdf.
        name.setText("first");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("b.pdf", "c.pdf", "first.pdf", "x_2.pdf"), names(activity));

        // x_2.pdf is taken: keeping it renames nothing, replacing it renames both.
        for (int choice : new int[]{R.id.radio_keep_file, R.id.radio_rename_file}) {
            row(activity, "b.pdf").performLongClick();
            row(activity, "c.pdf").performLongClick();
            more(activity, R.string.rename_file_action);
            ((EditText) in(ShadowDialog.getLatestDialog(), R.id.file_name)).setText("x");
            press(DialogInterface.BUTTON_POSITIVE);
            Dialog warning = ShadowDialog.getLatestDialog();
            // Two files renamed to x are numbered x_1 and x_2, and only the second of those names
            // is taken.
            assertEquals("The name x_2.pdf already exists.",
                    ((TextView) in(warning, R.id.file_rename_label)).getText().toString());
            in(warning, choice).performClick();
            press(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(asList("first.pdf", "x_1.pdf", "x_2.pdf"), names(activity));
        // 3 bytes is the size of c.pdf, not the old x_2.pdf's 4, which proves the old file was
        // replaced.
        assertEquals(3, new File(root, "x_2.pdf").length());
    }

    @Test
    public void deleteFilesAndFolders() throws Exception {
        File old = new File(root(), "Old");
        file(old, "inner.pdf", 5);
        file(root(), "a.pdf", 1);
        file(root(), "keep.pdf", 1);
        FileExplorerActivity activity = start();
        // A folder and a file are selected together.
        row(activity, "Old").performLongClick();
        row(activity, "a.pdf").performLongClick();
        more(activity, R.string.menu_title_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("keep.pdf"), names(activity));
        // The folder goes together with its contents, inner.pdf included.
        assertFalse(old.exists());
        assertEquals(activity.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moveToFolderChosenInPicker() throws Exception {
        File target = new File(root(), "Target");
        assertTrue(target.mkdirs());
        file(root(), "a.pdf", 1);
        file(root(), "b.pdf", 1);
        file(root(), "c.pdf", 1);
        FileExplorerActivity activity = start();
        row(activity, "a.pdf").performLongClick();
        row(activity, "b.pdf").performLongClick();
        more(activity, R.string.menu_title_move);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker's own list is used to enter Target. Once it settles, the picker's path label
        // shows that folder.
        row((RecyclerView) in(picker, R.id.fileList), "Target").performClick();
        Idle.untilQuiet(SETTLE);
        assertEquals(target.getAbsolutePath(), ((TextView) in(picker, R.id.dir_path)).getText().toString());
        in(picker, R.id.select).performClick();
        // The explorer reloads after the move, leaving only the unselected file next to Target.
        assertEquals(asList("Target", "c.pdf"), names(activity));
        String[] moved = target.list();
        // File.list returns names in no fixed order, so they are sorted before comparing.
        Arrays.sort(moved);
        assertEquals(asList("a.pdf", "b.pdf"), asList(moved));
        assertEquals(activity.getString(R.string.file_were_moved_label), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectAllMoreInfoAndShare() throws Exception {
        // Set on the application's preferences before start, so b.txt is listed and select_all
        // includes it.
        FileExplorerPreferences.newInstance(RuntimeEnvironment.getApplication()).setShowAllFilesValue(true);
        File pdf = file(root(), "a.pdf", 1024);
        File text = file(root(), "b.txt", 2048);
        FileExplorerActivity activity = start();
        menu(activity, R.id.select_all);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.file_edit_menu).getVisibility());
        assertTrue(checked(activity, "a.pdf") && checked(activity, "b.txt"));

        more(activity, R.string.more_info_label);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Files: 2", ((TextView) in(info, R.id.number_of_files)).getText().toString());
        // 1024 + 2048 = 3072 bytes, shown as 3 KB.
        assertEquals("Total size: 3 KB", ((TextView) in(info, R.id.file_sizes)).getText().toString());
        assertEquals("Types: pdf, txt", ((TextView) in(info, R.id.file_type)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);

        // Share wraps an ACTION_SEND_MULTIPLE intent in a chooser, carrying the file URIs in list
        // order.
        more(activity, R.string.menu_title_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(asList(Uri.fromFile(pdf), Uri.fromFile(text)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }
}
