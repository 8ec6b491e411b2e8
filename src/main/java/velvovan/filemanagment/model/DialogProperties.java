package velvovan.filemanagment.model;

import java.io.File;

/**
 * Settings of a file listing: what may be marked, where it starts and which files it shows.
 */
public class DialogProperties {

    /**
     * 0 marks a single file, 1 marks several.
     */
    public int selection_mode = 0;

    /**
     * 0 chooses the marked files, 1 chooses the directory that is open.
     */
    public int selection_type = 0;

    /**
     * Fallback start folder when external storage is not readable.
     */
    public File root = new File("/mnt");

    /**
     * Extensions without the dot, matched in any case. Null lets every file through.
     */
    public String[] extensions = null;
}
