/*
 * Shows recent PDF Uris as RecyclerView rows labelled with the name RxFile.getName gives for each
 * Uri. Row clicks and more-button clicks go to two View.OnClickListeners set by the host. Before
 * calling the host, each handler tags the clicked view with the row's adapter position at click
 * time as an Integer. The host can read that position with getTag and look the Uri up through
 * getListOfDocuments. The list is held as given, not copied.
 */
package velvovan.pdfpageeditor.adapters;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import velvovan.pdfpageeditor.R;
import velvovan.filemanagment.utils.RxFile;

import java.util.List;

/**
 *  List Recent Pdf Adapter class. In charge of manage all pdf list  states.
 */
public class RecentPdfListAdapter extends RecyclerView.Adapter<RecentPdfListAdapter.ViewHolder>  {
    private List<Uri> listOfDocuments;
    private View.OnClickListener mOnItemClickListener;
    private View.OnClickListener mOnMoreClickListener;

    public RecentPdfListAdapter(List<Uri> documents){
        listOfDocuments = documents;
    }

    @Override
    public int getItemViewType(int position) {
        // A single row layout, so every position reports type 0.
        return 0;
    }

    @Override
    public RecentPdfListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        //inflate your layout and pass it to view holder
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_selected_item, parent, false);

        return new ViewHolder(v);

    }


    @Override
    public void onBindViewHolder(final RecentPdfListAdapter.ViewHolder holder, int position) {

        // Looks the Uri up by the holder's adapter position instead of the position parameter.
        final Uri pdfUri = listOfDocuments  .get(holder.getAdapterPosition());

        holder.pdfInfo.setText(RxFile.getName(holder.itemView.getContext(), pdfUri));

        holder.moreOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnMoreClickListener != null){
                    // The tag is an Integer read at click time. It is NO_POSITION (-1) if the row
                    // is no longer tied to an item.
                    view.setTag(holder.getAdapterPosition());
                    mOnMoreClickListener.onClick(view);
                }
            }
        });

        holder.itemViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnItemClickListener != null){
                    // Same position tagging as the more button, so the host tells rows apart
                    // through getTag rather than the view.
                    v.setTag(holder.getAdapterPosition());
                    mOnItemClickListener.onClick(v);
                }
            }
        });

    }

    public void setOnItemClickListener(View.OnClickListener mListener) {
        this.mOnItemClickListener = mListener;
    }

    @Override
    public int getItemCount() {
        return listOfDocuments.size();

    }


    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView pdfPage;
        TextView pdfInfo;
        ImageButton moreOption;
        View imageContainer;
        View itemViewContainer;

        ViewHolder(View view) {
            super(view);
            pdfPage = view.findViewById(R.id.image_selected);
            pdfInfo = view.findViewById(R.id.pdf_name_label);
            moreOption = view.findViewById(R.id.moreButton);
            imageContainer = view.findViewById(R.id.image_container);
            itemViewContainer = view.findViewById(R.id.list_item_container);
        }

    }

    /**
     * Returns the held list itself, so removing or adding entries through it changes the rows
     * after a notify call.
     */
    public List<Uri> getListOfDocuments(){
        return listOfDocuments;
    }

    /**
     * Only read when the more button is clicked, so it may be set before or after rows are bound.
     */
    public void setOnMoreClickListener(View.OnClickListener mOnMoreClickListener) {
        this.mOnMoreClickListener = mOnMoreClickListener;
    }
}
