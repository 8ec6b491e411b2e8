/*
 * Checks, without the UI, the helper rules the explorer relies on. These are: which files
 * ExtensionFilter admits and how Utility.prepareFileListEntries orders them; how rename checks and
 * renaming keep the folder and extension; how RxFile copies file and content Uris into the app
 * cache, names them, maps them back and clears them; and how FileAdapter reports selection
 * changes, plus the shared MarkedItemList. Files are written into a per-test TemporaryFolder, each
 * holding its own name as content, so copies can be checked by their bytes.
 */
package velvovan.filemanagment;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import velvovan.filemanagment.adapters.FileAdapter;
import velvovan.filemanagment.model.DialogProperties;
import velvovan.filemanagment.model.FileListItem;
import velvovan.filemanagment.model.MarkedItemList;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.utils.ExtensionFilter;
import velvovan.filemanagment.utils.RxFile;
import velvovan.filemanagment.utils.Utility;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules of the explorer's utilities (issue 3) that its jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The content is the file's name, which lets copy checks compare text (for example
     * "orig.pdf").
     */
    private File file(String name) throws Exception {
        File file = new File(tmp.getRoot(), name);
        FileUtils.writeByteArrayToFile(file, name.getBytes());
        return file;
    }

    @Test
    public void extensionFilterAndListing() throws Exception {
        // The mixed-case extension "PdF" must still pass a "pdf" filter, so extension matching
        // ignores case.
        File pdf = file("b.PdF"), text = file("x.txt"), hidden = file(".h.pdf");
        file("A.pdf");
        file("c.pdf");
        File dir = tmp.newFolder("Zed"), hiddenDir = tmp.newFolder(".git");
        tmp.newFolder("alpha");
        DialogProperties properties = new DialogProperties();
        properties.extensions = new String[]{"pdf"};
        ExtensionFilter filter = new ExtensionFilter(properties);
        // Directories are admitted whatever the extension list, so the picker can still navigate
        // through them.
        assertTrue(filter.accept(pdf) && filter.accept(dir));
        // By default, files with another extension are rejected, and so are hidden files and
        // hidden folders.
        assertFalse(filter.accept(text) || filter.accept(hidden) || filter.accept(hiddenDir));

        List<String> names = new ArrayList<>();
        for (FileListItem item : Utility.prepareFileListEntries(tmp.getRoot(), filter)) names.add(item.getFilename());
        // Folders come first, then files, each sorted ignoring case: alpha before Zed, and A.pdf,
        // b.PdF, c.pdf. The hidden entries and x.txt are left out.
        assertEquals(asList("alpha", "Zed", "A.pdf", "b.PdF", "c.pdf"), names);
        // For a regular file or a missing path the result is null, not an empty list. Callers must
        // check for null.
        assertNull(Utility.prepareFileListEntries(pdf, filter));
        assertNull(Utility.prepareFileListEntries(new File(tmp.getRoot(), "missing"), filter));

        // "Show all" admits any extension but still hides hidden files. Only the separate hidden
        // flag admits them, folders included.
        filter.setShowAllFiles(true);
        assertTrue(filter.accept(text));
        assertFalse(filter.accept(hidden));
        filter.setShowHiddenFiles(true);
        assertTrue(filter.accept(hidden) && filter.accept(hiddenDir));
        // DialogProperties left at its defaults sets no extension filter, so the text file passes.
        assertTrue(new ExtensionFilter(new DialogProperties()).accept(text));
    }

    @Test
    public void renameKeepsFolderAndExtension() throws Exception {
        File a = file("a.pdf");
        file("b.pdf");
        // The bare name "b" is checked with a's extension added, so it collides with b.pdf. The
        // second value is the name that was checked.
        assertEquals(true, Utility.alreadyExistFiles(a, "b").first);
        assertEquals("b.pdf", Utility.alreadyExistFiles(a, "b").second);
        // A name given with a different extension is reported as not taken.
        assertEquals(false, Utility.alreadyExistFiles(a, "b.txt").first);

        // With the last argument false, the first result is false and a.pdf is left in place.
        assertEquals(false, Utility.renameFiles(context, a, "c", false).first);
        assertTrue(a.exists());
        // With true, the file moves to c.pdf in the same folder, and the second result is the new
        // File.
        assertEquals(new File(tmp.getRoot(), "c.pdf"), Utility.renameFiles(context, a, "c", true).second);
        assertTrue(new File(tmp.getRoot(), "c.pdf").exists() && !a.exists());
    }

    @Test
    public void rxFileCopiesIntoItsCache() throws Exception {
        File original = file("orig.pdf");
        File copy = RxFile.fileFromUri(context, Uri.fromFile(original));
        assertEquals("orig.pdf", copy.getName());
        // The separator after the cache path makes sure the copy lies inside the cache directory,
        // not merely beside it with a similar name.
        assertTrue(copy.getCanonicalPath().startsWith(context.getCacheDir().getCanonicalPath() + File.separator));
        assertEquals("orig.pdf", FileUtils.readFileToString(copy, "UTF-8"));
        // The editor hands its copy back in: it must come back as is, not emptied.
        assertEquals(copy, RxFile.fileFromUri(context, Uri.fromFile(copy)));
        // The file still holds its bytes after being handed back in.
        assertEquals("orig.pdf", FileUtils.readFileToString(copy, "UTF-8"));

        Uri content = Uri.parse("content://docs/document/7");
        shadowOf(context.getContentResolver()).registerInputStream(content, new ByteArrayInputStream("report".getBytes()));
        // The fake cursor gives "Report.pdf" for any column. This is the display name the content
        // Uri resolves to.
        shadowOf(context.getContentResolver()).setCursor(content, new BaseCursor() {
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public boolean moveToFirst() { return true; }
            @Override public boolean isNull(int column) { return false; }
            @Override public String getString(int column) { return "Report.pdf"; }
            @Override public void close() { }
        });
        File fromContent = RxFile.fileFromUri(context, content);
        assertEquals("Report.pdf", fromContent.getName());
        // Copies made from a content Uri go into a different cache folder than copies made from
        // file Uris.
        assertNotEquals(copy.getParentFile(), fromContent.getParentFile());
        assertEquals("report", FileUtils.readFileToString(fromContent, "UTF-8"));
        assertEquals("Report.pdf", RxFile.getName(context, content));
        assertEquals("orig.pdf", RxFile.getName(context, Uri.fromFile(original)));
        // A null Uri gives a null name, not an exception.
        assertNull(RxFile.getName(context, null));
        // Only the last extension is removed: "a.b.pdf" becomes "a.b".
        assertEquals("a.b", RxFile.removeExtension("a.b.pdf"));

        // A file Uri maps back to its File only if the file exists. Missing files and content Uris
        // give null.
        assertEquals(original, RxFile.getOriginalFile(Uri.fromFile(original)));
        assertNull(RxFile.getOriginalFile(Uri.fromFile(new File(tmp.getRoot(), "missing.pdf"))));
        assertNull(RxFile.getOriginalFile(content));

        // Clearing deletes both cached copies and leaves the source file alone.
        RxFile.clearCachedFolder(context);
        assertFalse(copy.exists() || fromContent.exists());
        assertTrue(original.exists());
    }

    @Test
    public void selectionNotifiesAndMarks() {
        ArrayList<FileListItem> items = new ArrayList<>();
        for (int i = 0; i < 5; i++) items.add(new FileListItem("f" + i, "/f" + i, false, 1));
        FileAdapter adapter = new FileAdapter(items, context, FileExplorerPreferences.newInstance(context), null);
        final List<Integer> changed = new ArrayList<>();
        // The observer records -1 for a full refresh, or the start index for a range change, so
        // the test can see which positions were reported.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { changed.add(-1); }
            @Override public void onItemRangeChanged(int start, int count) { changed.add(start); }
        });
        // setItemSelected and the WithoutNotify toggles report nothing. Toggling 0 twice cancels
        // out, and the selection comes back sorted: 3, 1, 4 gives [1, 3, 4].
        adapter.setItemSelected(3);
        adapter.setItemSelected(1);
        adapter.toggleSelectionWithoutNotify(4);
        adapter.toggleSelectionWithoutNotify(0);
        adapter.toggleSelectionWithoutNotify(0);
        assertEquals(asList(1, 3, 4), adapter.getSelectedItems());
        assertEquals(asList(), changed);
        // Each toggleSelection reports its own position: 2 is added and 4 is removed, so the
        // selection becomes [1, 2, 3].
        adapter.toggleSelection(2);
        adapter.toggleSelection(4);
        assertEquals(asList(2, 4), changed);
        assertEquals(asList(1, 2, 3), adapter.getSelectedItems());
        changed.clear();
        // clearSelection reports every position that was selected, in ascending order, and leaves
        // the count at zero.
        adapter.clearSelection();
        assertEquals(asList(1, 2, 3), changed);
        assertEquals(0, adapter.getSelectedItemCount());

        // MarkedItemList is static and shared, so it is cleared before use here and again at the
        // end so no marks carry over.
        MarkedItemList.clearSelectionList();
        MarkedItemList.addSelectedItem(items.get(0));
        MarkedItemList.addSelectedItem(items.get(1));
        assertEquals(2, MarkedItemList.getFileCount());
        // addSingleFile replaces the earlier marks, leaving only /f2, so /f0 is no longer present.
        MarkedItemList.addSingleFile(items.get(2));
        assertEquals(asList("/f2"), MarkedItemList.getSelectedPaths());
        assertFalse(MarkedItemList.hasItem("/f0"));
        MarkedItemList.clearSelectionList();
    }
}
