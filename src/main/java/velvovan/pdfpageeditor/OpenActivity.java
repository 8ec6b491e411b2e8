/*
 * Forwards each launch to FileSelectActivity and finishes at once. When opened with ACTION_VIEW,
 * it copies the data URI and the action onto the forwarding intent so the selector receives a view
 * request; otherwise the selector starts with no data.
 */
package velvovan.pdfpageeditor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class OpenActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, FileSelectActivity.class);
        // CLEAR_TOP finishes any activities above an existing FileSelectActivity in the task
        // instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent intentData = getIntent();
        if (Intent.ACTION_VIEW.equals(intentData.getAction())) {
            Uri uri = intentData.getData();
            intent.setData(uri);
            intent.setAction(Intent.ACTION_VIEW);
        }
        startActivity(intent);
        // Finishing right after the start keeps this activity off the back stack, so Back from the
        // selector does not return here.
        finish();
    }
}
