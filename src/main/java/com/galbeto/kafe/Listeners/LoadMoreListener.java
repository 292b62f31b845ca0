package com.galbeto.kafe.Listeners;

/**
 * Callback interface with a single no-argument loadMore method for implementers to fill in.
 */
public interface LoadMoreListener {
    void loadMore();
}
