/*
 * Shows a list of files as rows or grid cells, chosen by the layout preference read at
 * construction, with a folder, file-type or thumbnail icon, name, optional size, and an edit time
 * in list mode only. Each bind reuses a recycled holder, so every view that one kind of row
 * changes is set again by the other kinds. Image rows may start a background Glide request for the
 * full-size bitmap to show its width and height. Taps go to the onItemClicked listener with the
 * row position in a tag, long presses to the holder's ClickListener, and selection state comes
 * from the SelectableAdapter base.
 */
package velvovan.filemanagment.adapters;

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
import velvovan.filemanagment.helpers.FileUtil;
import velvovan.filemanagment.model.FileListItem;
import velvovan.filemanagment.preferences.FileExplorerPreferences;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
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

import org.apache.commons.io.FilenameUtils;

public class FileAdapter extends SelectableAdapter<FileAdapter.ViewHolder> {


    /**
     * Seeded from the grid-layout preference and read by getItemViewType, so every row has the
     * same view type at any moment.
     */
    private boolean isGridType;
    private int GRID_TYPE = 0;
    private int LIST_TYPE = 1;
    private View.OnClickListener onItemClicked;
    private ArrayList<FileListItem> listItem;
    private Context context;
    private FileExplorerPreferences fileExplorerPreferences;
    /**
     * Handed to each holder when it is created, so it must be set before the first rows are
     * created to reach them.
     */
    private ViewHolder.ClickListener clickListener;
    private RequestManager requestManager;

    public FileAdapter(ArrayList<FileListItem> items, Context context, FileExplorerPreferences fileExplorerPreferences, RequestManager requestManager) {
        listItem = items;
        this.context = context;
        isGridType = fileExplorerPreferences.getGridLayout();
        this.fileExplorerPreferences = fileExplorerPreferences;
        this.requestManager = requestManager;
    }

    @Override
    public int getItemViewType(int position) {
        return isGridType ? GRID_TYPE : LIST_TYPE;
    }

