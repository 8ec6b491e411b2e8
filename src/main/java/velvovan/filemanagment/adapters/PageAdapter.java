/*
 * Shows a list of Page objects as cells, each with a 1-based page number, a selection highlight,
 * and either a Glide-loaded page image or a default image when the page has no image URI. Every
 * cell uses the selected_page layout, with a single view type. Taps go to the onClickImageListener
 * with the cell's current adapter position set as the view's plain tag. The adapter reads the list
 * passed in, and getListOfPages returns that same list.
 */
package velvovan.filemanagment.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import velvovan.filemanagment.R;
import velvovan.filemanagment.model.Page;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class PageAdapter extends RecyclerView.Adapter<PageAdapter.ViewHolder> {

    private int PHOTO_TYPE = 0;
    private ArrayList<Page> listOfPages;
    private View.OnClickListener onClickImageListener;

    public PageAdapter(ArrayList<Page> items) {
        listOfPages = items;
    }

    @Override
    public int getItemViewType(int position) {
        return PHOTO_TYPE;
    }

    @Override
    public PageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.selected_page, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final int type = holder.getItemViewType();
        // The size check keeps a bind for a position past the end of the list from throwing; such
        // a cell is left as it was.
        if (type == PHOTO_TYPE && position < listOfPages.size()) {
            final Page page = listOfPages.get(position);

            if (page.mIsSelected) {
                holder.mImageSelectedBackground.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE, not GONE, so the highlight keeps its space and the cell's size does
                // not change with selection.
                holder.mImageSelectedBackground.setVisibility(View.INVISIBLE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onClickImageListener != null) {
                        // The position is read at tap time, not at bind time, so it is still
                        // correct if the cell has moved since it was bound.
                        v.setTag(holder.getAdapterPosition());
                        onClickImageListener.onClick(v);
                    }
                }
            });

            // Page indexes are zero-based, so index 0 is labelled "1".
            holder.pageLabel.setText(String.valueOf(page.getPageIndex() + 1));

            if (page.pageImageUri != null) {
                holder.defaultImage.setVisibility(View.GONE);
                Glide.with(holder.itemView.getContext())
                        .load(page.pageImageUri)
                        .apply(new RequestOptions()
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                        .placeholder(R.drawable.pdf_file_small)
                                        .error(R.drawable.pdf_file_small)
                        )
                        .into(holder.mPhoto);
            } else {
                holder.defaultImage.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setOnClickImageListener(View.OnClickListener onClickImageListener) {
        this.onClickImageListener = onClickImageListener;
    }

    @Override
    public int getItemCount() {
        return listOfPages.size();
    }

    public ArrayList<Page> getListOfPages() {
        return listOfPages;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mPhoto;
        ImageView defaultImage;
        View mImageSelectedBackground;
        TextView pageLabel;

        ViewHolder(View itemView) {
            super(itemView);
            mPhoto = itemView.findViewById(R.id.image_selected);
            defaultImage = itemView.findViewById(R.id.default_image);
            mImageSelectedBackground = itemView.findViewById(R.id.image_selected_background);
            pageLabel = itemView.findViewById(R.id.page_label);
        }
    }
}
