package com.belsatro.sdk.util.view.contest.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab bar over views that act as tabs: a click on another tab selects it and tells the listener. The
 * selected tab gets the selected colour, the others the deselected colour.
 */
public class ContestTabHeader extends LinearLayout {

    public interface SelectionListener {
        void onSelected(View selectedTab);
    }

    private final List<View> tabs = new ArrayList<>();

    private int selectedId = View.NO_ID;
    private int selectedColor;
    private int deselectedColor;

    @Nullable
    private SelectionListener selectionListener;

    public ContestTabHeader(@NonNull Context context) {
        super(context);
    }

    public ContestTabHeader(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ContestTabHeader(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addTab(View tab) {
        tabs.add(tab);
        tab.setOnClickListener(v -> {
            // A click on the selected tab changes nothing, so the listener is not told again.
            if (v.getId() == selectedId) {
                return;
            }
            select(v.getId());
            if (selectionListener != null) {
                selectionListener.onSelected(v);
            }
        });
        updateTabs();
    }

    public int getSelectedId() {
        return selectedId;
    }

    /**
     * Selects the tab with this view id without notifying the listener.
     */
    public void select(int viewId) {
        selectedId = viewId;
        updateTabs();
    }

    public void setDeselectedColor(int deselectedColor) {
        this.deselectedColor = deselectedColor;
        updateTabs();
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        updateTabs();
    }

    public void setSelectionListener(@Nullable SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    private void updateTabs() {
        for (View tab : tabs) {
            boolean selected = tab.getId() == selectedId;
            tab.setSelected(selected);
            int color = selected ? selectedColor : deselectedColor;
            if (tab instanceof ImageView) {
                ((ImageView) tab).setColorFilter(color);
            } else if (tab instanceof TextView) {
                ((TextView) tab).setTextColor(color);
            }
        }
    }
}
