/*
 * Holds what a listing read about one file: its name, absolute path, directory flag and
 * modification time. These are fixed at construction, and only the marked flag can change
 * afterwards.
 */
package velvovan.filemanagment.model;

/**
 * One entry of a directory listing.
 */
public class FileListItem {
    private final String filename;
    private final String location;
    private final boolean directory;
    private final long time;
    /**
     * Starts false and is the only field with a setter.
     */
    private boolean marked;

    /**
     * @param location absolute path
     * @param time     last modified, in milliseconds
     */
    public FileListItem(String filename, String location, boolean directory, long time) {
        this.filename = filename;
        this.location = location;
        this.directory = directory;
        this.time = time;
    }

    public String getFilename() {
        return filename;
    }

    public String getLocation() {
        return location;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getTime() {
        return time;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }
}
