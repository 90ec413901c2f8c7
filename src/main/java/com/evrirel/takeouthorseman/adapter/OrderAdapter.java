/*
 * Binds OrderModel entries into order rows using a view holder kept in each row's tag. Every row
 * shows the order id and seal time. The status string picks the state label and colour, the pickup
 * and unlock times, and whether the unlock-person box is shown. For a completed order the
 * unlockPeople code decides whether the unlocker is labelled merchant, rider or user, followed by
 * the nickname. Tapping a row opens OrderDetailActivity with the order id in the "id" extra.
 */
package com.evrirel.takeouthorseman.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.model.OrderModel;
import com.evrirel.takeouthorseman.ui.OrderDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Replaced wholesale by setList; starts empty so the list shows no rows until data arrives.
	 */
	private List<OrderModel> list = new ArrayList<>();

	public OrderAdapter(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * No copy is made and no refresh is triggered; the caller must call notifyDataSetChanged.
	 */
	public void setList(List<OrderModel> list) {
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
		OrderHolder viewHolder;
		// Views are looked up once per inflated row and kept in the tag, so recycled rows skip
		// findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_order, null);
			viewHolder = new OrderHolder();
			viewHolder.ordernumberText = convertView.findViewById(R.id.order_number_text);
			viewHolder.stateText = convertView.findViewById(R.id.order_state_text);
			viewHolder.closetText = convertView.findViewById(R.id.close_time_text);
			viewHolder.qucanText = convertView.findViewById(R.id.take_food_time_text);
			viewHolder.openText = convertView.findViewById(R.id.open_time_text);
			viewHolder.openPeopleText = convertView.findViewById(R.id.open_people_text);
			viewHolder.line2 = convertView.findViewById(R.id.line2);
			viewHolder.line3 = convertView.findViewById(R.id.line3);
			viewHolder.line2_2 = convertView.findViewById(R.id.line2_2);
			viewHolder.line3_2 = convertView.findViewById(R.id.line3_2);
			viewHolder.line4 = convertView.findViewById(R.id.line4);
			viewHolder.qucanImg = convertView.findViewById(R.id.take_food_time_view);
			viewHolder.openImg = convertView.findViewById(R.id.open_time_view);
			viewHolder.openPeopleImg = convertView.findViewById(R.id.open_people_view);
			viewHolder.openTimeBox = convertView.findViewById(R.id.open_time_view_box);
			viewHolder.openPeopleBox = convertView.findViewById(R.id.open_people_box);
			viewHolder.qucanBox = convertView.findViewById(R.id.take_food_time_box);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (OrderHolder) convertView.getTag();
		}
		viewHolder.ordernumberText.setText("订单编号：" + list.get(position).id);
		viewHolder.closetText.setText("封闭时间：" + list.get(position).sealTime);
		// Only statuses "2" and "3" set the state, time and unlock views. For any other value
		// these views keep whatever the recycled row last showed. A completed order shows the
		// unlock-person box and its line again after a delivering order hid them.
		switch (list.get(position).status) {
		// Delivering: the order has a pickup time but no unlock yet, so the unlock time reads as
		// none and the unlock-person box and its line are hidden.
		case "2": {
			viewHolder.stateText.setTextColor(mContext.getResources().getColorStateList(R.color.color_blue));
			viewHolder.openPeopleBox.setVisibility(View.GONE);
			viewHolder.openImg.setBackgroundResource(R.drawable.circle_blue);
			viewHolder.stateText.setText("配送中");
			viewHolder.line3_2.setVisibility(View.GONE);
			viewHolder.qucanText.setText("取餐时间：" + list.get(position).takeMealTime);
			viewHolder.openText.setText("解封时间：暂无");
			break;
		}
		case "3": {
			viewHolder.stateText.setTextColor(mContext.getResources().getColorStateList(R.color.color_text8));
			viewHolder.stateText.setText("已完成");
			viewHolder.openPeopleBox.setVisibility(View.VISIBLE);
			viewHolder.line3_2.setVisibility(View.VISIBLE);
			viewHolder.qucanText.setText("取餐时间：" + list.get(position).takeMealTime);
			viewHolder.openText.setText("解封时间：" + list.get(position).unlockTime);
			// unlockPeople "1" is labelled merchant and "2" rider; any other value is labelled
			// user. An empty or null nickname leaves only the label.
			if (list.get(position).unlockPeople.equals("1")) {
				viewHolder.openPeopleText.setText("解封人：商家：" + (!TextUtils.isEmpty(list.get(position).nickname) ? list.get(position).nickname
						: ""));
			} else if (list.get(position).unlockPeople.equals("2")) {
				viewHolder.openPeopleText.setText("解封人：骑手：" + (!TextUtils.isEmpty(list.get(position).nickname) ? list.get(position).nickname
						: ""));
			} else {
				viewHolder.openPeopleText.setText("解封人：用户：" + (!TextUtils.isEmpty(list.get(position).nickname) ? list.get(position).nickname
						: ""));
			}
			break;
		}
		}
		// Set again on every bind so a recycled row opens the order now at its position; mContext
		// must be an Activity because no new-task flag is added.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, OrderDetailActivity.class);
				intent.putExtra("id", list.get(position).id);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Holds the row's views, found once at inflation, so rebinding a recycled row avoids repeated
	 * lookups.
	 */
	class OrderHolder {
		TextView ordernumberText;// 订单编号
		TextView stateText;// 订单状态
		TextView closetText;// 封闭时间
		TextView qucanText;// 取餐时间
		TextView openText;// 解封时间
		TextView openPeopleText;// 解封人
		View line2;
		View line3;
		View line2_2;
		View line3_2;
		View line4;
		ImageView qucanImg;
		ImageView openImg;
		ImageView openPeopleImg;
		RelativeLayout openTimeBox;
		RelativeLayout openPeopleBox;
		RelativeLayout qucanBox;
	}
}
