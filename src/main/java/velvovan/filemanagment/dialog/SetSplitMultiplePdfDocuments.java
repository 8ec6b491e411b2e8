/*
 * Shows a dialog for splitting a list of PDF documents, either at a page number or at a percentage
 * of each document. onNewIntent packs the list into the fragment arguments, and onCreateDialog
 * reads it back and wires up the inputs. Text watchers set or clear an error on each field as the
 * user types. The split buttons check that error to decide between calling the host's listener and
 * showing a toast, and they dismiss the dialog either way. onCreate must run before
 * onCreateDialog, because the percentage field is filled from the preferences object created
 * there.
 */
package velvovan.filemanagment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import velvovan.filemanagment.R;
import velvovan.filemanagment.model.PdfDocument;
import velvovan.filemanagment.preferences.PdfPreferences;

import java.util.ArrayList;
import java.util.List;

public class SetSplitMultiplePdfDocuments extends DialogFragment {
  /**
   * Set in onAttach from the host context; it stays null when the host does not implement the
   * interface.
   */
  private OnMultipleSplitPageSelected onMultiplePageSplitSelectedListener;
  public static final String TAG = "SetSplitMultiplePdfDocuments";
  /**
   * Bundle key under which onNewIntent stores the document list and onCreateDialog looks it up.
   */
  public static final String PDF_DOC_LIST = "pdf_doc_list";
  private EditText pageInput;
  private EditText percentageInput;
  /**
   * Created in onCreate; it supplies the initial percentage and stores the last percentage used
   * for a split.
   */
  private PdfPreferences pdfPreferences;

  /**
   * Puts the list in the arguments rather than a field, because Android restores arguments when it
   * recreates the fragment.
   */
  public static SetSplitMultiplePdfDocuments onNewIntent(ArrayList<PdfDocument> pdfDocumentList) {
    Bundle args = new Bundle();
    args.putParcelableArrayList(PDF_DOC_LIST, pdfDocumentList);
    SetSplitMultiplePdfDocuments myFragment = new SetSplitMultiplePdfDocuments();
    myFragment.setArguments(args);
    return myFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    pdfPreferences = PdfPreferences.newInstance(getContext());
  }

  public interface OnMultipleSplitPageSelected {
    /**
     * Exactly one of pageIndex and percentage is meaningful per call: a page split passes 0 as the
     * percentage, and a percentage split passes 0 as the page index.
     */
    void onMultiSplitPageSelected(List<PdfDocument> pdfDocumentList, int pageIndex, float percentage);

    void startPurchaseFlow();
  }

