package velvovan.filemanagment;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import velvovan.Idle;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The explorer as a user sees it: started by its intent, with storage permission granted. */
class ExplorerScreen {
    /**
     * How long to run the main looper after a step. The explorer's own work runs on the main thread;
     * Glide's reference-queue thread never looks idle to Idle.untilQuiet, so each wait lasts this long.
     */
    static final long SETTLE = 500;

    static File root() {
        return Environment.getExternalStorageDirectory();
    }

    static File file(File dir, String name, int size) throws IOException {
        File file = new File(dir, name);
        org.apache.commons.io.FileUtils.writeByteArrayToFile(file, new byte[size]);
        return file;
    }

    static FileExplorerActivity start() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileExplorerActivity.class);
        FileExplorerActivity activity = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup().get();
        Idle.untilQuiet(2 * SETTLE);
        return activity;
    }

    static RecyclerView list(FileExplorerActivity activity) {
        return activity.findViewById(R.id.folders_list);
    }

    /** The names in the rows shown, in screen order. */
    static List<String> names(FileExplorerActivity activity) throws InterruptedException {
        Idle.untilQuiet(SETTLE);
        List<String> names = new ArrayList<>();
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.fname)).getText().toString());
        }
        return names;
    }

    static View row(FileExplorerActivity activity, String name) throws InterruptedException {
        return row(list(activity), name);
    }

    /** The row showing that name in a file list (the explorer's or the file picker's). */
    static View row(RecyclerView list, String name) throws InterruptedException {
        Idle.until(() -> find(list, name) != null, 2000);
        View row = find(list, name);
        if (row == null) throw new AssertionError(name + " not shown");
        return row;
    }

    private static View find(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.fname)).getText().toString().equals(name)) return row;
        }
        return null;
    }

    /** Whether the row shows its "selected" check. */
    static boolean checked(FileExplorerActivity activity, String name) throws InterruptedException {
        Idle.untilQuiet(SETTLE);
        return row(activity, name).findViewById(R.id.file_selected).getVisibility() == View.VISIBLE;
    }

    static String pathLabel(FileExplorerActivity activity) {
        return ((TextView) activity.findViewById(R.id.current_path)).getText().toString();
    }

    static void menu(FileExplorerActivity activity, int id) throws InterruptedException {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(id));
        menu.performIdentifierAction(id, 0);
        Idle.untilQuiet(SETTLE);
    }

    /** Taps the item titled so in the popup menu of the selection bar's "more" button. */
    static void more(FileExplorerActivity activity, int titleId) throws InterruptedException {
        activity.findViewById(R.id.more_operations).performClick();
        Idle.untilQuiet(SETTLE);
        ListView listView = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        String title = activity.getString(titleId);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) listView.getAdapter().getItem(i)).getTitle()))) {
                listView.performItemClick(null, i, i);
                Idle.untilQuiet(SETTLE);
                return;
            }
        }
        throw new AssertionError(title + " not in the popup");
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a button of the latest alert dialog; its listener runs through the looper. */
    static void press(int which) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        Idle.untilQuiet(SETTLE);
    }

    static <T extends View> T in(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }
}
