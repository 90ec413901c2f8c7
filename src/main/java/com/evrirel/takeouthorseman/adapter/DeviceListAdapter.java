/*
 * Fills a list of device rows from DeviceModel entries. setList supplies the data, and getView
 * binds each entry's number, serial, in-use state, battery bar and use count. The find button
 * passes the entry's facilityId to the SearchDeviceListener given to setSearchDeviceListener. The
 * isDevicePage flag, fixed at construction, decides whether the use count is shown. Two helpers
 * sit beside the binding: a static check for whether the phone's Bluetooth is on, and a private
 * launcher for the system Bluetooth settings screen.
 */
package com.evrirel.takeouthorseman.adapter;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.model.DeviceModel;
import com.evrirel.takeouthorseman.utils.PhoneUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    private Context mContext;
    private SearchDeviceListener mSearchListener;
    /**
     * When true the row shows the cumulative use count; otherwise that text is hidden.
     */
    private boolean isDevicePage = false;
    /**
     * Starts empty so getCount returns 0 before setList is called.
     */
    private List<DeviceModel> list = new ArrayList<>();

    public DeviceListAdapter(Context mContext, boolean isDevicePage) {
        this.mContext = mContext;
        this.isDevicePage = isDevicePage;
    }

    public void setSearchDeviceListener(SearchDeviceListener mSearchListener) {
        this.mSearchListener = mSearchListener;
    }

    /**
     * Keeps the caller's list itself, not a copy, and must not be null because getCount calls size
     * on it. The caller must call notifyDataSetChanged after changing it.
     */
    public void setList(List<DeviceModel> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row instead of reusing convertView, so every view below is set
        // fresh and no state carries over from another position.
        convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device, null);
        /**
         * 编号
         */
        TextView numberText = convertView.findViewById(R.id.number_text);
        /**
         * 状态
         */
        TextView statusText = convertView.findViewById(R.id.status_text);
        /**
         * 百分比
         */
        TextView percentText = convertView.findViewById(R.id.percent_text);
        /**
         * 内容
         */
        TextView contentText = convertView.findViewById(R.id.content_text);
        /**
         * 使用次数
         */
        TextView useNumberText = convertView.findViewById(R.id.use_number_text);
        /**
         * 状态颜色图片
         */
        ImageView stateColorImg = convertView.findViewById(R.id.state_color_img);
        /**
         * 寻找按钮
         */
        Button findButton = convertView.findViewById(R.id.find_btn);
        /**
         * 编号
         */
        numberText.setText("编号：" + list.get(position).bluetooth);
        /**
         * 内容
         */
        contentText.setText(list.get(position).serial);
        /**
         * 状态切换
         */
        if ("1".equals(list.get(position).status)) {
            // Only the status string "1" counts as in use; any other value, null included, falls
            // to the idle branch.
            statusText.setText("使用中");
            statusText.setTextColor(mContext.getResources().getColorStateList(R.color.color_red));
            statusText.setBackgroundResource(R.drawable.red_bg3);
        } else {
            statusText.setText("空闲中");
            statusText.setTextColor(mContext.getResources().getColorStateList(R.color.color_blue));
            statusText.setBackgroundResource(R.drawable.blue_bg3);
        }
        /**
         * 百分比
         */
        percentText.setText(list.get(position).electricity + "%");


        /**
         * 使用次数
         */
        if (!TextUtils.isEmpty(list.get(position).useNumber)) {
            // An empty or null use count shows as zero uses.
            useNumberText.setText("累计使用" + list.get(position).useNumber + "次");
        } else {
            useNumberText.setText("累计使用0次");
        }

        /**
         * 电量
         */
        if (!TextUtils.isEmpty(list.get(position).electricity)) {
            // This replaces the percent text set above; with no electricity value the else branch
            // writes 0% instead.
            percentText.setText(list.get(position).electricity + "%");
            // The bar width scales 31 by the battery fraction before PhoneUtil.dip2px: for "50"
            // that is 0.5 × 31 = 15.5, and for "100" the full 31.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(PhoneUtil.dip2px((Float.parseFloat(list.get(position).electricity) / 100) * 31), RelativeLayout.LayoutParams.MATCH_PARENT);
            stateColorImg.setLayoutParams(layoutParams);
            // Colour bands are 80 and above green, 20 to 79 yellow, and below 20 red; for example
            // "85" is green and "19" red.
            if (Integer.parseInt(list.get(position).electricity) >= 80) {
                stateColorImg.setBackgroundColor(mContext.getResources().getColor(R.color.color_gree));
            } else if (Integer.parseInt(list.get(position).electricity) >= 20) {
                stateColorImg.setBackgroundColor(mContext.getResources().getColor(R.color.color_yellow));
            } else {
                stateColorImg.setBackgroundColor(mContext.getResources().getColor(R.color.color_red));
            }
        } else {
            // With no battery reading the bar keeps its inflated width and turns white.
            percentText.setText("0%");
            stateColorImg.setBackgroundColor(mContext.getResources().getColor(R.color.color_white));
        }

        if (isDevicePage) {
            useNumberText.setVisibility(View.VISIBLE);
        } else {
            useNumberText.setVisibility(View.GONE);
        }
        // position is captured for this row, so a click reports the facilityId of the entry the
        // row was built for; nothing happens when no listener is set.
        findButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mSearchListener != null) {
                    mSearchListener.search(list.get(position).facilityId);
                }
            }
        });
        return convertView;
    }

    /**
     * Receives the facilityId of the row whose find button was tapped.
     */
    public interface SearchDeviceListener {
        public void search(String id);
    }

    /**
     * Returns false both when the phone has no Bluetooth adapter and when Bluetooth is switched
     * off.
     */
    public static boolean isBluetoothEnable() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // 初始化蓝牙适配器
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) { // 检查蓝牙是否可用.
            return true;
        }
        return false;
    }

    /**
     * The new-task flag lets the settings screen start even when mContext is not an Activity; a
     * missing settings screen or any other failure is only printed, never rethrown.
     */
    private void openSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
