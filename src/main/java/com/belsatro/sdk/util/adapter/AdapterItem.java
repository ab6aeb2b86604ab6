package com.belsatro.sdk.util.adapter;

import android.view.View;

import androidx.annotation.Nullable;

/**
 * One row of an {@link AdvancedAbstractAdapter}: a keyed item, a header view or a loading view.
 */
public class AdapterItem<T> {

    private final String id;
    private final int typeID;
    @Nullable
    private final T item;
    @Nullable
    private final View view;

    public AdapterItem(String id, int typeID, @Nullable T item, @Nullable View view) {
        this.id = id;
        this.typeID = typeID;
        this.item = item;
        this.view = view;
    }

    public String getID() {
        return id;
    }

    public int getTypeID() {
        return typeID;
    }

    @Nullable
    public T getItem() {
        return item;
    }

    @Nullable
    public View getView() {
        return view;
    }
}
