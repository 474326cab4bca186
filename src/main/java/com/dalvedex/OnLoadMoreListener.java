package com.dalvedex;

/**
 * Single-method callback, so an anonymous class can implement it.
 */
public interface OnLoadMoreListener {
    /**
     * When adapter needs more data, it can call this method to load then.
     * Library user should implement related methods to load more news.
     */
    void onLoadMore();

}
