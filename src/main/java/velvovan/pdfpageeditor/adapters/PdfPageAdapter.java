/*
 * Binds a list of Page objects to RecyclerView cards showing a thumbnail, a 1-based page label, a
 * moved marker and a selected or unselected toggle. The highlight overlay follows
 * SelectableAdapter's per-position selection, which is kept apart from each Page's render flag.
 * Clicks reach the host through a ClickListener and a more-button View.OnClickListener. Holders
 * keep the ClickListener given at creation, while the page container handler reads the adapter's
 * field at click time. The adapter holds the caller's list itself, so callers' changes show after
 * a notify call.
 */
package velvovan.pdfpageeditor.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import velvovan.pdfpageeditor.R;
import velvovan.filemanagment.adapters.SelectableAdapter;
import velvovan.filemanagment.model.Page;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

/**
 *  Pdf Page Adapter class. In charge of manage all pdf page states.
 */
public class PdfPageAdapter extends SelectableAdapter<PdfPageAdapter.ViewHolder> {
    /**
     * Not copied. getPages returns this same list.
     */
    private ArrayList<Page> listOfPages;
    /**
     * The only view type returned, so every holder passes the type check in onBindViewHolder.
     */
    private int PDF_TYPE = 0;
    private ViewHolder.ClickListener clickListener;
    private View.OnClickListener onMoreClickListener;

    public PdfPageAdapter(ArrayList<Page> pages){
        listOfPages = pages;
    }


    @Override
    public int getItemViewType(int position) {
        return PDF_TYPE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        //inflate your layout and pass it to view holder
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.selected_image, parent, false);
        // The holder stores the listener current now. A later setClickListener reaches it only
        // through the page container handler.
        return new ViewHolder(v, clickListener);

    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (holder.getItemViewType() == PDF_TYPE) {
            // A position past the list end leaves the holder showing whatever it was last bound
            // to.
            if (position < listOfPages.size()) {
                final Page page = listOfPages.get(position);
                final Context context = holder.itemView.getContext();
                // getPageIndex is zero-based, so index 0 shows as page 1 through the page_value
                // format string.
                int pageValue = page.getPageIndex() + 1;

                holder.pageLabel.setText(context.getString(R.string.page_value,pageValue));


                // Equal values mean the page sits where it started. For example, index 2 with
                // moved page 2 hides the marker, and moved page 4 shows it.
                if(page.getPageIndex() == page.getMovedPage()){
                    holder.pageMoved.setVisibility(View.GONE);

                }else{
                    holder.pageMoved.setVisibility(View.VISIBLE);
                }

                // getRenderPage drives the check state, the text and the icon together. A page not
                // to be rendered shows as unselected with the remove icon.
                holder.fileSelected.setChecked(page.getRenderPage());

                if(page.getRenderPage()){
                    holder.fileSelected.setText(R.string.selected);
                    holder.fileSelected.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle, 0, 0, 0);

                }else{
                    holder.fileSelected.setText(R.string.unselected);
                    holder.fileSelected.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pdf_remove, 0, 0, 0);
                }



                if (page.getPageImageUri() != null) {
                    // Shows ic_pdf_page while loading and ic_pdf_error if the load fails, cropped
                    // to fill the view.
                    Glide.with(context)
                            .load(page.getPageImageUri())
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.ic_pdf_page)
                                    .error(R.drawable.ic_pdf_error)
                                    .centerCrop())
                            .into(holder.pdfPage);
                } else {
                    // A load still running for the holder's previous page is cancelled first.
                    Glide.with(context).clear(holder.pdfPage);
                    holder.pdfPage.setImageResource(R.drawable.ic_pdf_page);

                }

                // Listeners are set again on every bind so they capture this bind's page. The view
                // tag hands the page itself to the listener, as pages shown unrendered have no image Uri.
                holder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(onMoreClickListener != null){
                            v.setTag(page);
                            onMoreClickListener.onClick(v);
                        }
                    }
                });

                // Uses the holder's adapter position at click time, so it stays right after items
                // move without being rebound.
                holder.pageContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // NO_POSITION means the holder is no longer tied to an item, for example
                        // during removal. The click is then dropped.
                        if (clickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                            clickListener.onItemClicked(holder.getAdapterPosition());
                        }
                    }
                });



                // Highlight the item if it's selected
                if (isSelected(position)) {
                    // isSelected comes from SelectableAdapter by position, not from the Page's
                    // render flag.
                    holder.selectedOverlay.setVisibility(View.VISIBLE);
                } else {
                    holder.selectedOverlay.setVisibility(View.GONE);
                }
            }
        }
    }



    public void setClickListener(ViewHolder.ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnMoreClickListener(View.OnClickListener onMoreClickListener) {
        this.onMoreClickListener = onMoreClickListener;
    }

    @Override
    public int getItemCount() {
       // A null list shows as zero items instead of throwing.
       if(listOfPages != null){
           return listOfPages.size();
       }else{
           return 0;
       }
    }


    /**
     * Holds the card's views and forwards whole-card clicks and long clicks to its ClickListener
     * with the adapter position at click time.
     */
    static public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView pdfPage;
        TextView pageLabel;
        CheckedTextView fileSelected;
        ImageView pageMoved;

        ImageButton moreButton;
        View pageContainer;
        View selectedOverlay;

        private ClickListener listener;

        ViewHolder(View view, ClickListener listener) {
            super(view);
            pdfPage = view.findViewById(R.id.pdf_selected);
            pageMoved = view.findViewById(R.id.image_moved);
            pageLabel = view.findViewById(R.id.page_label);
            fileSelected = view.findViewById(R.id.file_selected);
            moreButton = view.findViewById(R.id.moreButton);
            pageContainer = view.findViewById(R.id.page_container);
            selectedOverlay = view.findViewById(R.id.selected_overlay);


            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClicked(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false when no listener is set leaves the long click unconsumed.
            return listener != null && listener.onItemLongClicked(getAdapterPosition());
        }


        /**
         * Implemented by the host. onItemLongClicked's return value tells the view whether the
         * long click was consumed.
         */
        public interface ClickListener {
            void onItemClicked(int position);

            boolean onItemLongClicked(int position);
        }
    }

    /**
     * Returns the adapter's own list, so edits to it change the cards after a notify call. When no
     * list was given, a new empty list is returned, and changes to it affect nothing.
     */
    public ArrayList<Page> getPages(){
       if(listOfPages != null){
           return listOfPages;
       }else{
           return new ArrayList<>();
       }
    }
}
