package com.jalvizo.trydate.FbGallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView that asks its Pagingable for the next page when its last item scrolls into view,
 * while more items exist and no page is loading.
 */
public class PagingGridView extends GridView {
    public interface Pagingable {
        void onLoadMoreItems();
    }

    private Pagingable pagingableListener;
    private boolean hasMoreItems;
    private boolean isLoading;

    public PagingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (hasMoreItems && !isLoading && pagingableListener != null
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    isLoading = true;
                    pagingableListener.onLoadMoreItems();
                }
            }
        });
    }

    /** The adapter as set: this grid adds no footer wrapper around it. */
    public ListAdapter getOriginalAdapter() {
        return getAdapter();
    }

    public void setPagingableListener(Pagingable listener) {
        pagingableListener = listener;
    }

    /** A page arrived (or failed); hasMoreItems says whether another can be asked for. */
    public void onFinishLoading(boolean hasMoreItems) {
        this.hasMoreItems = hasMoreItems;
        isLoading = false;
    }
}
