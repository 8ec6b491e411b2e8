/*
 * Gives a file list its display details: a readable size from the file's byte length and an icon
 * chosen by how the name ends.
 */
package velvovan.filemanagment.helpers;

import android.content.Context;
import android.support.annotation.DrawableRes;

import velvovan.filemanagment.R;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class FileUtil {

    /**
     * The context is not used, and sizes round down to whole units, so 1,572,864 bytes shows as 1
     * MB.
     */
    public static String getFileSize(Context context, File file) {
        return  FileUtils.byteCountToDisplaySize(file.length());
    }

    @DrawableRes
    public static int getFileIcon(String file){
        // Matching is case-sensitive, so report.PDF gets the generic icon.
        if (file.endsWith(".svg"))
            return R.drawable.file_svg;
        else if (file.endsWith(".mp3"))
            return R.drawable.file_sound;
        else if (file.endsWith(".pdf"))
            return R.drawable.file_pdf;
        else if (file.endsWith(".txt"))
            return R.drawable.file_txt;
        else
            return R.drawable.ic_file;
    }
}
