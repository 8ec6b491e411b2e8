/*
 * Shows a dialog for choosing how the file list is sorted, backed by FileExplorerPreferences. When
 * it opens, the dialog checks the default-arrangement option if that flag is saved; otherwise it
 * checks the radio button that matches the stored sort code. OK saves the flag and, when the
 * default is not chosen, the code for the checked button, then notifies the host if the host
 * implements OnSortSelected. Cancel dismisses without saving anything.
 */
package velvovan.filemanagment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import velvovan.filemanagment.R;
import velvovan.filemanagment.preferences.FileExplorerPreferences;

/**
 * Sort codes stored in FileExplorerPreferences are 0 newest first (the by_date_asc button), 1
 * oldest first, 2 name A to Z, 3 name Z to A, 4 smallest first and 5 largest first.
 */
public class SortFileDialog extends DialogFragment {
  /**
   * Set in onAttach; it stays null when the host does not implement OnSortSelected, so the OK
   * handler checks it before calling.
   */
  private OnSortSelected onSortSelectedListener;
  /**
   * Created in onCreateDialog and used later by the OK handler to save the choice.
   */
  private FileExplorerPreferences fileExplorerPreferences;
  public static final String TAG = "SortFileDialog";

  /**
   * Needs no arguments, because all state comes from preferences.
   */
  public static SortFileDialog onNewIntent() {
    return new SortFileDialog();
  }

  public interface OnSortSelected {
    void onSortSelected();
  }

  @Override
  public @NonNull
  Dialog onCreateDialog(Bundle savedInstanceState) {
    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater();
    final View view = inflater.inflate(R.layout.dialog_file_sort, null);
    fileExplorerPreferences = FileExplorerPreferences.newInstance(getContext());

    final RadioButton defaultValue = view.findViewById(R.id.default_value);
    final RadioButton dateAsc = view.findViewById(R.id.by_date_asc);
    final RadioButton dateDesc = view.findViewById(R.id.by_date_desc);
    final RadioButton nameAsc = view.findViewById(R.id.by_name_asc);
    final RadioButton nameDesc = view.findViewById(R.id.by_name_desc);
    final RadioButton sizeAsc = view.findViewById(R.id.by_size_asc);
    final RadioButton sizeDesc = view.findViewById(R.id.by_size_desc);

    // When the default flag is set, the stored sort code is not shown at all. Only the default
    // button is checked, since the flag is true in this branch.
    if (fileExplorerPreferences.getDefaultFileArrangeStatus()) {
      defaultValue.setChecked(fileExplorerPreferences.getDefaultFileArrangeStatus());
    } else {
      int fileSortValue = fileExplorerPreferences.getFileArrangeValue();
      switch (fileSortValue) {
        case 0:
          dateAsc.setChecked(true);
          break;
        case 1:
          dateDesc.setChecked(true);
          break;
        case 2:
          nameAsc.setChecked(true);
          break;
        case 3:
          nameDesc.setChecked(true);
          break;
        case 4:
          sizeAsc.setChecked(true);
          break;
        case 5:
          sizeDesc.setChecked(true);
          break;
        // An unknown stored code shows newest first, matching code 0.
        default:
          dateAsc.setChecked(true);
      }
    }

    builder.setView(view)
        .setPositiveButton(R.string.ok_dialog, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // Choosing the default only sets the flag and leaves the stored sort code as it was.
            if (defaultValue.isChecked()) {
              fileExplorerPreferences.setDefaultArrangeStatus(true);
            } else {
              fileExplorerPreferences.setDefaultArrangeStatus(false);
              // Maps the checked button back to its code, mirroring the switch above; for example,
              // by_name_desc saves 3. If none of these buttons is checked, no code is written.
              if (dateAsc.isChecked()) {
                fileExplorerPreferences.setFileArrangeValue(0);
              } else if (dateDesc.isChecked()) {
                fileExplorerPreferences.setFileArrangeValue(1);
              } else if (nameAsc.isChecked()) {
                fileExplorerPreferences.setFileArrangeValue(2);
              } else if (nameDesc.isChecked()) {
                fileExplorerPreferences.setFileArrangeValue(3);
              } else if (sizeAsc.isChecked()) {
                fileExplorerPreferences.setFileArrangeValue(4);
              } else if (sizeDesc.isChecked()) {
                fileExplorerPreferences.setFileArrangeValue(5);
              }
            }
            // The host is told after the preferences are written, so it can read the new sort
            // order straight away.
            if (onSortSelectedListener != null) {
              onSortSelectedListener.onSortSelected();
            }
            dialog.dismiss();
          }
        })
        .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
          // Cancel is the neutral button and leaves both preferences unchanged.
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        }).setTitle(R.string.sort_files_by_label);
    return builder.create();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      onSortSelectedListener = (OnSortSelected) context;
    } catch (ClassCastException e) {
      // The host doesn't implement the interface; the listener stays unset
    }
  }
}
