package velvovan.filemanagment.utils;

import velvovan.filemanagment.model.DialogProperties;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.FilenameUtils;

/**
 * Lets folders through, and files whose extension, in any case, is in the properties' extensions;
 * every file when those are null or all files are shown. Names starting with a dot pass only when
 * hidden files are shown.
 */
public class ExtensionFilter implements FileFilter {
    private final DialogProperties properties;
    private boolean showAllFiles;
    private boolean showHiddenFiles;

    public ExtensionFilter(DialogProperties properties) {
        this.properties = properties;
    }

    public void setShowAllFiles(boolean showAllFiles) {
        this.showAllFiles = showAllFiles;
    }

    public void setShowHiddenFiles(boolean showHiddenFiles) {
        this.showHiddenFiles = showHiddenFiles;
    }

    @Override
    public boolean accept(File file) {
        if (!showHiddenFiles && file.getName().startsWith(".")) {
            return false;
        }
        if (file.isDirectory() || showAllFiles || properties.extensions == null) {
            return true;
        }
        String extension = FilenameUtils.getExtension(file.getName());
        for (String validExtension : properties.extensions) {
            if (validExtension.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }
}
