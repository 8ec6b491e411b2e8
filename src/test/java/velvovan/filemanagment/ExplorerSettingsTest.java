/*
 * Drives the explorer, opened on a folder, and then its settings screen, and checks that saved
 * settings come back to the explorer and change what it lists. With the starting settings the
 * folder shows only its visible PDF, with a size. Marking the folder as the save folder, flipping
 * seven switches and saving must finish the settings screen with FILE_SETTINGS_RESULT and store
 * the path and flags. Handing that result back to the explorer must reload it with every file and
 * no sizes. The local helpers call the menu and read the list directly, with no settle wait
 * between steps.
 */
package velvovan.filemanagment;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import velvovan.Idle;
import velvovan.TestPdfs;
import velvovan.filemanagment.preferences.FileExplorerPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: the explorer's settings screen; saving returns to the explorer, which reloads. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerSettingsTest {

    @Test
    public void savedSettingsReloadTheExplorerAndKeepTheSaveFolder() throws Exception {
        File docs = new File(Environment.getExternalStorageDirectory(), "docs");
        // Three files, one per filter: a plain PDF, a hidden PDF and a file that is not a PDF.
        TestPdfs.write(new File(docs, "a.pdf"), PDRectangle.A4);
        TestPdfs.write(new File(docs, ".hidden.pdf"), PDRectangle.A4);
        assertTrue(new File(docs, "note.txt").createNewFile());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The data Uri points the explorer at docs. The listing below expects docs' own files, not
        // the storage root.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FileExplorerActivity.class).setData(Uri.fromFile(docs));
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, start).setup().get();
        // Only a.pdf at first: the hidden file and the text file are both filtered out. Idle.until
        // polls because the listing fills in after setup.
        assertTrue(Idle.until(() -> names(explorer).equals(Arrays.asList("a.pdf")), 5000));
        assertTrue(row(explorer).findViewById(R.id.file_size).isShown());

        menu(explorer, R.id.use_folder_to_save);
        menu(explorer, R.id.settings_action);
        // Robolectric records the started intent but does not launch it, so the settings activity
        // is built from that intent by hand.
        Intent started = shadowOf(explorer).getNextStartedActivity();
        FileExplorerSettingsActivity settings = Robolectric.buildActivity(FileExplorerSettingsActivity.class, started).setup().get();
        assertEquals(docs.getAbsolutePath(), ((TextView) settings.findViewById(R.id.path_info)).getText().toString());
        // One click per switch turns each one over once. The checks below expect "all files" and
        // "hidden files" to end up on, and file size, photo size, default path, save status and
        // preview rendering to end up off.
        for (int id : new int[]{R.id.show_all_files, R.id.show_hidden_files, R.id.show_file_size, R.id.show_photo_size,
                R.id.use_default_path, R.id.show_file_save_status, R.id.render_preview_pages}) {
            settings.findViewById(id).performClick();
        }
        menu(settings, R.id.action_save_settings);
        assertTrue(settings.isFinishing());
        assertEquals(FileExplorerSettingsActivity.FILE_SETTINGS_RESULT, shadowOf(settings).getResultCode());

        // A fresh preferences instance reads back what the save stored, not state held by the
        // activity.
        FileExplorerPreferences preferences = FileExplorerPreferences.newInstance(settings);
        assertEquals(docs.getAbsolutePath(), preferences.getStorePath());
        assertFalse(preferences.useDefaultFilePath() || preferences.showStatusPopup() || preferences.renderPdfFile()
                || preferences.showPhotoDimensions());

        // Delivers the settings result to the explorer the way the system would on return. This is
        // what triggers the reload.
        shadowOf(explorer).receiveResult(started, FileExplorerSettingsActivity.FILE_SETTINGS_RESULT, shadowOf(settings).getResultIntent());
        // Now all three files show, in name order with the dot-prefixed name first.
        assertTrue(Idle.until(() -> names(explorer).equals(Arrays.asList(".hidden.pdf", "a.pdf", "note.txt")), 5000));
        assertFalse(row(explorer).findViewById(R.id.file_size).isShown());
    }

    /**
     * Unlike ExplorerScreen.menu, this calls onOptionsItemSelected directly and runs no looper
     * afterwards.
     */
    private static void menu(android.app.Activity activity, int id) {
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
    }

    /**
     * The first attached row. This is null if the list has no children yet.
     */
    private static View row(android.app.Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.folders_list)).getChildAt(0);
    }

    /**
     * Only attached children are counted, so rows scrolled out of view are not included.
     */
    private static List<String> names(android.app.Activity activity) {
        RecyclerView list = activity.findViewById(R.id.folders_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.fname)).getText().toString());
        }
        return names;
    }
}
