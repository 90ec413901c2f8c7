/*
 * Device list page. deviceStatistical loads the counts of total, free and in-use devices, the
 * remaining activation quota and the device list. It reloads on resume while visible, when the
 * page is shown again, when refreshDate fires and when the apply button is pressed. initViews sets
 * the page flag and calls initData before the list is wired, so the adapter exists by then.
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
import com.evrirel.takeouthorseman.model.DeviceStatisticalModel;
import com.evrirel.takeouthorseman.request.OkHttpClientManager;
import com.evrirel.takeouthorseman.ui.LeasedDeviceActivity;
import com.squareup.okhttp.Request;

public class DeviceFragment extends BaseDeviceFragment {
    private TextView totalText;
    private TextView text;
    private TextView freeText;
    private TextView inuseText;
    private TextView activate_text;
    private Button zulinBtn;
    private Button applyDeviceBtn;
    private ListView listView;
    private ImageView image;
    private ImageView jihuoImg;
    private RelativeLayout jihuoBox;
    /**
     * Mirrors the last onHiddenChanged value, so onResume does not load while the page is hidden.
     */
    private boolean hidden = false;// 默认参数

    @Override
    protected View initViews(LayoutInflater inflater) {
        // This local shadows the inherited view field; the inflated layout is returned directly.
        View view = inflater.inflate(R.layout.fragment_device, null);
        jihuoBox = view.findViewById(R.id.jihuo_box);
        jihuoImg = view.findViewById(R.id.jihuo_img);
        image = view.findViewById(R.id.image);
        activate_text = view.findViewById(R.id.activate_text);
        // Must come before initData, because the adapter reads it in its constructor, and initData
        // must in turn come before setAdapter below, or the adapter would be null.
        isDevicePage = true;
        initData();
        emptyBox = view.findViewById(R.id.empty_box);
        freeText = view.findViewById(R.id.free_text);
        totalText = view.findViewById(R.id.total_num_text);
        inuseText = view.findViewById(R.id.in_use_text);
        zulinBtn = view.findViewById(R.id.recharge_btn);
        listView = view.findViewById(R.id.list_view);
        text = view.findViewById(R.id.sub_text);
        applyDeviceBtn = view.findViewById(R.id.apply_device_btn);
        listView.setAdapter(adapter);
        zulinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LeasedDeviceActivity.class));
            }
        });
        jihuoBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jihuo();
            }
        });
        // This button also serves as the refresh button after a network error, when the list's
        // onError relabels it.
        applyDeviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceStatistical();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!hidden){
            deviceStatistical();
        }
    }

    @Override
    protected void refreshDate() {
        super.refreshDate();
        deviceStatistical();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        // Reloads only when the page becomes visible, not when it is hidden.
        if (!hidden) {
            deviceStatistical();
        }
    }

    /**
     * Fires two independent GETs; their callbacks can arrive in either order.
     */
    private void deviceStatistical() {
        OkHttpClientManager.getAsyn(requestUrl + "/servers/merchantsRederFacility/facilityStatistical",
                new OkHttpClientManager.ResultCallback<BaseModel<DeviceStatisticalModel>>() {

                    // On failure the counts keep their previous values.
                    @Override
                    public void onError(Request request, Exception e) {
                    }

                    @Override
                    public void onResponse(final BaseModel<DeviceStatisticalModel> response) {
                        if (response != null && response.data != null) {
                            totalText.setText(response.data.sumNumber + "");
                            freeText.setText(response.data.leisureNumber + "");
                            inuseText.setText(response.data.employNumber + "");
                            activate_text.setText("剩余可激活设备数量：" + response.data.activate);
                            // Feeds jihuo: a value of 0 here makes the next activation tap show
                            // the dialog instead of scanning.
                            activate = response.data.activate;
                        } else if (response != null && response.status == 401) {
                            Toast.makeText(getActivity(), "登录超时", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        OkHttpClientManager.getAsyn(requestUrl + "/servers/merchantsRederFacility/facilityList",
                new OkHttpClientManager.ResultCallback<BaseListModel<DeviceModel>>() {

                    @Override
                    public void onError(Request request, Exception e) {
                        // A network error shows the empty box with a refresh prompt; the list's
                        // visibility is left as it was.
                        emptyBox.setVisibility(View.VISIBLE);
                        image.setBackgroundResource(R.mipmap.net_img);
                        applyDeviceBtn.setVisibility(View.VISIBLE);
                        applyDeviceBtn.setText("刷新");
                        text.setText("网络不稳定，请刷新");
                    }

                    @Override
                    public void onResponse(final BaseListModel<DeviceModel> response) {
                        if (response != null && response.data != null &&
                                response.data.size() > 0) {
                            adapter.setList(response.data);
                            adapter.notifyDataSetChanged();
                            emptyBox.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        } else {
                            emptyBox.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            image.setBackgroundResource(R.mipmap.device_empty);
                            text.setText("暂无设备");
                        }
                    }
                });
    }

}
