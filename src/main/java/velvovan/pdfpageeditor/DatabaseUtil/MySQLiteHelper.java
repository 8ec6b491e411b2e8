/*
 * Creates and versions the SQLite file holding one table of recent PDF Uris, each row an
 * autoincrement _id plus the Uri as text. SQLiteOpenHelper calls onCreate on first open and
 * onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
package velvovan.pdfpageeditor.DatabaseUtil;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {


    final static String TABLE_RECENT_PDF_FILES = "recent_pdf_files";
    final static String PDF_ID = "_id";
    final static String PDF_URI = "pdf_uri";

    private static final String DATABASE_NAME = "pdf_editor.db";

    private static final String DATABASE_CREATE = "create table "
            + TABLE_RECENT_PDF_FILES + "(" + PDF_ID
            + " integer primary key autoincrement, " + PDF_URI
            + " text);";

    /**
     * Raising this number makes existing installs run onUpgrade on next open, which drops and
     * recreates the table.
     */
    private static final int DATABASE_VERSION = 1;



    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }



    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }



    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(
                MySQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // The create statement has no IF NOT EXISTS, so the table must be dropped first or
        // onCreate would fail. Every stored Uri is lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENT_PDF_FILES);
        onCreate(db);
    }
}
