/*
 * Lists files as rows built in code. onCreateHolder makes a horizontal LinearLayout,
 * FileViewHolder adds a name text and a delete icon to it, and onBindRowHolder fills in the name
 * and shows the icon only in edit mode. Tapping the icon passes the file's key to the delete
 * listener; the adapter does not remove the row itself. Rows are keyed by the file key through
 * getItemKey.
 */
package com.belsatro.sdk.util.adapter;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.db.realm.model.file.BelsatroFileData;
import com.belsatro.sdk.util.BelsatroResultListener;

/**
 * List of uploaded files by name; in edit mode each row can be deleted.
 */
public class FileRecyclerAdapter extends AdvancedAbstractAdapter<BelsatroFileData, FileRecyclerAdapter.FileViewHolder> {

    /**
     * Read only at bind time, and setEdit does not notify, so a change shows once rows are bound
     * again.
     */
    private boolean edit = false;
    @Nullable
    private BelsatroResultListener<String> onFileDeleteListener;

    public FileRecyclerAdapter() {
        super();
        setColumnCount(2);
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    /**
     * Told the key of a deleted file.
     */
    public void setOnFileDeleteListener(@Nullable BelsatroResultListener<String> onFileDeleteListener) {
        this.onFileDeleteListener = onFileDeleteListener;
    }

    @Override
    protected String getItemKey(BelsatroFileData file) {
        return file.getKey();
    }

    @Override
    public FileViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        // RecyclerView layout params make the row span the list's width.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setGravity(Gravity.CENTER_VERTICAL);
        return new FileViewHolder(row);
    }

    @Override
    public void onBindRowHolder(FileViewHolder holder, int position, BelsatroFileData file) {
        // A null file shows an empty name.
        holder.name.setText(file != null ? file.getFileName() : null);
        holder.delete.setVisibility(edit ? View.VISIBLE : View.GONE);
        // The listener is set again on each bind, so a recycled holder reports the file it shows
        // now.
        holder.delete.setOnClickListener(v -> {
            // The delete listener is read at click time, so one set after binding still gets the
            // click.
            if (onFileDeleteListener != null && file != null) {
                onFileDeleteListener.onResult(file.getKey());
            }
        });
    }

    /**
     * Row of one file: its name and a delete button.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final ImageView delete;

        FileViewHolder(@NonNull LinearLayout row) {
            super(row);
            name = new TextView(row.getContext());
            name.setSingleLine(true);
            // Zero width with weight 1 gives the name the space left over by the icon, which keeps
            // the icon at the row's right end.
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            delete = new ImageView(row.getContext());
            delete.setImageResource(android.R.drawable.ic_menu_delete);
            row.addView(delete, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
