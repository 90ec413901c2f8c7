/*
 * Hosts the order tabs: a scrollable tab bar above a ViewPager whose three pages are OrderFragment
 * instances, one per order status. The tab bar and the pager keep each other in step through
 * currentPosition: a tab tap moves the pager, and a page change moves the tab highlight. Each time
 * this fragment is shown again, it posts the "103" bus message so that the order pages reload.
 */
package com.evrirel.takeouthorseman.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.model.RxBusModel;
import com.evrirel.takeouthorseman.request.RxBus;
import com.evrirel.takeouthorseman.utils.PhoneUtil;
import com.evrirel.takeouthorseman.view.TabBarScrollView;

import java.util.ArrayList;
import java.util.List;

public class OrderListFragment extends BaseFragment {

    private ViewPager viewPager;
    private TabBarScrollView subWidget;

    /**
     * Lives on the fragment, so it survives view rebuilds; initActions reselects it on both the
     * tab bar and the pager.
     */
    private int currentPosition;

    /**
     * Filled in onCreate rather than initViews, so rebuilding the view does not add duplicate
     * labels. Its size sets the page count.
     */
    private List<String> tabs = new ArrayList<>();

    /**
     * True only until the first onPageSelected after the view is built, so that first selection
     * moves the tab highlight without animation.
     */
    private boolean isInitView = false;

    private SubPageFragmentAdapter subPageFragmentAdapter;//ViewPager适配器

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tabs.add("全部");
        tabs.add("配送中");
        tabs.add("已完成");
    }

    @Override
    protected View initViews(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_order_list, null);

        subWidget = view.findViewById(R.id.grid_view);
        viewPager = view.findViewById(R.id.view_pager);

        subWidget.setTabBoxView(null, PhoneUtil.dip2px(40), PhoneUtil.getDisplayWidth(getActivity()));
        subWidget.setContainArrow(true);

        subPageFragmentAdapter = new SubPageFragmentAdapter(getChildFragmentManager());
        viewPager.setAdapter(subPageFragmentAdapter);

        isInitView = true;
        initActions();

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if(!hidden){
            RxBusModel rxBusModel = new RxBusModel();
            rxBusModel.setMsg("103");
            RxBus.getDefault().post(rxBusModel);
        }

    }

    private void initActions() {

        subWidget.init(getActivity(), tabs, 3, new TabBarScrollView.ClickSubNavListener() {
            @Override
            public void initTextView(TextView tvNav) {

                if (tvNav == null || tvNav.getTag() == null)
                    return;

                tvNav.setTextSize(14);
                // The tag holds the tab index. The current tab is drawn at full opacity and the
                // others at half; for example, with tab 1 current, tabs 0 and 2 get alpha 0.5.
                int position = (int) tvNav.getTag();
                tvNav.setTextColor(getResources().getColorStateList(R.color.color_white));
                if (position == currentPosition) {
                    tvNav.setAlpha(1f);
                } else {
                    tvNav.setAlpha(0.5f);
                }
            }

            @Override
            public void onClickSubNav(View v, int postion, TextView tvNav) {
                currentPosition = postion;
                // When the page actually changes, onPageSelected below also runs and moves the
                // highlight to the same tab.
                viewPager.setCurrentItem(postion, true);
            }
        });
        subWidget.selectCurrentTab(currentPosition);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {

                currentPosition = position;

                if (isInitView) {
                    subWidget.selectCurrentTabNoAnimation(currentPosition);
                    isInitView = false;
                } else {
                    subWidget.selectCurrentTab(currentPosition);
                }

            }

            public void onPageScrollStateChanged(int state) {

            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
        viewPager.setCurrentItem(currentPosition);
    }

    public class SubPageFragmentAdapter extends FragmentPagerAdapter {

        public SubPageFragmentAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Example: position 1 creates an OrderFragment with "type" 2. Indices beyond 2 fall back
         * to the index itself.
         */
        public Fragment getItem(int position) {

            Bundle bundle = new Bundle();
            Fragment fragment = new OrderFragment();
            bundle.putInt("type", position);

            if(position == 1){
                bundle.putInt("type", 2);
            }else if(position == 2){
                bundle.putInt("type", 3);
            }

            fragment.setArguments(bundle);
            return fragment;
        }

        /**
         * An empty body skips FragmentPagerAdapter's detach, so a page scrolled out of range keeps
         * its fragment and view attached.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        public int getCount() {
            // Three labels, so three pages at positions 0 to 2.
            return tabs.size();
        }
    }

}
