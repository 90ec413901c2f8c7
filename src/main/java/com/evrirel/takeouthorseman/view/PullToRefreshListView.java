/*
 * Refreshes when the list is pulled down from its top. A down touch is remembered only when the
 * first row sits at the top. On release, a drop of more than 60 dp from that point calls
 * onRefresh. onRefresh reaches the listener once, then not again until onRefreshComplete clears
 * the refreshing flag, so the caller has to call onRefreshComplete after each load.
 */
package com.evrirel.takeouthorseman.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.evrirel.takeouthorseman.utils.PhoneUtil;

/**
 * A ListView that refreshes when it is pulled down from its top.
 */
public class PullToRefreshListView extends ListView {
    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private float downY = -1;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // An empty list counts as being at the top; -1 in downY marks a gesture that began
                // elsewhere.
                boolean atTop = getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= 0);
                downY = atTop ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                if (downY >= 0 && ev.getY() - downY > PhoneUtil.dip2px(60)) {
                    onRefresh();
                }
                downY = -1;
                break;
        }
        // Every event still reaches the ListView, so scrolling and item clicks work as before.
        return super.dispatchTouchEvent(ev);
    }

    public void onRefresh() {
        if (onRefreshListener != null && !refreshing) {
            refreshing = true;
            onRefreshListener.onRefresh();
        }
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
