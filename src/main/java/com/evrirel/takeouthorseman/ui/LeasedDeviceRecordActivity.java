/*
 * Lists the user's device-lease records in a pull-to-refresh list. initActions sets getRecord as
 * the refresh handler and then triggers a refresh. getRecord fetches the list and either fills the
 * adapter or swaps the list for an empty-state box.
 */
package com.evrirel.takeouthorseman.ui;

import android.view.View;
import android.widget.RelativeLayout;

import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.adapter.LeasedDeviceRecordAdapter;
import com.evrirel.takeouthorseman.model.BaseListModel;
import com.evrirel.takeouthorseman.model.LeaseModel;
import com.evrirel.takeouthorseman.request.OkHttpClientManager;
import com.evrirel.takeouthorseman.view.PullToRefreshListView;
import com.squareup.okhttp.Request;

public class LeasedDeviceRecordActivity extends BaseActivity {
    private PullToRefreshListView listView;
    private LeasedDeviceRecordAdapter adapter;
    private RelativeLayout emptyBox;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_leased_device_record);
        emptyBox = findViewById(R.id.empty_box);
        listView = findViewById(R.id.list_view);

        adapter = new LeasedDeviceRecordAdapter(this);
        listView.setAdapter(adapter);
    }

    @Override
    protected void initActions() {
        super.initActions();
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getRecord();
            }
        });
        // Triggers the refresh once the listener is in place, so the first load goes through the
        // same path as a pull.
        listView.onRefresh();
    }

    private void getRecord() {

        // Every path, success or error, first ends the refresh indicator so the list does not stay
        // in the loading state.
        OkHttpClientManager.getAsyn(requestUrl + "/servers/appLeaseRecord/list", new OkHttpClientManager.ResultCallback<BaseListModel<LeaseModel>>() {
            @Override
            public void onError(Request request, Exception e) {
                listView.onRefreshComplete();
                // A request error shows the empty box, the same as getting no records.
                listView.setVisibility(View.GONE);
                emptyBox.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResponse(BaseListModel<LeaseModel> model) {
                listView.onRefreshComplete();

                // A null model, null data and an empty list all lead to the same empty box. Only a
                // non-empty list replaces the adapter's rows.
                if (model != null) {
                    if (model.data != null) {
                        if (model.data.size() > 0) {
                            adapter.setList(model.data);
                            adapter.notifyDataSetChanged();
                        } else {
                            listView.setVisibility(View.GONE);
                            emptyBox.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setVisibility(View.GONE);
                        emptyBox.setVisibility(View.VISIBLE);
                    }
                } else {
                    listView.setVisibility(View.GONE);
                    emptyBox.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
