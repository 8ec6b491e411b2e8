/*
 * Checks what the editor offers without the gold version and what it allows with it, on a
 * three-page A6 PDF opened through EditorApp. The first test takes both routes to buying: the move
 * prompt, and the locked controls of the page screen's PNG dialog. It expects each to end in the
 * app's billing failure message, with the gold preference still false. The second test sets gold
 * before starting, so the move dialog appears. It then checks that a page number past the end is
 * refused, that moving to the last page reorders the grid, and that taps on shifted items still
 * open the page they show.
 */
package velvovan.pdfpageeditor;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import velvovan.Idle;
import velvovan.TestPdfs;
import velvovan.filemanagment.preferences.PdfPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorPurchaseTest {

    /**
     * Writes docs/three.pdf with three A6 pages on external storage and launches the editor on it
     * as another app would.
     */
    private FileSelectActivity start() throws InterruptedException, java.io.IOException {
        File docs = new File(Environment.getExternalStorageDirectory(), "docs");
        return EditorApp.start(TestPdfs.write(new File(docs, "three.pdf"), PDRectangle.A6, PDRectangle.A6, PDRectangle.A6));
    }

    /**
     * ShadowPopupMenu keeps the latest popup, so its listener is called directly with the move
     * item. Without gold this leads to a purchase prompt; with gold, to the SetPDFPageDialog
     * fragment.
     */
    private static void moveMenu(FileSelectActivity activity, int position) throws InterruptedException {
        EditorApp.item(activity, position).findViewById(R.id.moreButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_move_to_page));
        Idle.untilQuiet(2000);
    }

    /**
     * Asserts the newest dialog is showing and returns its message text. The cast fails if that
     * dialog is not a support AlertDialog.
     */
    private static String latestMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void buyingGoldFromThePurchaseAndPngDialogsEndsInTheAppsError() throws Exception {
        FileSelectActivity activity = start();
        String failed = activity.getString(R.string.billing_purchase_failed);

        moveMenu(activity, 0);
        // Without gold the move item opens a purchase prompt instead of the page-number dialog.
        // Its positive button starts the purchase, which the test expects to fail.
        assertEquals("Moving pages needs the gold version. Price: -", latestMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle.untilQuiet(2000);
        assertEquals(failed, latestMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The failed purchase leaves the page order untouched.
        assertEquals(Arrays.asList("page 1", "page 2", "page 3"), EditorApp.labels(activity));

        // Robolectric only records the started intent, so the page screen is built by hand from
        // it.
        EditorApp.item(activity, 1).performClick();
        Intent pageIntent = shadowOf(activity).getNextStartedActivity();
        OpenPageActivity page = Robolectric.buildActivity(OpenPageActivity.class, pageIntent).setup().get();
        Idle.untilQuiet(10000);
        page.findViewById(R.id.save_action).performClick();
        Idle.untilQuiet(3000);
        // The PNG scale dialog is found by its fragment tag.
        DialogFragment png = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("SetSplitMultiplePdfDocuments");
        View pngView = png.getDialog().getWindow().getDecorView();
        // Without gold, the 2x preset and the quality field are disabled, and the scale stays at
        // "1".
        assertFalse(pngView.findViewById(R.id.preselected_2x).isEnabled());
        assertFalse(pngView.findViewById(R.id.render_quality).isEnabled());
        assertEquals("1", ((TextView) pngView.findViewById(R.id.render_quality)).getText().toString());
        pngView.findViewById(R.id.buy_golden_app).performClick();
        Idle.untilQuiet(2000);
        // The dismissed fragment may no longer hold a dialog, so a null dialog also counts as
        // closed.
        assertFalse(png.getDialog() != null && png.getDialog().isShowing());
        assertEquals(failed, latestMessage());
        assertFalse(PdfPreferences.newInstance(page).getGoldApp());
    }

    @Test
    public void goldMovesAPageAndTappingShiftedPagesOpensThem() throws Exception {
        // Gold is set in preferences before the activity is built.
        PdfPreferences.newInstance(RuntimeEnvironment.getApplication()).setGoldApp(true);
        FileSelectActivity activity = start();

        // A number past the last page is refused: the dialog closes with a toast, nothing moves.
        moveMenu(activity, 0);
        // The page-number dialog is reached through the fragment manager by its tag rather than as
        // the latest dialog.
        AlertDialog refused = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SetPDFPageDialog")).getDialog();
        ((TextView) refused.findViewById(R.id.pdf_page)).setText("4");
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle.untilQuiet(2000);
        assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("page 1", "page 2", "page 3"), EditorApp.labels(activity));

        moveMenu(activity, 0);
        DialogFragment move = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SetPDFPageDialog");
        AlertDialog dialog = (AlertDialog) move.getDialog();
        // last_page fills in the page count, "3". Moving page 1 there gives the order page 2, page
        // 3, page 1.
        dialog.findViewById(R.id.last_page).performClick();
        assertEquals("3", ((TextView) dialog.findViewById(R.id.pdf_page)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle.untilQuiet(3000);

        assertEquals(Arrays.asList("page 2", "page 3", "page 1"), EditorApp.labels(activity));
        // The moved page carries the image_moved marker.
        assertTrue(EditorApp.item(activity, 2).findViewById(R.id.image_moved).isShown());
        // The pages that shifted were not bound again: a tap still opens the page shown.
        for (int position = 0; position < 3; position++) {
            EditorApp.item(activity, position).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Each position should open the page it shows, as a zero-based index. Position 0 shows
            // page 2, so index 1 = (0+1)%3; position 2 shows page 1, so index 0 = 3%3.
            assertEquals((position + 1) % 3, started.getIntExtra(OpenPageActivity.PAGE_POSITION_SINGLE_FILE, -1));
        }
    }
}
