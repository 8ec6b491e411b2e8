/*
 * Keeps the adapter's list as a mirror of PdfDao's query. Each emission replaces the list contents
 * on the main thread and toggles the empty label. A row tap either returns a Uri to the caller or
 * starts a delete whose effect arrives through that same query. Every subscription lives in one
 * CompositeDisposable that onDestroy clears.
 */
package velvovan.pdfpageeditor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import velvovan.pdfpageeditor.DatabaseUtil.PdfDao;
import velvovan.pdfpageeditor.adapters.RecentPdfListAdapter;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the recent files kept by PdfDao. Tapping an entry finishes with RECENT_FILE_RESULT and the
 * entry's Uri as data, which FileSelectActivity opens. An entry's more button takes it off the
 * list.
 */
public class RecentFilesActivity extends AppCompatActivity {

    /**
     * The result code FileSelectActivity's onActivityResult recognises this screen by.
     */
    public static final int RECENT_FILE_RESULT = 104;
    /**
     * Holds the list query and every pending delete, so onDestroy can stop them all at once.
     */
    private CompositeDisposable compositeDisposable;
    private RecentPdfListAdapter recentPdfListAdapter;
    private PdfDao pdfDao;
    private TextView emptyLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_files);
        compositeDisposable = new CompositeDisposable();
        pdfDao = new PdfDao(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left);
            supportActionBar.setTitle(R.string.editor_recent_files_title);
        }

        emptyLabel = findViewById(R.id.empty_recent_files);
        RecyclerView recyclerView = findViewById(R.id.recent_files_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts empty until the first emission. Later updates change this same list in place
        // through getListOfDocuments.
        recentPdfListAdapter = new RecentPdfListAdapter(new ArrayList<Uri>());
        recyclerView.setAdapter(recentPdfListAdapter);

        // Both listeners read the adapter position from the view tag; it is -1 while the item is
        // being removed.
        recentPdfListAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bounds check rejects -1 and stale positions. For example, a tap on position
                // 3 after the list shrank to 2 entries does nothing.
                int position = (Integer) v.getTag();
                if (position >= 0 && position < recentPdfListAdapter.getItemCount()) {
                    Intent intent = new Intent();
                    intent.setData(recentPdfListAdapter.getListOfDocuments().get(position));
                    // A custom result code rather than RESULT_OK, so the caller can tell this
                    // screen's result apart.
                    setResult(RECENT_FILE_RESULT, intent);
                    finish();
                }
            }
        });
        recentPdfListAdapter.setOnMoreClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                if (position >= 0 && position < recentPdfListAdapter.getItemCount()) {
                    removeFile(recentPdfListAdapter.getListOfDocuments().get(position));
                }
            }
        });

        // The query emits again after every write through pdfDao, so a removal refreshes the list.
        compositeDisposable.add(pdfDao.getPdfList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Uri>>() {
                    @Override
                    public void accept(List<Uri> uris) throws Exception {
                        // The adapter reads this list object, so it is refilled in place rather
                        // than replaced.
                        recentPdfListAdapter.getListOfDocuments().clear();
                        recentPdfListAdapter.getListOfDocuments().addAll(uris);
                        // An emission may differ anywhere, so the whole set is redrawn.
                        recentPdfListAdapter.notifyDataSetChanged();
                        emptyLabel.setVisibility(uris.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // An error ends the subscription, so later deletions no longer update the
                        // list. It keeps its last contents under the label.
                        emptyLabel.setVisibility(View.VISIBLE);
                    }
                }));
    }

    /**
     * Deletes the entry on the io scheduler; the list follows when the query emits again. A failed
     * delete leaves the entry in place.
     */
    public void removeFile(final Uri uri) {
        // onErrorComplete swallows the failure. Without it, subscribe() with no error consumer
        // would hand the error to RxJavaPlugins' global handler, which by default crashes the app.
        compositeDisposable.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                // subscribeOn(Schedulers.io()) puts this database write on a background thread.
                pdfDao.deleteFile(uri.toString());
            }
        }).onErrorComplete().subscribeOn(Schedulers.io()).subscribe());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing without setResult returns RESULT_CANCELED, so the caller opens nothing.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes the query, so it stops emitting into views of a destroyed activity.
        compositeDisposable.clear();
    }
}
