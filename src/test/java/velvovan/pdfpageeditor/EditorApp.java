package velvovan.pdfpageeditor;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import velvovan.Idle;

import static org.robolectric.Shadows.shadowOf;

/** Starts the editor as the system does and reads its page grid (not a test class). */
final class EditorApp {

    private EditorApp() {
    }

    /** OpenActivity with ACTION_VIEW for the file (or the launcher entry for null), then the activity it starts. */
    static FileSelectActivity start(File pdf) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, OpenActivity.class);
        if (pdf != null) intent.setAction(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf");
        else intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        OpenActivity open = Robolectric.buildActivity(OpenActivity.class, intent).setup().get();
        FileSelectActivity activity = Robolectric.buildActivity(FileSelectActivity.class,
                shadowOf(open).getNextStartedActivity()).setup().get();
        Idle.untilQuiet(20000);
        return activity;
    }

    static RecyclerView grid(FileSelectActivity activity) {
        return activity.findViewById(R.id.image_list);
    }

    /** The item view shown at this grid position. */
    static View item(FileSelectActivity activity, int position) {
        return grid(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The "page N" labels in grid order. */
    static List<String> labels(FileSelectActivity activity) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid(activity).getAdapter().getItemCount(); i++) {
            labels.add(((TextView) item(activity, i).findViewById(R.id.page_label)).getText().toString());
        }
        return labels;
    }

    /** Clicks the shown text as a finger does: the nearest view that takes clicks. */
    static void tap(View root, String text) {
        View view = withText(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** The first shown view under root whose text is the given one. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
