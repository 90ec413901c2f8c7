/*
 * Shows the home tab: three order counters and a device list, both loaded from the server each
 * time the tab becomes visible. initViews binds the views, attaches the inherited adapter to the
 * list and wires the two tap targets. homeStatistical then sends two independent asynchronous
 * requests: one fills the counters and the other fills the list or the empty box. The hidden flag
 * lets onResume and onHiddenChanged together reload on every return to view, without loading while
 * the tab is hidden.
 */
package com.evrirel.takeouthorseman.fragment;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.model.BaseListModel;
import com.evrirel.takeouthorseman.model.BaseModel;
import com.evrirel.takeouthorseman.model.DeviceModel;
import com.evrirel.takeouthorseman.model.HomeStatisticalModel;
import com.evrirel.takeouthorseman.request.OkHttpClientManager;
import com.evrirel.takeouthorseman.ui.LeasedDeviceActivity;
import com.evrirel.takeouthorseman.ui.LoginActivity;
import com.squareup.okhttp.Request;

public class HomeFragment extends BaseDeviceFragment {
    private TextView todayText;
    private TextView totalText;
    private TextView monthText;
    private Button zulinBtn;
    private ListView listView;
    private RelativeLayout topBox;

    private TextView text;
    private ImageView image;

    /**
     * Mirrors the last onHiddenChanged value. It starts false, so the first onResume loads data.
     */
    private boolean hidden = false;

    @Override
    protected View initViews(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_home, null);

        topBox = view.findViewById(R.id.top_box);
        todayText = view.findViewById(R.id.today_num_text);
        totalText = view.findViewById(R.id.total_num_text);
        monthText = view.findViewById(R.id.month_num_text);

        zulinBtn = view.findViewById(R.id.apply_device_btn);

        listView = view.findViewById(R.id.list_view);
        text = view.findViewById(R.id.sub_text);
        image = view.findViewById(R.id.image);

        // Set before initData() runs, so that call already sees isDevicePage as false.
        isDevicePage = false;

        initData();

        emptyBox = view.findViewById(R.id.empty_box);
        listView.setAdapter(adapter);

        zulinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LeasedDeviceActivity.class));
            }
        });

        topBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCameraAndBlePermission();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Showing and hiding a fragment does not pass through onResume, so onHiddenChanged below
        // covers that path. This check covers returning from another activity.
        if(!hidden)
            homeStatistical();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        this.hidden = hidden;
        if(!hidden)
            homeStatistical();
    }

    @Override
    protected void refreshDate() {
        super.refreshDate();
        homeStatistical();
    }

    private void homeStatistical() {

        // Counters request. onError is empty, so a failure leaves the counters at their last
        // values.
        OkHttpClientManager.getAsyn(requestUrl + "/servers/appOrder/homeStatistical", new OkHttpClientManager.ResultCallback<BaseModel<HomeStatisticalModel>>() {
            @Override
            public void onError(Request request, Exception e) {

            }

            public void onResponse(BaseModel<HomeStatisticalModel> model) {
                // A 401 response comes with null data. An answer that comes after the screen is
                // gone is dropped.
                if(model != null && getActivity() != null)
                if (model.status == 200 && model.data != null) {
                    // Appending "" builds a String, so setText shows the value as text and never
                    // looks it up as a resource id.
                    todayText.setText(model.data.orderToday+"");
                    totalText.setText(model.data.ordersTotal+"");
                    monthText.setText(model.data.month+"");
                } else if (model.status == 401) {

                    // On 401 the user sees a toast and is sent to LoginActivity. Any other status,
                    // or 200 with null data, leaves the counters untouched.
                    Toast.makeText(getActivity(), "登录超时", Toast.LENGTH_SHORT).show();

                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            }
        });

        OkHttpClientManager.getAsyn(requestUrl + "/servers/merchantsRederFacility/facilityList", new OkHttpClientManager.ResultCallback<BaseListModel<DeviceModel>>() {
            @Override
            public void onError(Request request, Exception e) {
                // A failure shows the empty box with the network message and image. The adapter
                // keeps its old rows, but they stay hidden.
                listView.setVisibility(View.GONE);
                emptyBox.setVisibility(View.VISIBLE);
                text.setText("网络不稳定，请刷新");
                image.setBackgroundResource(R.mipmap.net_img);
            }

            public void onResponse(BaseListModel<DeviceModel> model) {
                // Only a non-empty list is shown. A null model, null data or zero devices,
                // whatever the status, falls to the empty box with the no-device message and
                // image.
                if (model != null && model.data != null && model.data.size() > 0) {

                    adapter.setList(model.data);
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.VISIBLE);
                    emptyBox.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    emptyBox.setVisibility(View.VISIBLE);

                    text.setText("暂无设备");
                    image.setBackgroundResource(R.mipmap.device_empty);
                }
            }

        });
    }

}
