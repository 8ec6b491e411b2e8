/*
 * Asks for a 1-based page number within a given range and reports a move from the current page to
 * that page as a pair of 0-based indices. The range, the current page and an original page come in
 * through arguments, and three buttons fill the input with the first, last or original page. A
 * text watcher checks every edit and records the last valid number in movePageValue, which is
 * saved and restored when the fragment is recreated. Confirming sends the move to the host
 * activity through OnPageSelected, or shows a toast when the input has an error.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import velvovan.pdfpageeditor.R;

public class SetPDFPageDialog extends DialogFragment {

    public static final String
            ORIGINAL_PAGE_PARAM = "original_page_param",
            CURRENT_PAGE_PARAM = "current_page_param",
            MAX_PAGE_PARAM = "max_page_param",
            MIN_PAGE_PARAM = "min_page_param",
            PAGE_PARAM = "page_param";

    public static final String
            TAG = "SetPDFPageDialog";


    private OnPageSelected onPageSelectedListener;
    private EditText pageInput;
    private int originalPage;
    private int currentPosition;
    private int minPage;
    private int maxPage;
    /**
     * Last valid page typed, 1 on a fresh start; restored from PAGE_PARAM in onCreate.
     */
    private int movePageValue;



    /**
     * All four values go into the arguments bundle so they survive recreation of the fragment.
     */
    public static SetPDFPageDialog onNewIntent(int originalPage, int currentPosition, int minPage, int maxPage) {
        SetPDFPageDialog setPDFPageDialog = new SetPDFPageDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(ORIGINAL_PAGE_PARAM,originalPage);
        bundle.putInt(CURRENT_PAGE_PARAM,currentPosition);
        bundle.putInt(MIN_PAGE_PARAM,minPage);
        bundle.putInt(MAX_PAGE_PARAM,maxPage);
        setPDFPageDialog.setArguments(bundle);
        return setPDFPageDialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh dialog starts at 1; a recreated one takes the value saved by
        // onSaveInstanceState, or 1 if it is absent.
        if(savedInstanceState == null) {
            movePageValue=1;
        }else{
            movePageValue = savedInstanceState.getInt(PAGE_PARAM,1);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(PAGE_PARAM, movePageValue);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.set_pdf_page_dialog, null);
        pageInput = view.findViewById(R.id.pdf_page);
        Button first_page = view.findViewById(R.id.first_page);
        Button last_page = view.findViewById(R.id.last_page);
        Button original_page = view.findViewById(R.id.original_page);
        // Fallback range 1 to 2 and original page 1, used when there are no arguments; the same
        // values serve as the getInt defaults for missing keys.
        minPage = 1;
        maxPage = 2;
        originalPage = 1;
        if(getArguments() != null) {
            originalPage = getArguments().getInt(ORIGINAL_PAGE_PARAM,1);
            currentPosition = getArguments().getInt(CURRENT_PAGE_PARAM,1);
            minPage = getArguments().getInt(MIN_PAGE_PARAM,1);
            maxPage = getArguments().getInt(MAX_PAGE_PARAM,2);
            // The input starts at the current page, written before the watcher is attached, so it
            // is not checked against the range.
            pageInput.setText(String.valueOf(currentPosition));
        }else{
            pageInput.setText("1");
            currentPosition = 1;
        }
        // Each shortcut sets the text, which runs the watcher, then puts the cursor at the end.
        first_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageInput.setText(String.valueOf(minPage));
                pageInput.setSelection(pageInput.getText().length());
            }
        });
        last_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageInput.setText(String.valueOf(maxPage));
                pageInput.setSelection(pageInput.getText().length());
            }
        });
        original_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageInput.setText(String.valueOf(originalPage));
                pageInput.setSelection(pageInput.getText().length());
            }
        });

        pageInput.setSelection(pageInput.getText().length());
        pageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Allowing at most seven characters keeps parseInt within int range. Example:
                    // with range 1 to 20, "25" shows data_type_error formatted with 20, "12"
                    // clears the error and stores 12, and empty text shows invalid_data.
                    if (s.toString().length() > 0 && s.toString().length() < 8) {
                        int inputText = Integer.parseInt(s.toString());
                        if (inputText <= maxPage && inputText >= minPage) {
                            movePageValue = inputText;
                            pageInput.setError(null);
                        } else {
                            pageInput.setError(getContext().getString(R.string.data_type_error, maxPage));
                        }
                    } else {
                        pageInput.setError(getContext().getString(R.string.invalid_data));
                    }
                }catch (Exception e){
                    // Text that is not an integer resets the stored page to 1 but leaves the error
                    // state unchanged.
                    movePageValue = 1;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.set_page, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The target page is read from the input text, not from movePageValue.
                        // Both page numbers become 0-based indices: current page 5 and input 2
                        // give onPageSelected(4, 1). Without a listener nothing is sent, and the
                        // dialog closes in every case.
                        if(onPageSelectedListener != null) {
                            if(pageInput.getError() == null ) {
                                int pageNumber = Integer.parseInt(pageInput.getText().toString());
                                onPageSelectedListener.onPageSelected(currentPosition - 1, pageNumber - 1);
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
            // The host activity becomes the listener only if it implements OnPageSelected;
            // otherwise the field stays null and confirming sends nothing.
            onPageSelectedListener = (OnPageSelected) context;
        } catch (ClassCastException ex) {
        }
    }


    public interface OnPageSelected {
        void onPageSelected(int currentIndex,int newIndex);
    }
}
