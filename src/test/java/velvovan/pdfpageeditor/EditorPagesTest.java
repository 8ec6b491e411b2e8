/*
 * Drives the editor's page grid through Robolectric the way a user does, on PDFs generated under a
 * docs folder in external storage. One test works the per-page more menu and the long-click
 * selection mode, reading each item's selection label after every step. The other works the
 * toolbar items in turn: scroll to last and first page, show download folder, clear.
 * EditorApp.start mounts storage and grants permissions before the activity is built.
 * Idle.untilQuiet follows each action so the grid has rebound before it is read.
 */
package velvovan.pdfpageeditor;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import velvovan.Idle;
import velvovan.TestPdfs;
import velvovan.filemanagment.FileExplorerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorPagesTest {

    /**
     * Both tests write their PDFs under this folder; it is resolved when the test instance is
     * built.
     */
    private final File docs = new File(Environment.getExternalStorageDirectory(), "docs");

    /**
     * Reads the file_selected label of every adapter position in order. item() goes through
     * findViewHolderForAdapterPosition, so every position must have a laid-out holder, or this
     * fails with a NullPointerException.
     */
    private static List<String> states(FileSelectActivity activity) {
        List<String> states = new ArrayList<>();
        for (int i = 0; i < EditorApp.grid(activity).getAdapter().getItemCount(); i++) {
            states.add(((TextView) EditorApp.item(activity, i).findViewById(R.id.file_selected)).getText().toString());
        }
        return states;
    }

    @Test
    public void moreMenuAndSelectionModeRemoveAndRestorePages() throws Exception {
        FileSelectActivity activity = EditorApp.start(
                TestPdfs.write(new File(docs, "three.pdf"), PDRectangle.A6, PDRectangle.A6, PDRectangle.A6));

        // Choosing remove twice on the same page shows the item toggles: the first pass marks page
        // 2 Removed, the second brings it back to Selected.
        for (String expected : new String[]{"Removed", "Selected"}) {
            EditorApp.item(activity, 1).findViewById(R.id.moreButton).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_remove_page));
            Idle.untilQuiet(2000);
            assertEquals(Arrays.asList("Selected", expected, "Selected"), states(activity));
        }

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // A long click enters selection mode with item 0, and the plain click then adds item 2.
        // The toolbar subtitle is cleared while the mode lasts.
        EditorApp.item(activity, 0).performLongClick();
        EditorApp.item(activity, 2).performClick();
        Idle.untilQuiet(2000);
        assertNull(toolbar.getSubtitle());
        assertTrue(EditorApp.item(activity, 2).findViewById(R.id.selected_overlay).isShown());
        // Clicks whatever shown view reads "Remove" anywhere in the window, climbing to its
        // nearest clickable ancestor.
        EditorApp.tap(activity.getWindow().getDecorView(), "Remove");
        Idle.untilQuiet(2000);
        assertEquals(Arrays.asList("Removed", "Selected", "Removed"), states(activity));
        // Leaving selection mode brings back the file name as subtitle and clears the overlay of
        // the selected items.
        assertEquals("three.pdf", toolbar.getSubtitle());
        assertFalse(EditorApp.item(activity, 2).findViewById(R.id.selected_overlay).isShown());

        // Only the removed item 2 is selected this time, so Restore brings back just that page
        // while page 1 stays removed.
        EditorApp.item(activity, 2).performLongClick();
        Idle.untilQuiet(2000);
        EditorApp.tap(activity.getWindow().getDecorView(), "Restore");
        Idle.untilQuiet(2000);
        assertEquals(Arrays.asList("Removed", "Selected", "Selected"), states(activity));
    }

    @Test
    public void scrollToFirstAndLastPageOpenDownloadFolderAndClearGrid() throws Exception {
        // Fifteen pages are more than the grid shows at once, so scrolling has a visible effect.
        PDRectangle[] pages = new PDRectangle[15];
        Arrays.fill(pages, new PDRectangle(100, 140));
        FileSelectActivity activity = EditorApp.start(TestPdfs.write(new File(docs, "fifteen.pdf"), pages));
        LinearLayoutManager layout = (LinearLayoutManager) EditorApp.grid(activity).getLayoutManager();
        Menu menu = activity.<Toolbar>findViewById(R.id.toolbar).getMenu();

        menu.performIdentifierAction(R.id.scroll_to_page, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The last_page button fills the page field with the page count, "15". The grid should
        // then end on position 14, the zero-based index of page 15, with the first visible
        // position past 0 to prove it moved.
        dialog.findViewById(R.id.last_page).performClick();
        assertEquals("15", ((TextView) dialog.findViewById(R.id.scroll_to_page)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle.untilQuiet(3000);
        assertEquals(14, layout.findLastVisibleItemPosition());
        assertTrue(layout.findFirstVisibleItemPosition() > 0);

        menu.performIdentifierAction(R.id.scroll_to_page, 0);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.first_page).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle.untilQuiet(3000);
        assertEquals(0, layout.findFirstVisibleItemPosition());

        // performIdentifierAction runs the item as if chosen from the menu; the explorer is
        // expected to open on the preferences' save folder.
        menu.performIdentifierAction(R.id.show_download_folder, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileExplorerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(EditorJobsDriver.saveFolder().getPath(), started.getData().getPath());

        // After clearing, the grid is empty, saving is disabled, the add hint shows and the clear
        // item is gone from the menu.
        menu.performIdentifierAction(R.id.clear_cache, 0);
        Idle.untilQuiet(2000);
        assertEquals(0, EditorApp.grid(activity).getChildCount());
        assertFalse(activity.findViewById(R.id.save_action).isEnabled());
        assertTrue(activity.findViewById(R.id.add_photo_label).isShown());
        assertNull(menu.findItem(R.id.clear_cache));
    }
}
