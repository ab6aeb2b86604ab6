/*
 * A RecyclerView adapter over search helps: onCreateHolder inflates a row holding one text view,
 * and onBindRowHolder shows the help's term and sends taps to itemClickListener.
 */
package searchadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.convention.BelsatroSearchHelp;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;

/**
 * Chips of suggested search terms. A tap on a chip gives its search help to itemClickListener.
 */
public class SearchHelpAdapter extends AdvancedAbstractAdapter<BelsatroSearchHelp, SearchHelpAdapter.SearchHelpViewHolder> {

    /**
     * Null means taps are ignored; the field is read when the tap happens, so it can be set after
     * the rows are bound.
     */
    public BelsatroResultListener<BelsatroSearchHelp> itemClickListener;

    @Override
    public SearchHelpViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new SearchHelpViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_search_help_row, parent, false));
    }

    @Override
    public void onBindRowHolder(SearchHelpViewHolder holder, int position, BelsatroSearchHelp searchHelp) {
        holder.termText.setText(searchHelp.getTerm());
        // Rebinding replaces the listener, so a recycled chip reports the help it shows now.
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onResult(searchHelp);
            }
        });
    }

    /**
     * Keeps the term view so each bind only sets its text.
     */
    public static class SearchHelpViewHolder extends RecyclerView.ViewHolder {
        public final TextView termText;

        public SearchHelpViewHolder(View itemView) {
            super(itemView);
            termText = itemView.findViewById(R.id.search_help_row_text);
        }
    }
}