  @Override
  public @NonNull
  Dialog onCreateDialog(Bundle savedInstanceState) {
    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater();
    final View view = inflater.inflate(R.layout.set_multiple_pdf_split_dialog, null);
    pageInput = view.findViewById(R.id.pdf_page);
    percentageInput = view.findViewById(R.id.pdf_percentage);
    final Button splitByPage = view.findViewById(R.id.split_by_page);
    final Button percentageSplit = view.findViewById(R.id.split_by_percentage);
    Button preselect_25 = view.findViewById(R.id.preselected_25);
    Button preselect_50 = view.findViewById(R.id.preselected_50);
    Button preselect_75 = view.findViewById(R.id.preselected_75);
    TextView percentageSetLabel = view.findViewById(R.id.percentage_set_label);
    View purchaseView = view.findViewById(R.id.purchase_view);
    Button purchaseButton = view.findViewById(R.id.buy_golden_app);

    // The default page is 2, so an untouched page split passes page index 1 to the listener.
    pageInput.setText("2");
    pageInput.setSelection(pageInput.getText().length());
    // The watchers are added only after these setText calls, so neither initial value is validated
    // and both fields start with no error. A stored value such as "50.0" is shown as is.
    percentageInput.setText(pdfPreferences.getPreselectedPercentValue());
    percentageInput.setSelection(percentageInput.getText().length());
    percentageSetLabel.setText(R.string.specific_percentage_label);
    // The purchase view is hidden and the percentage field is enabled here, so both split modes
    // are usable from the start.
    purchaseView.setVisibility(View.GONE);
    percentageInput.setEnabled(true);

    // The purchase button and the view around it start the same purchase flow and then close the
    // dialog. getDialog is checked for null before dismissing.
    purchaseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onMultiplePageSplitSelectedListener.startPurchaseFlow();
        if (SetSplitMultiplePdfDocuments.this.getDialog() != null) {
          SetSplitMultiplePdfDocuments.this.getDialog().dismiss();
        }
      }
    });

    purchaseView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onMultiplePageSplitSelectedListener.startPurchaseFlow();
        if (SetSplitMultiplePdfDocuments.this.getDialog() != null) {
          SetSplitMultiplePdfDocuments.this.getDialog().dismiss();
        }
      }
    });


    // Each preset replaces the field text, which fires the percentage watcher and clears any
    // error, then moves the cursor to the end.
    preselect_25.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        percentageInput.setText("25");
        percentageInput.setSelection(percentageInput.getText().length());
      }
    });

    preselect_50.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        percentageInput.setText("50");
        percentageInput.setSelection(percentageInput.getText().length());
      }
    });

    preselect_75.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        percentageInput.setText("75");
        percentageInput.setSelection(percentageInput.getText().length());
      }
    });

    pageInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
          // Accepting at most seven digits keeps parseInt within int range, since 9,999,999 is
          // below Integer.MAX_VALUE. Empty text and values below 1, such as "0", mark the field
          // invalid.
          if (s.toString().length() > 0 && s.toString().length() < 8) {
            int inputText = Integer.parseInt(s.toString());
            if (inputText >= 1) {
              pageInput.setError(null);
            } else {
              pageInput.setError(getContext().getString(R.string.invalid_data));
            }
          } else {
            pageInput.setError(getContext().getString(R.string.invalid_data));
          }
        } catch (Exception e) {

        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    percentageInput.setSelection(percentageInput.getText().length());

    percentageInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
          // Three characters are enough for 100. parseInt rejects decimals such as "5.0", and the
          // field then shows the error too.
          if (s.toString().length() > 0 && s.toString().length() <= 3) {
            int inputText = Integer.parseInt(s.toString());
            if (inputText >= 1 && inputText <= 100) {
              percentageInput.setError(null);
            } else {
              percentageInput.setError(getString(R.string.split_percentage_error));
            }
          } else {
            percentageInput.setError(getString(R.string.split_percentage_error));
          }
        } catch (Exception e) {
          percentageInput.setError(getString(R.string.split_percentage_error));
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    pageInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
          if (s.toString().length() > 0 && s.toString().length() < 8) {
            int inputText = Integer.parseInt(s.toString());
            if (inputText >= 1) {
              pageInput.setError(null);
            } else {
              pageInput.setError(getContext().getString(R.string.invalid_data));
            }
          } else {
            pageInput.setError(getContext().getString(R.string.invalid_data));
          }
        } catch (Exception e) {

        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    // Falls back to an empty list when the arguments or the key are absent.
    final List<PdfDocument> pdfDocumentList;
    if (getArguments() != null && getArguments().containsKey(PDF_DOC_LIST)) {
      pdfDocumentList = getArguments().getParcelableArrayList(PDF_DOC_LIST);
    } else {
      pdfDocumentList = new ArrayList<>();
    }

    splitByPage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The only check here is the error set by the watcher. For example, the untouched "2" has
        // no error and is parsed directly.
        if (pageInput.getError() == null) {
          int newPageValue = Integer.parseInt(pageInput.getText().toString());
          // Converts the 1-based page the user typed to a 0-based index: typing 3 passes 2. The
          // percentage argument is 0 for a page split.
          onMultiplePageSplitSelectedListener.onMultiSplitPageSelected(pdfDocumentList, newPageValue - 1, 0);
        } else {
          // On invalid input the toast is shown, and the dialog is still dismissed below.
          Toast.makeText(getContext(), R.string.invalid_data, Toast.LENGTH_LONG).show();
        }
        if (SetSplitMultiplePdfDocuments.this.getDialog() != null) {
          SetSplitMultiplePdfDocuments.this.getDialog().dismiss();
        }
      }
    });

    percentageSplit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (percentageInput.getError() == null) {
          // Parsed as a float, so both "25" and a stored "25.0" are accepted. String.valueOf then
          // saves 25.0f as "25.0", which becomes the field's initial text the next time the dialog
          // opens.
          float percentage = Float.parseFloat(percentageInput.getText().toString());
          pdfPreferences.setPreselectedPercentValue(String.valueOf(percentage));
          onMultiplePageSplitSelectedListener.onMultiSplitPageSelected(pdfDocumentList, 0, percentage);
        } else {
          Toast.makeText(getContext(), R.string.invalid_data, Toast.LENGTH_LONG).show();
        }
        if (SetSplitMultiplePdfDocuments.this.getDialog() != null) {
          SetSplitMultiplePdfDocuments.this.getDialog().dismiss();
        }
      }
    });

    // The negative button only dismisses the dialog; the listener is not called.
    builder.setView(view)
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        });
    return builder.create();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      onMultiplePageSplitSelectedListener = (OnMultipleSplitPageSelected) context;
    } catch (ClassCastException e) {
      // The host doesn't implement the interface; the listener stays unset
    }
  }
}
