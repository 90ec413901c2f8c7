/*
 * Shows one page of orders, filtered by the status number passed in the "type" argument. The page
 * refreshes on pull-to-refresh, on every resume, and when the RxBus message "103" arrives, which
 * OrderListFragment posts each time it is shown again. The refresh listener calls getData, which
 * asks the server and then shows either the orders or the empty box.
 */
package com.evrirel.takeouthorseman.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.adapter.OrderAdapter;
import com.evrirel.takeouthorseman.model.BaseListModel;
import com.evrirel.takeouthorseman.model.OrderModel;
import com.evrirel.takeouthorseman.model.RxBusModel;
import com.evrirel.takeouthorseman.request.OkHttpClientManager;
import com.evrirel.takeouthorseman.request.RxBus;
import com.evrirel.takeouthorseman.view.PullToRefreshListView;
import com.squareup.okhttp.Request;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class OrderFragment extends BaseFragment {

    private PullToRefreshListView listView;
    private RelativeLayout emptyBox;
    private OrderAdapter adapter;//ListView的适配器

    /**
     * Sent to the server as the status query parameter. It is 0 when the argument has no "type"
     * key.
     */
    private int status = 0;

    private Disposable subscribe = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // getArguments() must be non-null here; OrderListFragment's adapter always sets a bundle
        // before handing the fragment out.
        status = bundle.getInt("type", 0);
    }

    @Override
    protected View initViews(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_order, null);

        emptyBox = view.findViewById(R.id.empty_box);
        listView = view.findViewById(R.id.list_view);

        adapter = new OrderAdapter(getActivity());
        listView.setAdapter(adapter);

        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });

        subscribe = RxBus.getDefault().toObservable(RxBusModel.class).subscribe(new Consumer<RxBusModel>() {
            @Override
            public void accept(RxBusModel rxBusModel) throws Exception {
                // Only the "103" message refreshes this page; any other message on the bus is
                // ignored.
                if(rxBusModel.getMsg().equals("103")){
                    listView.onRefresh();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes on every resume, so returning from another activity reloads the orders.
        listView.onRefresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // initViews subscribes again when the view is made anew.
        subscribe.dispose();
    }

    private void getData(){

        OkHttpClientManager.getAsyn(requestUrl + "/servers/appOrder/orderList?status="+status, new OkHttpClientManager.ResultCallback<BaseListModel<OrderModel>>() {
            @Override
            public void onError(Request request, Exception e) {
                emptyBox.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                // The refresh indicator is stopped on both outcomes. On failure the old rows stay
                // in the adapter but are hidden behind the empty box.
                listView.onRefreshComplete();
            }

            public void onResponse(BaseListModel<OrderModel> model) {
                listView.onRefreshComplete();
                if (model != null && model.data != null && model.data.size() > 0) {

                    adapter.setList(model.data);
                    adapter.notifyDataSetChanged();
                    emptyBox.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                }else{

                    // A 401 only shows a toast and leaves the list and the empty box as they were.
                    // A null model, an empty list or any other status shows the empty box.
                    if(model != null && model.status == 401){
                        Toast.makeText(getActivity(), "登录超时", Toast.LENGTH_SHORT).show();
                    }else{
                        emptyBox.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

}
