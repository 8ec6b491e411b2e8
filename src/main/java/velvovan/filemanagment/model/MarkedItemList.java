package velvovan.filemanagment.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The files marked in the file picker, keyed by location, in the order they were marked. Static,
 * so FilePickerDialog clears it when it closes.
 */
public class MarkedItemList {
    private static final LinkedHashMap<String, FileListItem> markedItems = new LinkedHashMap<>();

    public static void addSelectedItem(FileListItem item) {
        markedItems.put(item.getLocation(), item);
    }

    /**
     * Replaces every mark with this one.
     */
    public static void addSingleFile(FileListItem item) {
        markedItems.clear();
        markedItems.put(item.getLocation(), item);
    }

    public static void removeSelectedItem(String location) {
        markedItems.remove(location);
    }

    public static boolean hasItem(String location) {
        return markedItems.containsKey(location);
    }

    public static void clearSelectionList() {
        markedItems.clear();
    }

    public static int getFileCount() {
        return markedItems.size();
    }

    public static List<String> getSelectedPaths() {
        return new ArrayList<>(markedItems.keySet());
    }
}
