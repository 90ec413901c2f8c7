/*
 * Binds lease records into list rows through a view holder that is created once per inflated row
 * and reused through the row's tag. Each row shows the record's creation time, device count and
 * deposit, and a tap opens LeasedDeviceRecordDetailActivity with the record's id as the "id"
 * extra.
 */
package com.evrirel.takeouthorseman.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.model.LeaseModel;
import com.evrirel.takeouthorseman.ui.LeasedDeviceRecordDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class LeasedDeviceRecordAdapter extends BaseAdapter {
	private Context mContext;
	private List<LeaseModel> list = new ArrayList<>();

	public LeasedDeviceRecordAdapter(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * Stores the caller's list as is, without copying; call notifyDataSetChanged afterwards to
	 * redraw.
	 */
	public void setList(List<LeaseModel> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int i) {
		return list.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		LeaseHolder holder;
		// Only a fresh row pays for inflation and view lookups; a recycled row reuses the holder
		// saved in its tag, so every field must be set below on each call.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.leased_device_record_item, null);
			holder = new LeaseHolder();
			holder.timeText = convertView.findViewById(R.id.time_text);
			holder.numText = convertView.findViewById(R.id.num_text);
			holder.moneyText = convertView.findViewById(R.id.money_text);
			convertView.setTag(holder);
		} else {
			holder = (LeaseHolder) convertView.getTag();
		}
		holder.timeText.setText(list.get(position).createTime);
		// Appending an empty string turns deviceNmuber into text, whatever its type.
		holder.numText.setText(list.get(position).deviceNmuber+"");
		holder.moneyText.setText("设备押金:"+list.get(position).cashPledge+"元");
		// The listener is replaced on every bind, so a recycled row opens the record now at this
		// position; mContext must be an Activity because no new-task flag is added.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, LeasedDeviceRecordDetailActivity.class);
				intent.putExtra("id", list.get(position).id);
				mContext.startActivity(intent);
			}
		});

		return convertView;

	}

	class LeaseHolder {
		TextView timeText;// 时间
		TextView numText;// 设备数量
		TextView moneyText;// 设备押金
	}
}
