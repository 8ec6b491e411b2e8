/*
 * Drives FileExplorerActivity under Robolectric against files made in root(). It checks the listed
 * names, the path label and which views are showing. Each test starts the activity with start(),
 * then acts through menu items, rows and dialog buttons, asserting on the result right away. After
 * opening a folder, Idle.untilQuiet runs before the next step.
 */
package velvovan.filemanagment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import velvovan.Idle;
import velvovan.filemanagment.preferences.FileExplorerPreferences;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvovan.filemanagment.ExplorerScreen.*;

@RunWith(RobolectricTestRunner.class)
public class ExplorerBrowseTest {

    /** Job 13: folders and PDFs, grid or list, open a folder, up, back, refresh, choose a storage. */
    @Test
    public void browse() throws Exception {
        File root = root();
        File docs = new File(root, "Docs");
        assertTrue(docs.mkdirs());
        // b.pdf is made before a.PDF, and notes.txt is not a PDF, so the expected list proves
        // sorting and filtering rather than creation order.
        file(root, "b.pdf", 10);
        file(root, "a.PDF", 10);
        file(root, "notes.txt", 10);
        FileExplorerActivity activity = start();
        assertEquals(root.getAbsolutePath(), pathLabel(activity));
        // Folders come before files, the upper-case extension still counts as a PDF, and notes.txt
        // stays hidden while the show-all setting is off.
        assertEquals(asList("Docs", "a.PDF", "b.pdf"), names(activity));
        // The explorer opens in grid mode.
        assertTrue(list(activity).getLayoutManager() instanceof GridLayoutManager);

        // Here the set_grid_layout item switches the grid off, and the file type view is then
        // checked in the list layout.
        menu(activity, R.id.set_grid_layout);
        assertFalse(list(activity).getLayoutManager() instanceof GridLayoutManager);
        assertEquals(View.VISIBLE, row(activity, "b.pdf").findViewById(R.id.ftype).getVisibility());

        row(activity, "Docs").performClick();
        // Opening a folder with no children shows the empty-list view instead of rows.
        assertEquals(Collections.emptyList(), names(activity));
        assertEquals(docs.getAbsolutePath(), pathLabel(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_file_list).getVisibility());

        // Up returns to the parent and hides the empty view again.
        activity.findViewById(R.id.up_action).performClick();
        assertEquals(asList("Docs", "a.PDF", "b.pdf"), names(activity));
        assertEquals(root.getAbsolutePath(), pathLabel(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_file_list).getVisibility());

        row(activity, "Docs").performClick();
        // Lets the opening of Docs settle, so Back acts on the loaded folder.
        Idle.untilQuiet(SETTLE);
        // Back inside a subfolder goes to the parent rather than closing the screen.
        activity.onBackPressed();
        assertEquals(asList("Docs", "a.PDF", "b.pdf"), names(activity));
        assertEquals(root.getAbsolutePath(), pathLabel(activity));

        // Pull to refresh picks up new files and the "show all files" setting.
        FileExplorerPreferences.newInstance(activity).setShowAllFilesValue(true);
        // Neither c.pdf nor the changed setting shows until onRefresh reloads the folder.
        // Afterwards notes.txt sorts after the PDFs by name.
        file(root, "c.pdf", 10);
        activity.onRefresh();
        assertEquals(asList("Docs", "a.PDF", "b.pdf", "c.pdf", "notes.txt"), names(activity));

        // Choose a storage from inside Docs: the storage root opens, and the label follows.
        row(activity, "Docs").performClick();
        Idle.untilQuiet(SETTLE);
        // Confirming the storage dialog from inside Docs lands on root() again, as the path label
        // shows.
        menu(activity, R.id.select_memory_card);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("Docs", "a.PDF", "b.pdf", "c.pdf", "notes.txt"), names(activity));
        assertEquals(root.getAbsolutePath(), pathLabel(activity));
    }

    /** Job 14: a new folder is made in the open folder; an empty name is refused. */
    @Test
    public void createFolder() throws Exception {
        FileExplorerActivity activity = start();
        menu(activity, R.id.create_file);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = in(dialog, R.id.file_add);
        // The name field starts as "New folder". After OK, the new folder is the only row and
        // exists on disk.
        assertEquals("New folder", name.getText().toString());
        name.setText("Reports");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("Reports"), names(activity));
        assertTrue(new File(root(), "Reports").isDirectory());
        assertEquals(activity.getString(R.string.file_created), ShadowToast.getTextOfLatestToast());

        menu(activity, R.id.create_file);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) in(dialog, R.id.file_add)).setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.file_title_error), ShadowToast.getTextOfLatestToast());
        // Listing the folder on disk proves the empty name created nothing.
        assertEquals(asList("Reports"), asList(root().list()));
    }

    /** Job 15: each order of the sort dialog, then the default order (folders first, by name). */
    @Test
    public void sort() throws Exception {
        File root = root();
        // Base time in milliseconds. The offsets give c +3.0M, a +2.0M, zdir +1.5M and b +1.0M;
        // the sizes are b 10000, c 20000 and a 30000 bytes.
        long t = 1_600_000_000_000L;
        assertTrue(file(root, "a.pdf", 30000).setLastModified(t + 2_000_000));
        assertTrue(file(root, "b.pdf", 10000).setLastModified(t + 1_000_000));
        assertTrue(file(root, "c.pdf", 20000).setLastModified(t + 3_000_000));
        File dir = new File(root, "zdir");
        assertTrue(dir.mkdir() && dir.setLastModified(t + 1_500_000));
        FileExplorerActivity activity = start();
        // choices and orders are parallel: orders[i] is the list expected after choices[i].
        int[] choices = {R.id.by_date_asc, R.id.by_date_desc, R.id.by_name_asc, R.id.by_name_desc,
                R.id.by_size_asc, R.id.by_size_desc, R.id.default_value};
        // by_date_asc lists the newest first (c a zdir b) and by_date_desc the oldest first. Both
        // size orders keep zdir at the small end, and the default puts the folder first, then
        // names.
        String[] orders = {"c a zdir b", "b zdir a c", "a b c zdir", "zdir c b a", "zdir b c a", "a c b zdir",
                "zdir a b c"};
        for (int i = 0; i < choices.length; i++) {
            // Each round reopens the sort dialog from the menu.
            menu(activity, R.id.order_by);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            in(dialog, choices[i]).performClick();
            press(DialogInterface.BUTTON_POSITIVE);
            // Names are joined and ".pdf" is stripped, so ["zdir", "a.pdf"] becomes "zdir a" and
            // compares with the short form in orders.
            assertEquals(asList(orders[i].replace(".", "").split(" ")),
                    asList(String.join(" ", names(activity)).replace(".pdf", "").split(" ")));
        }
    }

    /** Job 16: the open folder becomes the save folder the explorer's settings show. */
    @Test
    public void useFolderToSave() throws Exception {
        File docs = new File(root(), "Docs");
        assertTrue(docs.mkdirs());
        FileExplorerActivity activity = start();
        row(activity, "Docs").performClick();
        Idle.untilQuiet(SETTLE);
        // Stores the open folder, Docs, as the save folder and confirms with the done toast.
        menu(activity, R.id.use_folder_to_save);
        assertEquals(activity.getString(R.string.done), ShadowToast.getTextOfLatestToast());

        menu(activity, R.id.settings_action);
        // The settings screen is not started by Robolectric, so it is built from the recorded
        // intent to read its path label.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(FileExplorerSettingsActivity.class, settings).setup().get();
        assertEquals(docs.getAbsolutePath(), ((TextView) screen.findViewById(R.id.path_info)).getText().toString());
    }
}
