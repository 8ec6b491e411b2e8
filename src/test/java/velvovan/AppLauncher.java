/*
 * Builds an intent from the launch.file property and runs OpenActivity through Robolectric's
 * lifecycle. It then builds whatever activity OpenActivity started, using that activity's own
 * recorded intent. After waiting for the app to go quiet, it prints the visible texts of the
 * screen and of a dialog still showing, then the latest toast and any further started intents.
 * Last, it draws the screen into a PNG, with the dialog centred on a dimmed layer over it.
 */
package velvovan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import velvovan.pdfpageeditor.OpenActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the system would and shows its screen: {@code mvn -q test -Dlaunch.file=/abs/file.pdf}
 * (the pom's launch profile runs only this class; Surefire's default includes skip it). An existing file is
 * opened as another app opens it (ACTION_VIEW); any other value (e.g. "none") starts the launcher entry.
 * Prints the texts shown and writes a screenshot PNG to -Dlaunch.out (default target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /** Keeps desktop PDFBox's font warnings (the PdfRenderer stand-in) off the console. */
    private static final Logger PDFBOX_LOG = Logger.getLogger("org.apache.pdfbox");

    @Test
    public void launch() throws Exception {
        // Set before any activity starts, so warnings from the first page render are already
        // filtered.
        PDFBOX_LOG.setLevel(Level.SEVERE);
        // With no property, the empty path resolves to the working directory. That is not a file,
        // so the launcher branch runs.
        File file = new File(System.getProperty("launch.file", "")).getAbsoluteFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenActivity.class);
        if (file.isFile()) {
            intent.setAction(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf");
        } else {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // OpenActivity must start an explicit activity during setup. If it starts none, next is
        // null and the run stops at getComponent.
        Activity open = Robolectric.buildActivity(OpenActivity.class, intent).setup().get();
        Intent next = shadowOf(open).getNextStartedActivity();
        // Robolectric does not run a started activity by itself, so the target class is loaded by
        // name and built with the recorded intent.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        // Allows up to 15 s for background loads and posted work to finish before any view is
        // read.
        Idle.untilQuiet(15000);

        System.out.println("== " + type.getSimpleName() + (file.isFile() ? " with " + file : ""));
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean dialogShown = dialog != null && dialog.isShowing();
        if (dialogShown) {
            System.out.println("-- dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        // Drains every intent the second activity recorded, oldest first, until the queue is
        // empty.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("-- started: " + started);
        }

        // createBitmap rejects a zero size, so a window that was never laid out still yields a 1x1
        // image instead of an exception.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        decor.draw(canvas);
        if (dialogShown) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            // Centres the dialog: in a 1080-wide shot, a 900-wide dialog is shifted right by 90.
            canvas.translate((shot.getWidth() - window.getWidth()) / 2f, (shot.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // launch.out wins; otherwise the file is screenshot.png inside buildDir, which itself
        // defaults to target.
        File out = new File(System.getProperty("launch.out",
                new File(System.getProperty("buildDir", "target"), "screenshot.png").getPath())).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out);
    }

    private static void printTexts(View view) {
        // isShown also checks every ancestor, so a hidden container skips its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty text falls back to the hint, so empty inputs still print their prompt.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
