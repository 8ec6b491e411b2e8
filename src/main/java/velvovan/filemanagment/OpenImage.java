/*
 * A viewer for the image whose URI is the launching intent's data. Glide draws the image into the
 * view and separately decodes it at original size to show its width and height. Menu actions share
 * that URI or show the file's name and size. The rename button goes through renameFile to
 * overwriteWarning, which calls Utility.renameFiles. On success the intent data is pointed at the
 * renamed file, so later share, info and rename actions use the new location, and imageWasEdited
 * is set. That flag is kept in the saved-state bundle, and it makes back and home finish with
 * OpenedPathFragment.REFRESH_FILES as the result.
 */
package velvovan.filemanagment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import velvovan.filemanagment.helpers.FileUtil;
import velvovan.filemanagment.utils.RxFile;
import velvovan.filemanagment.utils.Utility;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class OpenImage extends AppCompatActivity {

    /**
     * Bundle key under which imageWasEdited is saved and restored.
     */
    public static final String IMAGE_WAS_EDITED = "image_was_edited";
    private ImageView imageView;
    private TextView fileInformation;
    /**
     * True once a rename has succeeded; decides whether result code 926 is set on back or
     * home. It is kept across configuration changes.
     */
    private boolean imageWasEdited;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_picture);
        invalidateOptionsMenu();

        fileInformation = findViewById(R.id.file_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.image_title);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_close_small);
        }
        // Dashes are placeholders until the bitmap request in showImage reports the size. If that
        // request fails, the dashes stay.
        fileInformation.setText(getString(R.string.width_height_info, "-", "-"));
        imageView = findViewById(R.id.photo_view);

        // The intent data is the one record of which file is shown. Other actions reread
        // getIntent().getData() rather than this local, because a rename replaces it.
        Uri data = getIntent().getData();
        showImage(data);

        Button renameFile = findViewById(R.id.rename_file);
        renameFile.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                Uri fileUri = getIntent().getData();
                // If no File can be obtained for the URI, the error dialog is shown instead of the
                // rename dialog.
                File original = RxFile.getOriginalFile(fileUri);
                if (original != null) {
                    renameFile(getLayoutInflater(), OpenImage.this, original);
                } else {
                    showError(getString(R.string.error_rename));
                }
            }
        });

        if (savedInstanceState != null) {
            imageWasEdited = savedInstanceState.getBoolean(IMAGE_WAS_EDITED, false);
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IMAGE_WAS_EDITED, imageWasEdited);
    }

    @Override public void onBackPressed() {
        // Result code is set once a rename has succeeded; otherwise the default result stands.
        if (imageWasEdited) {
            // Without a successful rename no result is set, and the caller gets the default.
            setResult(OpenedPathFragment.REFRESH_FILES);
        }
        finish();
    }

    private void showImage(Uri uri) {
        // For a null URI nothing is loaded, and the size label keeps its dashes.
        if (uri != null) {
            // This request only displays the image, or the broken-image drawable on error. The
            // size comes from a second, independent request below, so the image is loaded twice.
            Glide.with(this)
                    .load(uri.toString())
                    .apply(new RequestOptions().error(R.drawable.image_crop_broke))
                    .into(imageView);
            // Submitting with SIZE_ORIGINAL gives an unscaled bitmap, so the label shows the
            // image's real pixels (for example 4000 x 3000) rather than the view's size. The
            // returned future is not kept, so the result arrives only through the listener.
            Glide.with(this).asBitmap().load(uri.toString())
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false leaves failure handling to Glide, and the label
                            // keeps its dashes.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // Glide calls this on its own thread: the text is set on the main thread.
                            final String imageData = getString(R.string.width_height_info, String.valueOf(resource.getWidth()), String.valueOf(resource.getHeight()));
                            fileInformation.post(new Runnable() {
                                @Override
                                public void run() {
                                    fileInformation.setText(imageData);
                                }
                            });
                            // Returning false lets Glide hand the bitmap on to its target as
                            // usual.
                            return false;
                        }
                    })
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.image_file_menu, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Sends the current intent URI as EXTRA_STREAM with a generic image type through a
        // chooser.
        if (item.getItemId() == R.id.share_functionality) {

            Uri uri = getIntent().getData();
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/*");
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_functionality_to)));
        } else if (item.getItemId() == R.id.file_info) {
            Uri uri = getIntent().getData();
            // Any exception from fileFromUri is swallowed, and no dialog appears. Passing false
            // hides the path row and offers only Cancel.
            try {
                showSavedFileStatus(R.string.file_info, RxFile.fileFromUri(this, uri), false);
            } catch (Exception ignore) {
            }
        } else if (item.getItemId() == android.R.id.home) {
            if (imageWasEdited) {
                setResult(OpenedPathFragment.REFRESH_FILES);
            }
            finish();
        }
        return true;
    }

    /**
     * Builds a dialog with the file's name, path and size, showing "-" for each when the file is
     * null. The saved flag selects both the layout and the buttons. When true, the path row is
     * visible and there are Cancel, a show action that opens the file in this viewer, and rename
     * through Utility.renameSelectedFiles. When false, the path row is hidden and only Cancel is
     * offered. The call in this class passes false.
     */
    public void showSavedFileStatus(int title, @Nullable final File file, boolean saved) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.file_info, null);
        TextView popupTitle = view.findViewById(R.id.popup_title);
        TextView saveFilePath = view.findViewById(R.id.file_path);
        TextView saveFileName = view.findViewById(R.id.file_name);
        TextView saveFileSize = view.findViewById(R.id.file_Size);
        popupTitle.setText(title);
        if (file != null) {
            saveFileName.setText(getString(R.string.name_info_label, FilenameUtils.getName(file.getAbsolutePath())));
            saveFilePath.setText(getString(R.string.path_info_label, FilenameUtils.getPath(file.getAbsolutePath())));
            saveFileSize.setText(getString(R.string.size_info_label, FileUtil.getFileSize(this, file)));
        } else {
            saveFileName.setText(getString(R.string.name_info_label, "-"));
            saveFilePath.setText(getString(R.string.path_info_label, "-"));
            saveFileSize.setText(getString(R.string.size_info_label, "-"));
        }
        saveFilePath.setVisibility(saved ? View.VISIBLE : View.GONE);
        if (saved) {
            builder.setView(view)
                    .setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.show_file_action), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // For a null file or a non-image extension, the dialog simply closes.
                            if (file != null && Utility.isImageFile(FilenameUtils.getExtension(file.getAbsolutePath()))) {
                                openAnotherImage(file);
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.rename_file_action), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialogInterface, int i) {
                            // This rename goes through Utility directly, so unlike renameFile it
                            // neither changes the intent data nor sets imageWasEdited.
                            Utility.renameSelectedFiles(inflater, OpenImage.this, file);
                            dialogInterface.dismiss();
                        }
                    });
        } else {
            builder.setView(view)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Repoints the intent data first, so share, info and rename act on the new file, then reruns
     * both Glide requests. imageWasEdited is left as it is.
     */
    private void openAnotherImage(File selectedFile) {
        getIntent().setData(Uri.fromFile(selectedFile));
        showImage(Uri.fromFile(selectedFile));
    }

    public void showError(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(error)
                .setPositiveButton(getString(R.string.ok_dialog), new DialogInterface.OnClickListener() {
                    // The empty listener means the OK button only closes the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setIcon(R.drawable.ic_close)
                .setTitle(getString(R.string.error_title));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for a new name, prefilled with the current name including its extension and with the
     * cursor placed at the end. A confirmed name is handed to overwriteWarning, which performs the
     * rename.
     */
    public void renameFile(final LayoutInflater inflater, final Context context, final File file) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = inflater.inflate(R.layout.file_rename, null);
        final EditText editText = view.findViewById(R.id.file_name);
        editText.setText(FilenameUtils.getName(file.getAbsolutePath()));
        editText.setSelection(editText.getText().length());
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only an empty field sets the error. The prefilled name starts with no error, so
                // the error appears only once the user clears the text.
                if (TextUtils.isEmpty(s)) {
                    editText.setError(context.getString(R.string.file_title_error));
                } else {
                    editText.setError(null);
                }
            }

            @Override public void afterTextChanged(Editable s) {

            }
        });
        builder.setView(view)
                .setPositiveButton(context.getString(R.string.rename_file_action), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The error, not the text, is checked. For example, a cleared field has
                        // the error set, so the rename is skipped and a toast is shown.
                        if (editText.getError() == null) {
                            // The raw text is passed on untrimmed, so leading or trailing spaces
                            // become part of the new name.
                            overwriteWarning(context, inflater, file, editText.getText().toString());
                            dialog.dismiss();
                        } else {
                            Toast.makeText(context, R.string.file_title_error, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Utility.alreadyExistFiles reports whether newTitle clashes with an existing file, and gives
     * back the first clashing name to quote in the warning. Only when there is a clash does the
     * user choose between the radio options before renaming.
     */
    public void overwriteWarning(final Context context, final LayoutInflater inflater, final File file, final String newTitle) {
        Pair<Boolean, String> result = Utility.alreadyExistFiles(file, newTitle);
        if (result.first) {
            final String firstTitleThatExist = result.second;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View view = inflater.inflate(R.layout.rename_file_warning, null);
            TextView warning = view.findViewById(R.id.file_rename_label);
            warning.setText(context.getString(R.string.the_name_already_exist, firstTitleThatExist));
            final RadioGroup radioGroup = view.findViewById(R.id.file_rename_options);
            builder.setView(view)
                    .setPositiveButton(context.getString(R.string.ok_dialog), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // The last argument of renameFiles is true only when radio_rename_file
                            // is checked. It is false for the other option, or when nothing is
                            // checked (-1).
                            int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
                            Pair<Boolean, File> fileRenamed = Utility.renameFiles(context, file, newTitle, checkedRadioButtonId == R.id.radio_rename_file);
                            // Only a successful rename sets the flag; a failed one keeps an earlier
                            // success, which still leads to result code 926.
                            if (fileRenamed.first) { //rename completed
                                // Pointing the intent at the renamed file keeps later share, info
                                // and rename actions on the file that now exists.
                                getIntent().setData(Uri.fromFile(fileRenamed.second));
                                imageWasEdited = true;
                            }
                        }
                    })
                    .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // With no clash the rename runs at once, passing true for the same flag that choosing
            // radio_rename_file would give.
            Pair<Boolean, File> fileRenamed = Utility.renameFiles(context, file, newTitle, true);
            // The OR-assign means a failed rename here does not clear the flag left by an earlier
            // success.
            imageWasEdited |= fileRenamed.first;
            if (fileRenamed.first) { //rename completed
                getIntent().setData(Uri.fromFile(fileRenamed.second));
            }
        }
    }
}
