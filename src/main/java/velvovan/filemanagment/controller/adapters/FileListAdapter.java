/*
 * Binds a list of FileListItem entries to RecyclerView rows, in either a grid or a list layout
 * chosen by the isGridType flag. Each bind picks an icon and the visible fields by the kind of
 * item: a directory, an image, an svg, a pdf or any other file. For images it also starts a
 * full-size bitmap request to show pixel dimensions. Checkbox state is always read back from the
 * static MarkedItemList. Clicks go through setCheckedItem, which updates that list and then calls
 * the NotifyItemChecked listener, so setNotifyItemCheckedListener must be called before any row
 * can be clicked.
 */
package velvovan.filemanagment.controller.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import velvovan.filemanagment.R;
import velvovan.filemanagment.adapters.FileAdapter;
import velvovan.filemanagment.controller.NotifyItemChecked;
import velvovan.filemanagment.helpers.FileUtil;
import velvovan.filemanagment.model.DialogProperties;
import velvovan.filemanagment.model.FileListItem;
import velvovan.filemanagment.model.MarkedItemList;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the item list by reference and never copies it, so the caller must notify the adapter when
 * it changes that list.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder> {

  private int GRID_TYPE = 0;
  private int LIST_TYPE = 1;
  private ArrayList<FileListItem> listItem;
  private View.OnClickListener onClickListener;
  private boolean isGridType;
  private DialogProperties properties;
  private NotifyItemChecked notifyItemChecked;

  private Context context;

  @Override
  public int getItemViewType(int position) {
    // Every row shares one view type, taken from the current flag. After setGridType, rows only
    // switch layout once they are bound again.
    return isGridType ? GRID_TYPE : LIST_TYPE;
  }

  public FileListAdapter(ArrayList<FileListItem> listItem, Context context, DialogProperties properties, boolean isGridType) {
    this.listItem = listItem;
    this.context = context;
    this.properties = properties;
    this.isGridType = isGridType;
  }

  @Override
  public FileListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    ViewHolder holder;
    // Both layouts are wrapped by the same ViewHolder, so each one must contain every id that the
    // holder looks up.
    if (viewType == GRID_TYPE) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.dialog_file_item_grid, parent, false);
      holder = new ViewHolder(v);
    } else {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.dialog_file_list_item, parent, false);
      holder = new ViewHolder(v);
    }
    return holder;
  }

  @Override public void onBindViewHolder(final FileListAdapter.ViewHolder holder, final int position) {
    // The list is indexed by the bound position, which is set even while updates are pending.
    // The same value is captured for the click tag below.
    final FileListItem item = listItem.get(position);
    // Loads still held for the holder's previous file are cancelled, and their bitmaps released,
    // so they cannot write onto this row.
    Glide.with(context).clear(holder.fileTypeIcon);
    // A null sizeTarget means no dimension request is pending. The identity check in
    // onResourceReady depends on this field being replaced or cleared on every bind.
    if (holder.sizeTarget != null) {
      Glide.with(context).clear(holder.sizeTarget);
      holder.sizeTarget = null;
    }
    if (item.isDirectory()) {
      // The match is on a case-sensitive prefix, so "Pictures", "Images" and "Downloads" get
      // special icons, while "pictures" gets the generic folder icon.
      if (item.getFilename().startsWith("Picture") || item.getFilename().startsWith("Image")) {
        holder.fileTypeIcon.setImageResource(R.drawable.ic_folder_pictures);
      } else if (item.getFilename().startsWith("Download")) {
        holder.fileTypeIcon.setImageResource(R.drawable.ic_folder_downloads);
      } else if (item.getFilename().startsWith("Music")) {
        holder.fileTypeIcon.setImageResource(R.drawable.ic_folder_music);
      } else {
        holder.fileTypeIcon.setImageResource(R.drawable.ic_folder_icon);
      }
      // Directories show no checkbox and no sizes, so the later checked-state code has nothing
      // visible to update for them.
      holder.fileMark.setVisibility(View.GONE);
      holder.pictureSize.setVisibility(View.GONE);
      holder.fileSize.setVisibility(View.GONE);
    } else if (FileAdapter.isImageType(item)) {
      File file = new File(item.getLocation());
      // Loads a thumbnail of the image file into the icon, falling back to the generic file icon
      // if decoding fails.
      Glide.with(context).load(Uri.fromFile(file)).apply(new RequestOptions().error(R.drawable.ic_file))
          .into(holder.fileTypeIcon);
      // Image rows always show the checkbox, whatever selection_type is, unlike the svg, pdf and
      // other branches.
      holder.fileMark.setVisibility(View.VISIBLE);
      holder.pictureSize.setVisibility(View.VISIBLE);
      holder.fileSize.setVisibility(View.VISIBLE);
      holder.fileSize.setText(FileUtil.getFileSize(holder.itemView.getContext(), new File(item.getLocation())));

      // Load the bitmap at original size to show its dimensions
      holder.sizeTarget = Glide.with(holder.itemView.getContext())
              .asBitmap()
              .load(Uri.fromFile(file))
              .listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model,
                    Target<Bitmap> target, boolean isFirstResource) {
                  // Returning false leaves failure handling to Glide, and the size text keeps
                  // whatever it showed before.
                  return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model,
                    final Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                  // Glide calls this on its own thread: the text is set on the main thread, if the
                  // holder still shows this file by then.
                  final String imageData = holder.itemView.getContext().getString(
                          R.string.photo_width_height_info,
                          resource.getWidth(), resource.getHeight());
                  holder.pictureSize.post(new Runnable() {
                    @Override
                    public void run() {
                      // If the holder was rebound in the meantime, sizeTarget now holds a
                      // different request or null, so a late result for the old file is dropped.
                      if (holder.sizeTarget == target)
                        holder.pictureSize.setText(imageData);
                    }
                  });
                  return false;
                }
              })
              .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

    } else if (item.getFilename().endsWith("svg")) {
      holder.fileTypeIcon.setImageResource(R.drawable.svg_file);
      // When selection_type is 1, this file kind gets no checkbox.
      if (properties.selection_type == 1) {
        holder.fileMark.setVisibility(View.GONE);
      } else {
        holder.fileMark.setVisibility(View.VISIBLE);
      }
      holder.pictureSize.setVisibility(View.GONE);
      holder.fileSize.setVisibility(View.VISIBLE);
      holder.fileSize.setText(FileUtil.getFileSize(holder.itemView.getContext(), new File(item.getLocation())));
    } else if (isPdfType(item)) {
      if (properties.selection_type == 1) {
        holder.fileMark.setVisibility(View.GONE);
      } else {
        holder.fileMark.setVisibility(View.VISIBLE);
      }
      holder.pictureSize.setVisibility(View.GONE);
      holder.fileSize.setVisibility(View.VISIBLE);
      holder.fileSize.setText(FileUtil.getFileSize(holder.itemView.getContext(), new File(item.getLocation())));
      Glide.with(holder.itemView.getContext()).load("")
              .apply(new RequestOptions().error(R.drawable.file_pdf)).into(holder.fileTypeIcon);
    } else {
      holder.fileTypeIcon.setImageResource(R.drawable.ic_file);
      if (properties.selection_type == 1) {
        holder.fileMark.setVisibility(View.GONE);
      } else {
        holder.fileMark.setVisibility(View.VISIBLE);
      }
      holder.pictureSize.setVisibility(View.GONE);
      holder.fileSize.setVisibility(View.VISIBLE);
      holder.fileSize.setText((FileUtil.getFileSize(holder.itemView.getContext(), new File(item.getLocation()))));
    }
    holder.fileTypeIcon.setContentDescription(item.getFilename());
    holder.name.setText(item.getFilename());
    // New formatters are built on each bind. "hh:mm aa" is a 12-hour clock with a marker, so 14:05
    // prints as 02:05 plus the locale's PM text.
    SimpleDateFormat sdate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    SimpleDateFormat stime = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
    // getTime is treated as milliseconds since the epoch, as the Date constructor requires.
    Date date = new Date(item.getTime());
    // This uses the type the holder was created with, not the current flag, so it always agrees
    // with the inflated layout.
    if (holder.getItemViewType() == GRID_TYPE) {
      holder.lastTimeEdited.setVisibility(View.GONE);
    } else {
      holder.lastTimeEdited.setVisibility(View.VISIBLE);
      holder.lastTimeEdited.setText(context.getString(R.string.last_edited) + sdate.format(date) + ", " + stime.format(date));
    }

    if (holder.fileMark.getVisibility() == View.VISIBLE) {
      if (MarkedItemList.hasItem(item.getLocation())) {
        holder.fileMark.setChecked(true);
      } else {
        holder.fileMark.setChecked(false);
      }
    }

    // Both the checkbox and the item's own flag are reset from MarkedItemList on every bind, which
    // keeps recycled rows in step with the shared selection.
    holder.fileMark.setChecked(MarkedItemList.hasItem(item.getLocation()));
    item.setMarked(MarkedItemList.hasItem(item.getLocation()));

    holder.fileMark.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setCheckedItem(item);
      }
    });

    // Row clicks do nothing until setOnItemClickListener has been called, and that includes no
    // toggling. Before forwarding, the view is tagged with the bound position so the listener can
    // find the item.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (onClickListener != null) {
          v.setTag(position);
          onClickListener.onClick(v);
          // A click on a file row also toggles its mark, while a click on a directory is only
          // forwarded.
          if (!item.isDirectory()) {
            setCheckedItem(item);
          }
        }
      }
    });
  }

  private boolean isPdfType(FileListItem item) {
    // Only lower-case and all-caps extensions count, so "a.Pdf" is shown with the generic file
    // icon.
    return item.getFilename().endsWith(".pdf") || item.getFilename().endsWith(".PDF");
  }

  public void setGridType(boolean isGridType) {
    this.isGridType = isGridType;
  }

  /**
   * The item's flag is flipped first, and the list update follows the new value. selection_mode 1
   * adds the item to the selection, and any other mode goes through addSingleFile. Unmarking
   * removes the item by its location.
   */
  private void setCheckedItem(FileListItem item) {
    item.setMarked(!item.isMarked());
    if (item.isMarked()) {
      if (properties.selection_mode == 1) {
        MarkedItemList.addSelectedItem(item);
      } else {
        MarkedItemList.addSingleFile(item);
      }
    } else {
      MarkedItemList.removeSelectedItem(item.getLocation());
    }
    notifyItemChecked.notifyCheckBoxIsClicked();
  }

  public void setOnItemClickListener(View.OnClickListener onClickListener) {
    this.onClickListener = onClickListener;
  }

  @Override
  public long getItemId(int i) {
    // Item ids are just positions, so an id changes whenever items are inserted or removed before
    // it.
    return i;
  }

  @Override
  public int getItemCount() {
    return listItem.size();
  }

  public ArrayList<FileListItem> getListItem() {
    return listItem;
  }

  public void setNotifyItemCheckedListener(NotifyItemChecked notifyItemChecked) {
    this.notifyItemChecked = notifyItemChecked;
  }

  /**
   * sizeTarget holds the pending full-size dimension request for the file this holder currently
   * shows.
   */
  public class ViewHolder extends RecyclerView.ViewHolder {
    public TextView name;
    public TextView lastTimeEdited;
    public ImageView fileTypeIcon;
    public CheckBox fileMark;
    TextView pictureSize;
    TextView fileSize;
    FutureTarget<Bitmap> sizeTarget;

    public ViewHolder(View itemView) {
      super(itemView);
      name = itemView.findViewById(R.id.fname);
      lastTimeEdited = itemView.findViewById(R.id.ftype);
      fileTypeIcon = itemView.findViewById(R.id.image_type);
      fileMark = itemView.findViewById(R.id.file_mark);
      pictureSize = itemView.findViewById(R.id.picture_size);
      fileSize = itemView.findViewById(R.id.file_size);
    }
  }
}
