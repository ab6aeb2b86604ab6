package com.belsatro.sdk.util.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter over one list of rows: keyed items, header views and loading views. Items can be
 * selected by id (the hash of their key), laid out in a grid, and paged with a next token.
 *
 * @param <T>  item type
 * @param <VH> holder type of the item rows
 */
public abstract class AdvancedAbstractAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MultiSelectListener {

    /**
     * Row types of the header and loading rows. Item rows use 0 or the type given to add.
     */
    public static final int TYPE_HEADER = -41;
    public static final int TYPE_SMALL_HEADER = -42;
    public static final int TYPE_LOADING = -43;
    public static final int TYPE_SMALL_LOADING = -44;

    /**
     * Told of an accepted selection change with the key of the item (null when not in the list).
     */
    public interface OnSelectListener {
        boolean onSelected(boolean isSelected, @Nullable String stringID);
    }

    protected final WeakReference<Activity> weakActivity;

    private final List<AdapterItem<T>> items = new ArrayList<>();
    private final Set<Long> selectedIds = new HashSet<>();
    @Nullable
    private Integer maxSelectCount = null;
    @Nullable
    private OnSelectListener selectListener;

    private int columnCount = 1;

    @Nullable
    private String nextToken;
    @Nullable
    private OnFetchMoreListener fetchMoreListener;

    public AdvancedAbstractAdapter() {
        this(null);
    }

    public AdvancedAbstractAdapter(@Nullable Activity activity) {
        this.weakActivity = new WeakReference<>(activity);
        // Selection goes by the holders' item ids.
        setHasStableIds(true);
    }

    public abstract VH onCreateHolder(ViewGroup parent, int viewType);

    public abstract void onBindRowHolder(VH holder, int position, T item);

    private Context getContext() {
        Activity activity = weakActivity.get();
        return activity != null ? activity : BelsatroSettings.getContext();
    }

    // region items
    /**
     * Key under which add(item) stores an item.
     */
    protected String getItemKey(T item) {
        return String.valueOf(System.identityHashCode(item));
    }

    public void add(T item) {
        add(getItemKey(item), item);
    }

    /**
     * Inserts the item at the adapter position.
     */
    public void add(int position, T item) {
        items.add(Math.min(Math.max(position, 0), items.size()), new AdapterItem<>(getItemKey(item), 0, item, null));
    }

    public void add(String key, T item) {
        add(key, item, 0);
    }

    /**
     * Appended before a trailing loading row, if there is one. An item added again under its key
     * replaces the row in place.
     */
    public void add(String key, T item, int viewType) {
        for (int i = 0; i < items.size(); i++) {
            if (CTextUtils.isSame(key, items.get(i).getID())) {
                items.set(i, new AdapterItem<>(key, viewType, item, null));
                return;
            }
        }
        int position = items.size();
        if (position > 0 && isLoadingType(items.get(position - 1).getTypeID())) {
            position--;
        }
        items.add(position, new AdapterItem<>(key, viewType, item, null));
    }

