/*
 * Asks for the 1-based page at which to split a document and reports it as a 0-based index. The
 * allowed range arrives through arguments. A text watcher checks each edit against that range and
 * records the last valid value in splitPageValue, which is kept across recreation through the
 * saved state. Confirming hands the page to the host activity through OnSplitPageSelected, or
 * shows a toast when the input has an error.
 */
package velvovan.pdfpageeditor.dialog;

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
import android.widget.EditText;
import android.widget.Toast;

import velvovan.pdfpageeditor.R;

public class SetPDFSplitDialog extends DialogFragment {

    public static final String
            MAX_PAGE_PARAM = "max_page_param",
            MIN_PAGE_PARAM = "min_page_param",
            PAGE_PARAM = "page_param";

    public static final String
            TAG = "SetPDFPageDialog";


    private OnSplitPageSelected onPageSplitSelectedListener;
    private EditText pageInput;
    private int minPage;
    private int maxPage;
    /**
     * Last valid page typed, restored in onCreate; it stays 1 until the first edit, even though
     * the input starts at 2.
     */
    private int splitPageValue;




    public static SetPDFSplitDialog onNewIntent(int minPage, int maxPage) {
        SetPDFSplitDialog setPDFSplitDialog = new SetPDFSplitDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(MIN_PAGE_PARAM,minPage);
        bundle.putInt(MAX_PAGE_PARAM,maxPage);
        setPDFSplitDialog.setArguments(bundle);
        return setPDFSplitDialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh dialog starts at 1; a recreated one reads the value saved by
        // onSaveInstanceState, or 1 if it is absent.
        if(savedInstanceState == null) {
            splitPageValue=1;
        }else{
            splitPageValue = savedInstanceState.getInt(PAGE_PARAM,1);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(PAGE_PARAM, splitPageValue);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.set_pdf_split_dialog, null);
        pageInput = view.findViewById(R.id.pdf_page);
        // The range 1 to 2 applies when there are no arguments or a key is missing.
        minPage = 1;
        maxPage = 2;
        if(getArguments() != null) {
            minPage = getArguments().getInt(MIN_PAGE_PARAM,1);
            maxPage = getArguments().getInt(MAX_PAGE_PARAM,2);
        }
        // The input always starts at "2", written before the watcher is attached, so it is not
        // checked against the range.
        pageInput.setText("2");
        pageInput.setSelection(pageInput.getText().length());
        pageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // At most seven characters are parsed, which stays within int range. With
                    // range 1 to 10, "4" clears the error and "11" shows data_type_error formatted
                    // with 10.
                    if (s.toString().length() > 0 && s.toString().length() < 8) {
                        int inputText = Integer.parseInt(s.toString());
                        if (inputText <= maxPage && inputText >= minPage) {
                            splitPageValue = inputText;
                            pageInput.setError(null);
                        } else {
                            pageInput.setError(getContext().getString(R.string.data_type_error, maxPage));
                        }
                    } else {
                        pageInput.setError(getContext().getString(R.string.invalid_data));
                    }
                }catch (Exception e){
                    // Text that is not a number resets splitPageValue to 1 and leaves the error
                    // state as it was.
                    splitPageValue = 1;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.split_file, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(onPageSplitSelectedListener != null) {
                            // The split page comes from the input text; entering 4 calls
                            // onSplitPageSelected(3). Without a listener nothing is sent, and the
                            // dialog is dismissed either way.
                            if(pageInput.getError() == null ) {
                                int pageNumber = Integer.parseInt(pageInput.getText().toString());
                                onPageSplitSelectedListener.onSplitPageSelected(pageNumber - 1);
                            }else{
                                Toast.makeText(getContext(),R.string.invalid_data,Toast.LENGTH_LONG).show();
                            }
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener() {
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
            // The host activity becomes the listener only if it implements OnSplitPageSelected;
            // otherwise the field stays null.
            onPageSplitSelectedListener = (OnSplitPageSelected) context;
        } catch (ClassCastException ex) {
        }
    }


    public interface OnSplitPageSelected {
        void onSplitPageSelected(int pageIndex);
    }
}
