package com.belsatro.sdk.activity.profile.user;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Spinner adapter of a profile field. One entry stands for "no selection"; with deselection
 * disabled that entry can't be picked from the list.
 */
public abstract class UserSpinnerAdapter<T> extends ArrayAdapter<T> {

    private int selectedTextGravity = Gravity.CENTER;
    private int selectedTextColor = Color.BLACK;
    private int normalTextColor = Color.BLACK;
    private boolean deselectionEnabled = true;

    public UserSpinnerAdapter(Context context, List<T> items) {
        super(context, android.R.layout.simple_spinner_item, items);
    }

    /**
     * Text of the item in the spinner and its list.
     */
    protected abstract String getItemText(@Nullable T item);

    /**
     * True for the entry that stands for no selection.
     */
    protected abstract boolean isNoSelection(@Nullable T item);

    public void setSelectedTextGravity(int gravity) {
        selectedTextGravity = gravity;
    }

    /**
     * Colour of the selected text shown in the spinner, and of the rows of the open list.
     */
    public void setTextColors(int selectedColor, int normalColor) {
        selectedTextColor = selectedColor;
        normalTextColor = normalColor;
    }

    public void setDeselectionEnabled(boolean deselectionEnabled) {
        this.deselectionEnabled = deselectionEnabled;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return deselectionEnabled;
    }

    @Override
    public boolean isEnabled(int position) {
        return deselectionEnabled || !isNoSelection(getItem(position));
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = bindRow(position, convertView, parent, android.R.layout.simple_spinner_item);
        UserViewHolder holder = (UserViewHolder) view.getTag();
        holder.getText().setGravity(selectedTextGravity);
        holder.getText().setTextColor(selectedTextColor);
        return view;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = bindRow(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
        UserViewHolder holder = (UserViewHolder) view.getTag();
        holder.getText().setTextColor(normalTextColor);
        return view;
    }

    /**
     * Row views carry their UserViewHolder as tag.
     */
    private View bindRow(int position, @Nullable View convertView, ViewGroup parent, int layout) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
            view.setTag(new UserViewHolder(view));
        }
        UserViewHolder holder = (UserViewHolder) view.getTag();
        holder.getText().setText(getItemText(getItem(position)));
        return view;
    }
}
