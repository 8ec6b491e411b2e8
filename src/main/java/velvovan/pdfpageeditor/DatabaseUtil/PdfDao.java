/*
 * Stores and reads the recent-PDF Uri list through a SqlBrite BriteDatabase wrapping
 * MySQLiteHelper, with queries run on RxJava's io scheduler. Writes replace the whole list or
 * remove rows by Uri string. getPdfList returns an Observable that SqlBrite re-runs when the table
 * is changed through this same BriteDatabase, so subscribers see each write without querying
 * again.
 */
package velvovan.pdfpageeditor.DatabaseUtil;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.squareup.sqlbrite2.BriteDatabase;
import com.squareup.sqlbrite2.SqlBrite;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class PdfDao {
    private BriteDatabase briteDatabase;
    public static final String[] COLUMNS = new String[]{MySQLiteHelper.PDF_ID, MySQLiteHelper.PDF_URI};


    public PdfDao(Context context) {

        MySQLiteHelper dbHelper = new MySQLiteHelper(context);
        SqlBrite sqlBrite = new SqlBrite.Builder().build();
        briteDatabase = sqlBrite.wrapDatabaseHelper(dbHelper, Schedulers.io());
    }



    /**
     * Deletes every row, then inserts one row per Uri in list order. Duplicate Uris become
     * duplicate rows, and an empty list leaves the table empty. The same list object is returned.
     */
    public List<Uri> createPdfList(List<Uri> list) {

        //delete current items
        deleteFiles();

        for(Uri uri: list){
            ContentValues values = new ContentValues();
            values.put(MySQLiteHelper.PDF_URI, uri.toString());
            briteDatabase.insert(MySQLiteHelper.TABLE_RECENT_PDF_FILES, values);
        }
        return list;
    }

    public void deleteFiles() {
        briteDatabase.delete(MySQLiteHelper.TABLE_RECENT_PDF_FILES, null);
    }

    public void deleteFile(final String uri) {
        // The Uri string is bound as a parameter and must match exactly. Every row with that
        // string is removed, and none is an error.
        briteDatabase.delete(MySQLiteHelper.TABLE_RECENT_PDF_FILES, MySQLiteHelper.PDF_URI + "=?", uri);
    }


    public Observable<List<Uri>> getPdfList() {

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(MySQLiteHelper.TABLE_RECENT_PDF_FILES);
        // Builds a plain SELECT of _id and pdf_uri from the table, with no WHERE or ORDER BY.
        String sqlQuery = builder.buildQuery(COLUMNS, null, null, null, null, null);

        // The table name tells SqlBrite which table's changes re-trigger the query.
        // RecentImagesMap turns each run into a List of Uri.
        return briteDatabase.createQuery(MySQLiteHelper.TABLE_RECENT_PDF_FILES, sqlQuery).map(RecentImagesMap.MAP);

    }
}
