/*
 * Builds a horizontal strip of equal-width TextView tabs inside a FrameLayout, with an optional
 * indicator view laid over the bottom of the frame. setTabBoxView and setContainArrow must come
 * before init, which sets the tab width from totalWidth and the visible count and rebuilds the
 * tabs. Selecting passes every tab to initTextView, moves the indicator to the tab's offset and
 * scrolls so the previous tab sits at the left edge. A tab click reports to onClickSubNav first,
 * then selects.
 */
package com.evrirel.takeouthorseman.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of text tabs, each tagged with its index, with an optional bar under the current one.
 */
public class TabBarScrollView extends HorizontalScrollView {
    private final FrameLayout frame;
    private final LinearLayout tabBox;
    private final List<TextView> tabs = new ArrayList<>();
    private View arrow;
    private boolean containArrow;
    private int tabHeight;
    private int totalWidth;
    private int tabWidth;
    private ClickSubNavListener listener;

    public TabBarScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        frame = new FrameLayout(context);
        tabBox = new LinearLayout(context);
        frame.addView(tabBox);
        addView(frame);
    }

    /**
     * arrow is the view drawn under the current tab, or null for a plain bar.
     */
    public void setTabBoxView(View arrow, int height, int width) {
        this.arrow = arrow;
        this.tabHeight = height;
        this.totalWidth = width;
    }

    public void setContainArrow(boolean containArrow) {
        this.containArrow = containArrow;
    }

    public void init(Context context, List<String> titles, int visibleCount, ClickSubNavListener listener) {
        this.listener = listener;
        // Example: width 1080 with 4 visible out of 6 titles gives 270 px tabs. Math.max(1, ...)
        // keeps an empty title list from dividing by zero.
        tabWidth = totalWidth / Math.max(1, Math.min(visibleCount, titles.size()));
        tabBox.removeAllViews();
        tabs.clear();
        for (int i = 0; i < titles.size(); i++) {
            final TextView tv = new TextView(context);
            tv.setText(titles.get(i));
            tv.setGravity(Gravity.CENTER);
            tv.setTag(i);
            final int index = i;
            tv.setOnClickListener(v -> {
                listener.onClickSubNav(v, index, tv);
                selectCurrentTab(index);
            });
            tabBox.addView(tv, new LinearLayout.LayoutParams(tabWidth, tabHeight));
            tabs.add(tv);
        }
        // Without containArrow, no indicator is added, and select never moves one.
        if (containArrow) {
            if (arrow == null) {
                arrow = new View(context);
                arrow.setBackgroundColor(Color.WHITE);
            }
            // The indicator is added only once, so a repeated init keeps its first width.
            if (arrow.getParent() == null) {
                // The bar is as wide as a tab and a twentieth of its height, at least 2 px: 80 px
                // tabs give a 4 px bar.
                frame.addView(arrow, new FrameLayout.LayoutParams(tabWidth, Math.max(2, tabHeight / 20), Gravity.BOTTOM));
            }
        }
    }

    public void selectCurrentTab(int position) {
        select(position, true);
    }

    public void selectCurrentTabNoAnimation(int position) {
        select(position, false);
    }

    private void select(int position, boolean animate) {
        for (TextView tv : tabs) {
            listener.initTextView(tv);
        }
        // The tab's left edge, because every tab has the same width: tab 3 of 270 px tabs starts
        // at 810.
        int x = position * tabWidth;
        if (arrow != null && containArrow) {
            if (animate) {
                arrow.animate().translationX(x).setDuration(200).start();
            } else {
                arrow.setTranslationX(x);
            }
        }
        if (animate) {
            // Scrolling to one tab width before x keeps the previous tab in view.
            // HorizontalScrollView clamps negative targets, so tab 0 scrolls to the start.
            smoothScrollTo(x - tabWidth, 0);
        } else {
            scrollTo(x - tabWidth, 0);
        }
    }

    public interface ClickSubNavListener {
        void initTextView(TextView tvNav);

        void onClickSubNav(View v, int position, TextView tvNav);
    }
}
