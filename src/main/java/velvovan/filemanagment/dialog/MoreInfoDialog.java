/*
 * A dialog that summarizes a list of file Uris passed as arguments through onNewIntent. It shows
 * how many files there are, their combined size on disk, and the distinct file extensions among
 * them. Placeholder values are set first, so the dialog still shows sensible text when the
 * arguments are missing or the list is null. The OK button only dismisses it.
 */
package velvovan.filemanagment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import velvovan.filemanagment.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class MoreInfoDialog extends DialogFragment {
  public static final String TAG = "MoreInfoDialog";
  public static final String SELECTED_INFO_FILES = "selected_info_files";
  public static final String TYPE_LIST_SEPARATOR = ", ";
  public static final String DEFAULT_VALUE = "-";

  /**
   * The list is stored as a parcelable array in the arguments, so it survives recreation of the
   * fragment.
   */
  public static MoreInfoDialog onNewIntent(ArrayList<Uri> selectedFiles) {
    MoreInfoDialog moreInfoDialog = new MoreInfoDialog();
    Bundle bundle = new Bundle();
    bundle.putParcelableArrayList(SELECTED_INFO_FILES, selectedFiles);
    moreInfoDialog.setArguments(bundle);
    return moreInfoDialog;
  }

  @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_file_info, null);
    TextView numberOfFiles = view.findViewById(R.id.number_of_files);
    TextView fileSizes = view.findViewById(R.id.file_sizes);
    TextView fileType = view.findViewById(R.id.file_type);

    // Defaults are a count of 0 and "-" for size and type, and they stay visible if no list was
    // passed.
    numberOfFiles.setText(getString(R.string.files_selected_label, 0));
    fileSizes.setText(getString(R.string.size_label, DEFAULT_VALUE));
    fileType.setText(getString(R.string.type_label, DEFAULT_VALUE));

    if(getArguments() != null && getArguments().containsKey(SELECTED_INFO_FILES)) {
      ArrayList<Uri> selectedFiles = getArguments().getParcelableArrayList(SELECTED_INFO_FILES);
      if(selectedFiles != null) {
        numberOfFiles.setText(getString(R.string.files_selected_label, selectedFiles.size()));
        long fileSize = 0;
        List<String> fileTypes = new ArrayList<>();
        for(Uri uri : selectedFiles) {
          // The path part of each Uri is read as a local file. File.length returns 0 for a file
          // that does not exist, so missing files add nothing to the total.
          File file = new File(uri.getPath());
          fileSize += file.length();
          // Extensions are kept in the order first seen and without duplicates. The comparison is
          // case-sensitive, so "a.pdf", "b.pdf" and "c.PNG" give "pdf, PNG", while "pdf" and "PDF"
          // would both be listed.
          if(!fileTypes.contains(FilenameUtils.getExtension(uri.toString()))) {
            fileTypes.add(FilenameUtils.getExtension(uri.toString()));
          }
        }
        // byteCountToDisplaySize rounds down to whole units, so 1,500,000 bytes is shown as "1
        // MB".
        fileSizes.setText(getString(R.string.size_label, FileUtils.byteCountToDisplaySize(fileSize)));
        fileType.setText(getString(R.string.type_label, TextUtils.join(TYPE_LIST_SEPARATOR, fileTypes)));
      }
    }

    builder.setView(view)
      .setPositiveButton(R.string.ok_dialog, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    }).setTitle(R.string.more_info_label);
    return builder.create();
  }
}
