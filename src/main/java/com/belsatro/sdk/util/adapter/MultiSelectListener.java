package com.belsatro.sdk.util.adapter;

/**
 * Told when a row is selected or deselected; returns false to refuse the change.
 */
public interface MultiSelectListener {
    boolean onItemSelected(boolean selected, long id);
}