    public void remove(String key) {
        Iterator<AdapterItem<T>> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (CTextUtils.isSame(key, iterator.next().getID())) {
                iterator.remove();
            }
        }
    }

    /**
     * Removes the items and loading rows; headers stay.
     */
    public void clear() {
        Iterator<AdapterItem<T>> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (!isHeaderType(iterator.next().getTypeID())) {
                iterator.remove();
            }
        }
    }

    /**
     * Item at the adapter position; null for header and loading rows.
     */
    @Nullable
    public T getItem(int position) {
        AdapterItem<T> item = getAdapterItem(position);
        return item != null ? item.getItem() : null;
    }

    @Nullable
    public AdapterItem<T> getAdapterItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** A looping adapter reports more rows than it holds, so its positions wrap around the list. */
    private AdapterItem<T> itemAt(int position) {
        return items.get(position % items.size());
    }

    protected List<AdapterItem<T>> getAdapterItems() {
        return items;
    }

    /**
     * Number of item rows, without headers and loading rows.
     */
    public int getRealItemCount() {
        int count = 0;
        for (AdapterItem<T> item : items) {
            if (!isHeaderType(item.getTypeID()) && !isLoadingType(item.getTypeID())) {
                count++;
            }
        }
        return count;
    }

    public int getAdapterItemSize() {
        return items.size();
    }

    /**
     * Rows that are not headers: items and loading rows.
     */
    public int getRowCount() {
        return getItemCount() - getHeaderCount();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return itemAt(position).getTypeID();
    }

    @Override
    public long getItemId(int position) {
        return getItemIdForStringId(itemAt(position).getID());
    }

    public long getItemIdForStringId(String stringId) {
        return stringId != null ? stringId.hashCode() : RecyclerView.NO_ID;
    }

    private static boolean isHeaderType(int type) {
        return type == TYPE_HEADER || type == TYPE_SMALL_HEADER;
    }

    private static boolean isLoadingType(int type) {
        return type == TYPE_LOADING || type == TYPE_SMALL_LOADING;
    }
    // endregion

    // region headers
    public void addHeader(View header) {
        addHeader(getHeaderCount(), header);
    }

    /**
     * A header spans the whole row. A view that is already a header moves to the position.
     */
    public void addHeader(int position, View header) {
        addHeaderItem(position, header, TYPE_HEADER);
    }

    /**
     * A small header takes one column.
     */
    public void addSmallHeader(int position, View header) {
        addHeaderItem(position, header, TYPE_SMALL_HEADER);
    }

    private void addHeaderItem(int position, View header, int type) {
        Iterator<AdapterItem<T>> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getView() == header) {
                iterator.remove();
            }
        }
        String key = "header_" + System.identityHashCode(header);
        items.add(Math.min(Math.max(position, 0), items.size()), new AdapterItem<>(key, type, null, header));
    }

    public void clearHeaders() {
        Iterator<AdapterItem<T>> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (isHeaderType(iterator.next().getTypeID())) {
                iterator.remove();
            }
        }
    }

    public int getHeaderCount() {
        int count = 0;
        for (AdapterItem<T> item : items) {
            if (isHeaderType(item.getTypeID())) {
                count++;
            }
        }
        return count;
    }

    public EmptyHeaderViewHolder onCreateHeaderHolder(ViewGroup parent) {
        FrameLayout layout = new FrameLayout(parent.getContext());
        layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new EmptyHeaderViewHolder(layout);
    }

    /**
     * Puts the header or loading view of the row into the holder.
     */
    public void onBindHeaderVH(EmptyHeaderViewHolder holder, int position, View item) {
        if (item.getParent() == holder.layout) {
            return;
        }
        if (item.getParent() instanceof ViewGroup) {
            ((ViewGroup) item.getParent()).removeView(item);
        }
        holder.layout.removeAllViews();
        holder.layout.addView(item);
    }

    public View onCreateLoadingHeader() {
        FrameLayout layout = new FrameLayout(getContext());
        ProgressBar progressBar = new ProgressBar(getContext());
        layout.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return layout;
    }

    public View onCreateSmallLoadingHeader() {
        return onCreateLoadingHeader();
    }
    // endregion

    // region loading
    /**
     * Shows a loading row at the end of the list, or removes every loading row.
     */
    public void setLoading(boolean loading) {
        setLoading(items.size(), loading, false);
    }

    public void setLoading(int position, boolean loading) {
        setLoading(position, loading, false);
    }

    /**
     * Shows a loading row at the adapter position (one column when small), or removes every
     * loading row.
     */
    public void setLoading(int position, boolean loading, boolean small) {
        Iterator<AdapterItem<T>> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (isLoadingType(iterator.next().getTypeID())) {
                iterator.remove();
            }
        }
        if (loading) {
            View view = small ? onCreateSmallLoadingHeader() : onCreateLoadingHeader();
            String key = "loading_" + System.identityHashCode(view);
            items.add(Math.min(Math.max(position, 0), items.size()), new AdapterItem<>(key, small ? TYPE_SMALL_LOADING : TYPE_LOADING, null, view));
        }
    }

    public boolean isLoading() {
        for (AdapterItem<T> item : items) {
            if (isLoadingType(item.getTypeID())) {
                return true;
            }
        }
        return false;
    }
    // endregion

    // region grid
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    /**
     * Columns the row at the position takes: headers and loading rows the whole row, small ones
     * and items one column.
     */
    public int getColumnSize(int position) {
        int type = getItemViewType(position);
        return type == TYPE_HEADER || type == TYPE_LOADING ? columnCount : 1;
    }

    public GridLayoutManager getGridLayoutManager(Context context) {
        GridLayoutManager manager = new GridLayoutManager(context, columnCount);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return Math.min(getColumnSize(position), columnCount);
            }
        });
        return manager;
    }

    public GridLayoutManager getGridLayoutManager(Context context, int columnCount) {
        setColumnCount(columnCount);
        return getGridLayoutManager(context);
    }
    // endregion

    // region paging
    /**
     * Token of the next page; empty when there is none.
     */
    public void setNextToken(@Nullable String nextToken) {
        this.nextToken = nextToken;
    }

    public void setFetchMoreListener(@Nullable OnFetchMoreListener fetchMoreListener) {
        this.fetchMoreListener = fetchMoreListener;
    }
    // endregion

    // region selection
    public void setMaxSelectCount(@Nullable Integer maxSelectCount) {
        this.maxSelectCount = maxSelectCount;
    }

    public void setSelectListener(@Nullable OnSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public boolean isSelected(String stringId) {
        return selectedIds.contains(getItemIdForStringId(stringId));
    }

    /**
     * Selected items in list order.
     */
    public Set<T> getSelected() {
        Set<T> selected = new LinkedHashSet<>();
        for (AdapterItem<T> item : items) {
            if (item.getItem() != null && selectedIds.contains(getItemIdForStringId(item.getID()))) {
                selected.add(item.getItem());
            }
        }
        return selected;
    }

    /**
     * Selection is kept by id, so ids can be selected before their items are added. Selecting
     * beyond the max count, or a change the select listener refuses, returns false.
     */
    @Override
    public boolean onItemSelected(boolean selected, long id) {
        if (selected && maxSelectCount != null && !selectedIds.contains(id) && selectedIds.size() >= maxSelectCount) {
            return false;
        }
        if (selectListener != null) {
            String stringId = null;
            for (AdapterItem<T> item : items) {
                if (getItemIdForStringId(item.getID()) == id) {
                    stringId = item.getID();
                    break;
                }
            }
            if (!selectListener.onSelected(selected, stringId)) {
                return false;
            }
        }
        if (selected) {
            selectedIds.add(id);
        } else {
            selectedIds.remove(id);
        }
        return true;
    }
    // endregion

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (isHeaderType(viewType) || isLoadingType(viewType)) {
            return onCreateHeaderHolder(parent);
        }
        return onCreateHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AdapterItem<T> item = itemAt(position);
        if (item.getView() != null) {
            onBindHeaderVH((EmptyHeaderViewHolder) holder, position, item.getView());
            return;
        }
        onBindRowHolder((VH) holder, position, item.getItem());

        // The last item row asks for the next page once.
        int last = items.size() - 1;
        if (last > 0 && isLoadingType(items.get(last).getTypeID())) {
            last--;
        }
        if (position == last && fetchMoreListener != null && !CTextUtils.isEmpty(nextToken)) {
            String token = nextToken;
            nextToken = null;
            fetchMoreListener.onFetchMore(token);
        }
    }
}
