/*
 * Converts each SqlBrite query result into a list of Uris, one per row whose pdf_uri is not NULL,
 * in cursor order. One shared instance, MAP, is used since it holds no state.
 */
package velvovan.pdfpageeditor.DatabaseUtil;

import android.database.Cursor;
import android.net.Uri;

import com.squareup.sqlbrite2.SqlBrite;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

public class RecentImagesMap implements Function<SqlBrite.Query, List<Uri>> {

    public static final RecentImagesMap MAP = new RecentImagesMap();

    private RecentImagesMap(){}


    @Override
    public List<Uri> apply(@NonNull SqlBrite.Query query) throws Exception {

        // run may give a null cursor, which yields an empty list below.
        Cursor cursor = query.run();

        List<Uri> pdfUriList = null;
        try {
            pdfUriList = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if(DataBaseUtils.isNotNull(cursor, MySQLiteHelper.PDF_URI)) {
                        pdfUriList.add(Uri.parse(DataBaseUtils.getString(cursor, MySQLiteHelper.PDF_URI)));

                    }
                }
            }

        } catch (Exception e) {
            // Any failure while reading rows yields an empty list instead of an error in the
            // stream. The finally block still closes the cursor.
            pdfUriList = new ArrayList<>();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pdfUriList;
    }
}
