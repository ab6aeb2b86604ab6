package com.belsatro.sdk.util.adapter;

/**
 * Asked for the next page when the last row of a paged list is shown.
 */
public interface OnFetchMoreListener {
    void onFetchMore(String nextToken);
}
