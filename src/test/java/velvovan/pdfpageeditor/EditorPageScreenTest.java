package velvovan.pdfpageeditor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import io.reactivex.functions.Consumer;

import velvovan.Idle;
import velvovan.TestPdfs;
import velvovan.filemanagment.OpenImage;

import static android.content.DialogInterface.*;
import static org.apache.pdfbox.pdmodel.common.PDRectangle.A6;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvovan.pdfpageeditor.EditorJobsDriver.*;

/** Jobs 7 (extract one page) and 8 (the page screen and its PNG export). */
@RunWith(RobolectricTestRunner.class)
public class EditorPageScreenTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * After page 3 is moved to the front (gold), the more menu's extract on the first grid page writes page 3;
     * tapping the second grid page (page 1, shifted by the move) opens the page screen on page 1, whose extract
     * writes page 1 after the confirmation.
     */
    @Test
    public void extractTakesTheChosenPageAfterAMove() throws Exception {
        prefs().setGoldApp(true);
        FileSelectActivity activity = open(TestPdfs.write(temp.newFile("pages.pdf"), A6, A6, A6), 3);
        move(activity, 2, 1);
        pageMenu(activity, 0, R.id.action_extract_page);
        tap(awaitDialog(BUTTON_POSITIVE).getButton(BUTTON_NEUTRAL));
        assertEquals(Collections.singletonList(3), extracted());

        OpenPageActivity page = openPage(activity, 1);
        assertEquals(page.getString(R.string.pdf_page, "1"), page.getSupportActionBar().getTitle().toString());
        page.findViewById(R.id.page_extract).performClick();
        tap(awaitDialog(BUTTON_POSITIVE).getButton(BUTTON_POSITIVE));
        awaitDialog(BUTTON_NEGATIVE);
        assertEquals(Collections.singletonList(1), extracted());
    }

    /** The page screen shows the page image; "save" at scale 1 writes a 300x200 PNG; "view file" opens OpenImage. */
    @Test
    public void pageScreenExportsThePngAtPageSize() throws Exception {
        FileSelectActivity activity = open(TestPdfs.write(temp.newFile("wide.pdf"), new PDRectangle(300, 200)), 1);
        OpenPageActivity page = openPage(activity, 0);
        ImageView image = page.findViewById(R.id.page_view);
        assertTrue(Idle.until(() -> image.getDrawable() instanceof BitmapDrawable, 10000));

        page.findViewById(R.id.save_action).performClick();
        tap(fragmentDialog(page, "SetSplitMultiplePdfDocuments").getButton(BUTTON_POSITIVE));
        AlertDialog done = awaitDialog(BUTTON_POSITIVE);
        File[] pngs = saveFolder().listFiles((dir, name) -> name.startsWith("wide_page_0_") && name.endsWith(".png"));
        assertEquals(1, pngs.length);
        BufferedImage png = ImageIO.read(pngs[0]);
        assertEquals(Arrays.asList(300, 200), Arrays.asList(png.getWidth(), png.getHeight()));

        tap(done.getButton(BUTTON_POSITIVE));
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(OpenImage.class.getName(), started.getComponent().getClassName());
        assertEquals(pngs[0].getAbsolutePath(), started.getData().getPath());
    }

    /** Taps the page at a grid position and starts the page screen it asks for. */
    private static OpenPageActivity openPage(FileSelectActivity activity, int position) {
        RecyclerView grid = EditorApp.grid(activity);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(OpenPageActivity.class, intent).setup().get();
    }

    /** The page numbers of the one extracted PDF in the save folder, which is then deleted. */
    private static List<Integer> extracted() throws Exception {
        List<File> files = pdfs(saveFolder(), "pages_page_");
        assertEquals(1, files.size());
        List<Integer> pages = pageNumbers(files.get(0));
        files.get(0).delete();
        return pages;
    }

    /** Each page image (export, page screen, grid thumbnail) is whole when its Uri is handed on. */
    @Test
    public void pageImagesAreWrittenBeforeTheirUriIsHandedOn() throws Exception {
        Uri pdf = Uri.fromFile(TestPdfs.write(temp.newFile("whole.pdf"), A6, A6));
        Context app = RuntimeEnvironment.getApplication();
        String folder = temp.getRoot().getPath();
        List<File> images = new ArrayList<>();
        List<Long> sizes = new ArrayList<>();
        Consumer<Uri> handedOn = uri -> {
            images.add(new File(uri.getPath()));
            sizes.add(new File(uri.getPath()).length());
        };
        PdfOperations operations = new PdfOperations();
        operations.renderPage(app, folder, pdf, 0, 2f).subscribe(handedOn);
        operations.renderPageInTemporaryFile(app, folder, pdf, 1).subscribe(handedOn);
        operations.getRenderedList(app, pdf, true, 1f).subscribe(pair -> handedOn.accept(pair.first.getPageImageUri()));
        assertEquals(4, images.size());
        for (int i = 0; i < images.size(); i++) {
            assertTrue(sizes.get(i) > 0);
            assertEquals(images.get(i).length(), (long) sizes.get(i));
        }
    }
}
