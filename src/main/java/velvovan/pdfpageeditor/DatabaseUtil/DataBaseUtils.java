/*
 * Reads typed values from the cursor's current row by column name. Each getter returns null, not
 * an exception, when the column is absent from the cursor or holds SQL NULL.
 */
package velvovan.pdfpageeditor.DatabaseUtil;

import android.database.Cursor;

public final class DataBaseUtils {
    public static final int BOOLEAN_TRUE = 1;
    public static String getString(Cursor c, String columnName) {
        String value = null;
        if (isNotNull(c, columnName)) {
            value =  c.getString(c.getColumnIndexOrThrow(columnName));
        }
        return value;
    }

    public static Integer getInt(Cursor c, String columnName) {
        Integer value = null;
        if (isNotNull(c, columnName)) {
            value =  c.getInt(c.getColumnIndexOrThrow(columnName));
        }
        return value;
    }


    public static boolean isPresent(Cursor c, String columnName) {
        // getColumnIndex gives -1 for an unknown column, whereas getColumnIndexOrThrow would
        // throw.
        return c.getColumnIndex(columnName) != -1;
    }

    public static Boolean getBoolean(Cursor c, String columnName) {
        Boolean value = null;
        if (isNotNull(c, columnName)) {
            // Only a stored 1 reads as true. For example, 0, 2 and -1 all give false.
            value = (getInt(c, columnName) == BOOLEAN_TRUE);
        }
        return value;
    }


    public static boolean isNotNull(Cursor c, String columnName) {
        return isPresent(c, columnName) && !c.isNull(c.getColumnIndex(columnName));
    }


    private DataBaseUtils() {
        throw new AssertionError("No instances.");
    }
}
