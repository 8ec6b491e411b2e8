/*
 * A dialog that lets the user choose an integer scale factor for rendering an image, given as a
 * Uri argument through onNewIntent. While the dialog is being built, it starts a Glide request for
 * the image's pixel size, and the result is stored in imageWidth and imageHeight. The text watcher
 * multiplies those by the typed scale to preview the output size. The preset buttons only set the
 * input text, so they go through the same validation. Choices are reported to the host activity,
 * which onAttach captures as OnScaleFactorSelected, and onDestroyView cancels the size request.
 */
package velvovan.filemanagment.dialog;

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

import velvovan.filemanagment.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import io.reactivex.disposables.CompositeDisposable;

public class GeneratePngFileDialog extends DialogFragment {
  public static final String TAG = "SetSplitMultiplePdfDocuments";
  public static final String URI_PARAM = "uri_param";
  /**
   * This stays null if the host activity does not implement the interface.
   */
  private OnScaleFactorSelected onScaleFactorSelectedListener;
  private CompositeDisposable compositeDisposable;
  private TextInputEditText scaleInput;
  private TextView pageInfo;
  /**
   * Both stay 0 until the size request succeeds, and the preview is skipped while either one is 0.
   */
  private int imageWidth;
  private int imageHeight;
  private FutureTarget<Bitmap> imageInfoTarget;

  public interface OnScaleFactorSelected {
    void scaleFactorSelected(float scaleFactor);

    void startPurchaseFlow();
  }

  /**
   * The Uri travels in the fragment arguments, so it is still there when the fragment is
   * recreated.
   */
  public static GeneratePngFileDialog onNewIntent(Uri uri) {
    GeneratePngFileDialog generatePngFileDialog = new GeneratePngFileDialog();
    Bundle data = new Bundle();
    data.putParcelable(URI_PARAM, uri);
    generatePngFileDialog.setArguments(data);
    return generatePngFileDialog;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    compositeDisposable = new CompositeDisposable();
  }

  @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View view = inflater.inflate(R.layout.generate_png_dialog, null);
    scaleInput = view.findViewById(R.id.render_quality);
    Button preselect_2 = view.findViewById(R.id.preselected_2x);
    Button preselect_3 = view.findViewById(R.id.preselected_3x);
    Button preselect_4 = view.findViewById(R.id.preselected_4x);
    pageInfo = view.findViewById(R.id.page_size);
    View purchaseView = view.findViewById(R.id.purchase_view);
    Button purchaseButton = view.findViewById(R.id.buy_golden_app);

    // Starts at a scale of 1 with the cursor after the text.
    scaleInput.setText("1");
    scaleInput.setSelection(scaleInput.getText().length());
    scaleInput.setHint(R.string.image_render_quality);
    // The purchase area starts hidden, and nothing here shows it again. Its click handlers are
    // still set below.
    purchaseView.setVisibility(View.GONE);
    // "-" stands in for the size until the image dimensions arrive.
    pageInfo.setText(getString(R.string.current_image_size_s, "-"));

    // Without arguments no size request is made, and the preview stays at its placeholder.
    if (getArguments() != null) {
      getImageInfo(getArguments().getParcelable(URI_PARAM));
    }

    scaleInput.setEnabled(true);

    purchaseButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onScaleFactorSelectedListener.startPurchaseFlow();
        if (getDialog() != null) {
          getDialog().dismiss();
        }
      }
    });

    purchaseView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onScaleFactorSelectedListener.startPurchaseFlow();
        if (getDialog() != null) {
          getDialog().dismiss();
        }
      }
    });

    // setText triggers the TextWatcher, so a preset also clears any error and updates the size
    // preview.
    preselect_2.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        scaleInput.setText("2");
        scaleInput.setSelection(scaleInput.getText().length());
      }
    });

    preselect_3.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        scaleInput.setText("3");
        scaleInput.setSelection(scaleInput.getText().length());
      }
    });

    preselect_4.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        scaleInput.setText("4");
        scaleInput.setSelection(scaleInput.getText().length());
      }
    });

    scaleInput.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
          // Values must be 1 to 3 characters long and parse to 1..100. For example, "0", "150" and
          // "1000" all set the error. Non-numeric text makes parseInt throw, the exception is
          // swallowed, and the previous error state stays as it was.
          if (s.toString().length() > 0 && s.toString().length() <= 3) {
            int inputText = Integer.parseInt(s.toString());
            if ((inputText >= 1) && (inputText <= 100)) {
              if (imageWidth != 0 && imageHeight != 0) {
                // Shown as width/height scaled by the factor: an 800x600 image at scale 3 gives
                // "2400/1800".
                String pageSize = String.valueOf(imageWidth * inputText)
                        + "/"
                        + String.valueOf(imageHeight * inputText);
                pageInfo.setText(getString(R.string.current_image_size_s, pageSize));
              }
              scaleInput.setError(null);
            } else {
              scaleInput.setError(getString(R.string.scale_error));
            }
          } else {
            scaleInput.setError(getString(R.string.scale_error));
          }
        } catch (Exception e) {
        }
      }

      @Override public void afterTextChanged(Editable s) {

      }
    });

    builder.setView(view).setPositiveButton(R.string.ok_dialog, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int id) {
        // The scale is passed on only when the field has no error, so the parsed text has already
        // passed the 1..100 check.
        if (scaleInput.getError() == null) {
          float scaleFactor = Float.parseFloat(scaleInput.getText().toString());
          onScaleFactorSelectedListener.scaleFactorSelected(scaleFactor);
          dialog.dismiss();
        }
      }
    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });
    return builder.create();
  }

  public void getImageInfo(Uri uri) {
    // Skipped when the fragment is not attached, because Glide.with needs a context from it.
    if (isAdded()) {
    imageInfoTarget = Glide.with(getContext()).asBitmap().load(uri).listener(new RequestListener<Bitmap>() {
      @Override public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        return false;
      }

      @Override
      public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
        // Stored so that later edits in the text watcher can preview scaled sizes.
        imageWidth = resource.getWidth();
        imageHeight = resource.getHeight();
        String pageSize = String.valueOf(resource.getWidth())
                + "/"
                + String.valueOf(resource.getHeight());
        // Glide calls this on its own thread: the text is set on the main thread.
        final String imageSize = pageInfo.getContext().getString(R.string.current_image_size_s, pageSize);
        pageInfo.post(new Runnable() {
          @Override public void run() {
            pageInfo.setText(imageSize);
          }
        });
        return false;
      }
    }).submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    }
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // If the cast fails the listener stays null.
      onScaleFactorSelectedListener = (OnScaleFactorSelected) context;
    } catch (ClassCastException castException) {
      /** The hosting activity does not implement the listener **/
    }
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Clears any subscriptions held in the composite, which outlives the view and is created once
    // in onCreate.
    compositeDisposable.clear();
    // Cancels the size request and releases its full-size bitmap.
    if (imageInfoTarget != null) {
      Glide.with(getContext()).clear(imageInfoTarget);
    }
  }
}