    @Override
    public FileAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        if (viewType == GRID_TYPE) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.svg_file_item_grid, parent, false);
            holder = new ViewHolder(v, clickListener);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.svg_file_item, parent, false);
            holder = new ViewHolder(v, clickListener);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final FileAdapter.ViewHolder holder, final int position) {
        // The position is read from the holder, and the click listener below keeps this value from
        // bind time.
        final int adapterPosition = holder.getAdapterPosition();
        FileListItem item = listItem.get(adapterPosition);
        // A size request still held for the holder's previous file is cancelled, and its bitmap
        // released, so it cannot write onto this row.
        if (holder.sizeTarget != null) {
            requestManager.clear(holder.sizeTarget);
            holder.sizeTarget = null;
        }
        if (isSelected(adapterPosition)) {
            holder.fileSelected.setVisibility(View.VISIBLE);
        } else {
            holder.fileSelected.setVisibility(View.GONE);
        }
        // A new listener is set on every bind, so a recycled row never keeps the previous file's
        // position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClicked != null) {
                    // The position is stored under the R.id.fname tag key, so the listener must
                    // read it with that same key.
                    v.setTag(R.id.fname,adapterPosition);
                    onItemClicked.onClick(v);
                    // The checkbox is updated after the listener runs, so a selection change the
                    // listener makes shows at once.
                    if (isSelected(adapterPosition)) {
                        holder.fileSelected.setVisibility(View.VISIBLE);
                    } else {
                        holder.fileSelected.setVisibility(View.GONE);
                    }
                }
            }
        });

        if (item.isDirectory()) {
            int drawableID;
            // Only the name's start is matched, and the match is case-sensitive: "Pictures" and
            // "Images2" get the pictures icon, but "pictures" gets the plain folder icon.
            if (item.getFilename().startsWith("Picture") || item.getFilename().startsWith("Image")) {
                drawableID = R.drawable.ic_folder_pictures;
            } else if (item.getFilename().startsWith("Download")) {
                drawableID = R.drawable.ic_folder_downloads;
            } else if (item.getFilename().startsWith("Music")) {
                drawableID = R.drawable.ic_folder_music;
            } else {
                drawableID = R.drawable.ic_folder_icon;
            }

            // Folders show no extension label, size or dimensions, whatever the preferences say.
            holder.imageLabel.setVisibility(View.GONE);
            holder.fileSize.setVisibility(View.GONE);
            holder.pictureSize.setVisibility(View.GONE);

            Glide.with(holder.itemView.getContext())
                    .load("")
                    .apply(new RequestOptions().error(drawableID))
                    .into(holder.fileTypeIcon);
        } else if (isImageType(item)) {
            final File file = new File(item.getLocation());

            requestManager.load(Uri.fromFile(file))
                    .apply(new RequestOptions().
                            placeholder(R.drawable.ic_image)
                            .error(R.drawable.ic_broken_image)
                    )
                    .into(holder.fileTypeIcon);

            holder.imageLabel.setVisibility(View.VISIBLE);
            holder.pictureSize.setVisibility(View.VISIBLE);

            // The size is computed on every bind of the row.
            if (fileExplorerPreferences.getShowFileSize()) {
                holder.fileSize.setVisibility(View.VISIBLE);
                String fileSize = FileUtil.getFileSize(holder.itemView.getContext(), new File(item.getLocation()));
                holder.fileSize.setText(fileSize);
            } else {
                holder.fileSize.setVisibility(View.GONE);
            }
            // The extension comes without its dot, e.g. "photo.jpg" gives "jpg".
            holder.imageLabel.setText(FilenameUtils.getExtension(item.getFilename()));
            if (fileExplorerPreferences.showPhotoDimensions()) {
                holder.pictureSize.setVisibility(View.VISIBLE);
                // The placeholder stays if the load fails, because onLoadFailed changes nothing.
                holder.pictureSize.setText("-/-");
                // The request is stored on the holder, so the next bind can clear it and the
                // callback can check that it is still current.
                holder.sizeTarget = Glide.with(holder.itemView.getContext())
                        .asBitmap()
                        .load(Uri.fromFile(file))
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // Returning false lets Glide finish the failed request in its
                                // normal way.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, final Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // Glide calls this on its own thread: the text is set on the main
                                // thread, if the holder still shows this file by then.
                                final String imageData = holder.itemView.getContext().getString(R.string.photo_width_height_info, resource.getWidth(), resource.getHeight());
                                holder.pictureSize.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (holder.sizeTarget == target)
                                            holder.pictureSize.setText(imageData);
                                    }
                                });
                                // Returning false lets the request complete normally with the
                                // bitmap.
                                return false;
                            }
                        })
                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
            } else {
                holder.pictureSize.setVisibility(View.GONE);
            }

        } else {
            // Files that are not folders or images still set the extension label's text, but it
            // stays hidden.
            holder.imageLabel.setVisibility(View.GONE);
            holder.pictureSize.setVisibility(View.GONE);

            if (fileExplorerPreferences.getShowFileSize()) {
                holder.fileSize.setVisibility(View.VISIBLE);
                String fileSize = FileUtil.getFileSize(holder.itemView.getContext(), new File(item.getLocation()));
                holder.fileSize.setText(fileSize);
            } else {
                holder.fileSize.setVisibility(View.GONE);
            }
            holder.imageLabel.setText(FilenameUtils.getExtension(item.getFilename()));
            // A thumbnail load still running for the holder's previous file is cancelled first.
            requestManager.clear(holder.fileTypeIcon);
            holder.fileTypeIcon.setImageResource(FileUtil.getFileIcon(item.getFilename()));
        }
        holder.fileTypeIcon.setContentDescription(item.getFilename());

        holder.name.setText(item.getFilename());
        // The holder's type is the one it was created with, so it follows the layout in use when
        // the holder was created.
        int type = holder.getItemViewType();
        if (type == LIST_TYPE) {
            // The date uses the pattern day/month/four-digit year and the time a 12-hour clock
            // with AM/PM, and the two are joined by a comma after the last_edited string.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            SimpleDateFormat formatTime = new SimpleDateFormat("hh:mm aa", Locale.getDefault());

            Date date = new Date(item.getTime());
            holder.lastTimeEdited.setText(context.getString(R.string.last_edited) + formatter.format(date) + ", " + formatTime.format(date));
            holder.lastTimeEdited.setVisibility(View.VISIBLE);
        } else {
            holder.lastTimeEdited.setVisibility(View.GONE);
        }
    }

    /**
     * Only an all-lower-case or all-upper-case suffix matches: "a.JPG" and "a.webp" count as
     * images, but "a.Jpg" and "a.gif" do not and get the generic file icon.
     */
    public static boolean isImageType(FileListItem item) {
        return item.getFilename().endsWith(".png")
                || item.getFilename().endsWith(".jpeg")
                || item.getFilename().endsWith(".webp")
                || item.getFilename().endsWith(".jpg")
                || item.getFilename().endsWith(".PNG")
                || item.getFilename().endsWith(".JPEG")
                || item.getFilename().endsWith(".WEBP")
                || item.getFilename().endsWith(".JPG");
    }

    public void setOnItemClicked(View.OnClickListener onItemClicked) {
        this.onItemClicked = onItemClicked;
    }

    public void setClickListener(ViewHolder.ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Only the flag changes, so later getItemViewType calls return the new type; this method sends
     * no change notification itself.
     */
    public void setGridType(boolean gridType) {
        isGridType = gridType;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when items are inserted or removed before
        // it.
        return position;
    }

    @Override
    public int getItemCount() {
        return listItem.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        TextView name;
        TextView lastTimeEdited;
        ImageView fileTypeIcon;
        CheckBox fileSelected;
        TextView imageLabel;
        TextView pictureSize;
        TextView fileSize;
        /**
         * Holds the pending dimension request for the file this holder shows, or null when none is
         * pending.
         */
        FutureTarget<Bitmap> sizeTarget;

        ClickListener listener;

        ViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            name = itemView.findViewById(R.id.fname);
            // The view with id ftype holds the edit-time text.
            lastTimeEdited = itemView.findViewById(R.id.ftype);
            fileTypeIcon = itemView.findViewById(R.id.image_type);
            imageLabel = itemView.findViewById(R.id.image_label);
            pictureSize = itemView.findViewById(R.id.picture_size);
            fileSize = itemView.findViewById(R.id.file_size);
            fileSelected = itemView.findViewById(R.id.file_selected);
            this.listener = listener;
            // The holder is its own long-click handler, and it forwards the position to the
            // listener it was given.
            itemView.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            // With no listener, false is returned, so the long press is not consumed.
            return listener != null && listener.onItemLongClicked(getAdapterPosition());
        }

        public interface ClickListener {
            boolean onItemLongClicked(int position);
        }
    }

    /**
     * Returns the same list passed to the constructor, so changes made through it are what the
     * adapter reads next.
     */
    public ArrayList<FileListItem> getListItem() {
        return listItem;
    }
}
