/*
 * Lets the user pick a whole-number scale factor from 1 to 100 for rendering an image, and
 * previews the resulting size. The dialog takes a URI from its arguments and loads that image at
 * full size through Glide only to learn its width and height; the text watcher multiplies these by
 * the scale for the preview. The gold flag from PdfPreferences decides access: without it the
 * input and the preset buttons are disabled and a purchase view is shown. The confirmed factor, or
 * a purchase request, goes back to the host activity through OnScaleFactorSelected.
 */
package velvovan.pdfpageeditor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import velvovan.pdfpageeditor.R;
import velvovan.filemanagment.preferences.PdfPreferences;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class GeneratePngFileDialog extends DialogFragment {

    /**
     * Argument key under which onNewIntent stores the image URI that onCreateDialog reads back.
     */
    public static final String
            URI_PARAM = "uri_param";

    public static final String
            TAG = "SetSplitMultiplePdfDocuments";
    private OnScaleFactorSelected onScaleFactorSelectedListener;
    private TextInputEditText scaleInput;
    private TextView pageInfo;
    private PdfPreferences pdfPreferences;
    /**
     * Pixel width of the loaded image, 0 until Glide delivers it; the text watcher skips the size
     * preview while either dimension is 0.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Pending Glide request for the size lookup, kept so onDestroyView can clear it.
     */
    private FutureTarget<Bitmap> imageInfoTarget;

    /**
     * Puts the URI in the arguments bundle, which the fragment framework keeps when it recreates
     * the dialog.
     */
    public static GeneratePngFileDialog onNewIntent(Uri uri) {
        GeneratePngFileDialog generatePngFileDialog = new GeneratePngFileDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable(URI_PARAM, uri);
        generatePngFileDialog.setArguments(bundle);
        return generatePngFileDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pdfPreferences = PdfPreferences.newInstance(getContext());
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.generate_png_dialog, null);


        scaleInput = view.findViewById(R.id.render_quality);
        Button preselect2x =  view.findViewById(R.id.preselected_2x);
        Button preselect3x =  view.findViewById(R.id.preselected_3x);
        Button preselect4x =  view.findViewById(R.id.preselected_4x);
        pageInfo =  view.findViewById(R.id.page_size);
        View purchaseView = view.findViewById(R.id.purchase_view);
        Button purchaseButton = view.findViewById(R.id.buy_golden_app);

        // The initial "1" is written before the text watcher is attached, so the dialog starts
        // with no error and the watcher does not run for it.
        scaleInput.setText("1");
        scaleInput.setSelection(scaleInput.getText().length());
        // The three presets, the text input and the hint all follow the same gold flag, so a user
        // without it can only confirm the default scale of 1.
        preselect2x.setEnabled(pdfPreferences.getGoldApp());
        preselect3x.setEnabled(pdfPreferences.getGoldApp());
        preselect4x.setEnabled(pdfPreferences.getGoldApp());
        scaleInput.setHint(pdfPreferences.getGoldApp() ? R.string.image_render_quality : R.string.image_render_quality_locked);
        purchaseView.setVisibility(pdfPreferences.getGoldApp() ? View.GONE : View.VISIBLE);
        // Shows "-" until the Glide request completes; a failed load leaves it that way.
        pageInfo.setText(getString(R.string.current_image_size_s,"-"));
        if(getArguments() != null){
            Uri uri = getArguments().getParcelable(URI_PARAM);
            getImageInfo(uri);
        }
        scaleInput.setEnabled(pdfPreferences.getGoldApp());

        // The purchase button and the whole purchase view both start the purchase flow and then
        // close the dialog.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScaleFactorSelectedListener.startPurchaseFlow();
                if(getDialog() != null){
                    getDialog().dismiss();
                }
            }
        });
        purchaseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScaleFactorSelectedListener.startPurchaseFlow();
                if(getDialog() != null){
                    getDialog().dismiss();
                }
            }
        });
        // Each preset writes its value into the input, which runs the text watcher, so the value
        // is validated and the size preview updates; then the cursor moves to the end.
        preselect2x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleInput.setText("2");
                scaleInput.setSelection(scaleInput.getText().length());
            }
        });
        preselect3x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleInput.setText("3");
                scaleInput.setSelection(scaleInput.getText().length());
            }
        });
        preselect4x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleInput.setText("4");
                scaleInput.setSelection(scaleInput.getText().length());
            }
        });
        scaleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that does not parse as an integer is caught, and the error and the preview
                // stay as they were.
                try {
                    // Accepts one to three characters, then requires a value from 1 to 100, while
                    // empty or longer text is flagged. Example: for a 600x800 image, typing 3
                    // shows "1800/2400", and typing 150 gets the scale error.
                    if (s.toString().length() > 0 && s.toString().length() <= 3) {
                        int inputText = Integer.parseInt(s.toString());
                        if (inputText >= 1 && inputText <= 100) {
                            // Before the image size arrives, a valid scale only clears the error.
                            // Once the image loads, the preview shows the unscaled size set by
                            // onResourceReady until the text changes again.
                            if(imageWidth != 0 && imageHeight != 0) {
                                String pageSize = String.valueOf(imageWidth * inputText) + "/" + String.valueOf(imageHeight * inputText);
                                pageInfo.setText(getString(R.string.current_image_size_s, pageSize));
                            }
                            scaleInput.setError(null);
                        } else {
                            scaleInput.setError(getString(R.string.scale_error));
                        }
                    } else {
                        scaleInput.setError(getString(R.string.scale_error));
                    }
                }catch (Exception e){

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The factor is sent only when the watcher left no error, so the text
                        // holds an integer from 1 to 100; it is parsed here as a float.
                        if(scaleInput.getError() == null) {
                            float scaleFactor = Float.parseFloat(scaleInput.getText().toString());
                            onScaleFactorSelectedListener.scaleFactorSelected(scaleFactor);
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

    /**
     * Does nothing when the fragment is not attached, because Glide.with needs its context.
     * Target.SIZE_ORIGINAL makes Glide report the image's own width and height rather than a
     * downscaled size. The listener supplies the values, and the future is kept only for clearing.
     */
    public void getImageInfo(Uri uri){
        if(isAdded()) {
            imageInfoTarget = Glide.with(getContext())
                    .asBitmap()
                    .load(uri)
                    .listener(new RequestListener<Bitmap>() {

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false lets Glide pass the failure on to the target; the
                            // dimensions stay 0.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            imageWidth = resource.getWidth();
                            imageHeight = resource.getHeight();
                            String pageSize = String.valueOf(resource.getWidth()) + "/" + String.valueOf(resource.getHeight());
                            // Glide calls this on its own thread: the text is set on the main thread.
                            final String imageSize = pageInfo.getContext().getString(R.string.current_image_size_s, pageSize);
                            pageInfo.post(new Runnable() {
                                @Override
                                public void run() {
                                    pageInfo.setText(imageSize);
                                }
                            });
                            // Returning false lets Glide still deliver the bitmap to the future
                            // target.
                            return false;
                        }
                    })
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

        }
    }

    /**
     * Cancels the size request and releases its full-size bitmap.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (imageInfoTarget != null) {
            Glide.with(getContext()).clear(imageInfoTarget);
        }
    }

    @Override
    public void onAttach(Context context) {
        // The host activity becomes the listener when it implements OnScaleFactorSelected;
        // otherwise the cast failure is ignored and the field stays null.
        super.onAttach(context);
        try {
            onScaleFactorSelectedListener = (OnScaleFactorSelected) context;
        } catch (ClassCastException ex) {
        }
    }



    /**
     * Implemented by the host activity: scaleFactorSelected receives the confirmed factor, and
     * startPurchaseFlow is called from the purchase view or button.
     */
    public interface OnScaleFactorSelected {
        void scaleFactorSelected(float scaleFactor);
        void startPurchaseFlow();
    }
}
