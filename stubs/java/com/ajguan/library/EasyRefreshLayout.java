// Stand-in for the EasyRefreshLayout library: wraps a RecyclerView and calls onLoadMore when the user scrolls to its last row.
package com.ajguan.library;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class EasyRefreshLayout extends FrameLayout {

    public interface EasyEvent {
        void onLoadMore();

        void onRefreshing();
    }

    private final List<EasyEvent> events = new ArrayList<>();
    private boolean enablePullToRefresh = true;
    private LoadModel loadModel = LoadModel.COMMON_MODEL;
    private boolean loading;

    public EasyRefreshLayout(Context context) {
        super(context);
    }

    public EasyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Every addView variant, including inflation, ends here; a RecyclerView child gets the load-more watcher. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof RecyclerView) {
            ((RecyclerView) child).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (dy > 0 && loadModel == LoadModel.COMMON_MODEL && !loading && atLastRow(recyclerView)) {
                        loading = true;
                        for (EasyEvent event : new ArrayList<>(events)) event.onLoadMore();
                    }
                }
            });
        }
    }

    private static boolean atLastRow(RecyclerView recyclerView) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int count = recyclerView.getChildCount();
        if (adapter == null || adapter.getItemCount() == 0 || count == 0) return false;
        int last = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(count - 1));
        return last == adapter.getItemCount() - 1;
    }

    /** Stored only: pull-to-refresh is not offered. */
    public void setEnablePullToRefresh(boolean enable) {
        enablePullToRefresh = enable;
    }

    public void setLoadMoreModel(LoadModel model) {
        loadModel = model;
    }

    public void addEasyEvent(EasyEvent event) {
        events.add(event);
    }

    /** Ends the current load, so reaching the last row asks for more again. */
    public void closeLoadView() {
        loading = false;
    }
}
