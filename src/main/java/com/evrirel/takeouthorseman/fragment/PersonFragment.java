/*
 * Shows the profile tab: picture, name, phone number and service phone, all fetched from the
 * server each time the tab becomes visible. It also holds rows that open the two agreement pages,
 * the about screen, the leasing screen and the user-info screen. getUserInfo sends two independent
 * requests; the second one gives the service row its tap action only after a number arrives.
 * Logging out, after confirmation in a dialog, clears the stored login values, closes the
 * activities through AppManager and opens a login screen chosen by network type.
 */
package com.evrirel.takeouthorseman.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.app.AppManager;
import com.evrirel.takeouthorseman.dialog.HintDialog;
import com.evrirel.takeouthorseman.model.BaseModel;
import com.evrirel.takeouthorseman.model.UserInfoModel;
import com.evrirel.takeouthorseman.request.OkHttpClientManager;
import com.evrirel.takeouthorseman.ui.AboutActivity;
import com.evrirel.takeouthorseman.ui.LeasedDeviceActivity;
import com.evrirel.takeouthorseman.ui.LoginActivity;
import com.evrirel.takeouthorseman.ui.OneKeyLoginActivity;
import com.evrirel.takeouthorseman.ui.UserInfoActivity;
import com.evrirel.takeouthorseman.ui.WebviewActivity;
import com.evrirel.takeouthorseman.utils.NetworkUtils;
import com.squareup.okhttp.Request;

public class PersonFragment extends BaseFragment {
    private RelativeLayout topBox;
    private RelativeLayout zulinBox;
    private RelativeLayout aboutBox;
    private RelativeLayout serviceBox;
    private TextView serviceText;
    private ImageView imageView;

    private TextView nameText;
    private TextView phoneText;

    private Button exitBtn;

    /**
     * Plays the same role as in HomeFragment: it tracks onHiddenChanged so that onResume skips the
     * requests while the tab is hidden.
     */
    private boolean hidden = false;

    private RelativeLayout xieyiBox;
    private RelativeLayout zhengce_box;

    @Override
    protected View initViews(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_person, null);

        topBox = view.findViewById(R.id.top_box);
        zulinBox = view.findViewById(R.id.zulin_box);
        serviceBox = view.findViewById(R.id.service_box);
        aboutBox = view.findViewById(R.id.about_box);
        serviceText = view.findViewById(R.id.service_text);

        nameText = view.findViewById(R.id.name_txt);
        phoneText = view.findViewById(R.id.phone_txt);

        imageView = view.findViewById(R.id.image);
        exitBtn = view.findViewById(R.id.logout_btn);
        xieyiBox= view.findViewById(R.id.xieyi_box);
        xieyiBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // WebviewActivity receives the page title and address as the "title" and "url"
                // extras; the row below does the same with its own page.
                Intent intent=new Intent(getActivity(),WebviewActivity.class);
                intent.putExtra("title","用户协议");
                intent.putExtra("url","http://203.0.113.10:8989/userAgreement1.html");
                startActivity(intent);

            }
        });
        zhengce_box= view.findViewById(R.id.zhengce_box);
        zhengce_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(getActivity(),WebviewActivity.class);
                intent.putExtra("title","隐私政策");
                intent.putExtra("url","http://203.0.113.10:8989/privacyAgreement.html");
                startActivity(intent);

            }
        });
        aboutBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });

        zulinBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LeasedDeviceActivity.class));
            }
        });

        topBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), UserInfoActivity.class));
            }
        });

        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog's listener runs for either button. Only confirm set to true logs out;
                // otherwise nothing happens in this listener.
                new HintDialog(getActivity(), R.style.dialog, "是否退出登录", new HintDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {

                            // All four stored values are overwritten with empty strings, not
                            // removed, before the activities are closed.
                            sharedPreferencesDB.setPhone("");
                            sharedPreferencesDB.setUserId("");
                            sharedPreferencesDB.setToken("");
                            sharedPreferencesDB.setStatus("");
                            dialog.dismiss();

                            AppManager.getInstance().finishAllActivity();

                            // On Wi-Fi the ordinary LoginActivity opens; otherwise
                            // OneKeyLoginActivity opens instead.
                            if (NetworkUtils.isWifi(getActivity())) {
                                startActivity(new Intent(getActivity(), LoginActivity.class));
                            } else {
                                startActivity(new Intent(getActivity(), OneKeyLoginActivity.class));
                            }
                        }
                    }
                }).setTitle("").setPositiveButton("确认").show();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume does not run on show or hide, so onHiddenChanged below repeats this load for
        // that path.
        if (!hidden)
            getUserInfo();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        this.hidden = hidden;
        if (!hidden)
            getUserInfo();
    }

    private void getUserInfo() {

        // Profile request. onError is empty, so a failed request leaves the profile views as they
        // were.
        OkHttpClientManager.getAsyn(requestUrl + "/servers/appRider/details", new OkHttpClientManager.ResultCallback<BaseModel<UserInfoModel>>() {
            @Override
            public void onError(Request request, Exception e) {

            }

            public void onResponse(BaseModel<UserInfoModel> model) {
                // A status of 200 is taken to mean data is non-null. A null field keeps whatever
                // the view showed before. An answer that comes after the screen is gone is dropped.
                if (model != null && getActivity() != null) {

                    if (model.status == 200) {

                        if (model.data.img != null) {
                            // Glide crops the picture to a circle and falls back to default_head
                            // if loading fails. Glide.with needs the activity, which the
                            // getActivity() check above guarantees is present.
                            Glide.with(getActivity()).load(model.data.img).apply(RequestOptions.bitmapTransform(new CircleCrop()).error(R.mipmap.default_head)).into(imageView);
                        }

                        if (model.data.name != null) {
                            nameText.setText(model.data.name);
                        }

                        if (model.data.telephone != null) {
                            phoneText.setText(model.data.telephone);
                        }

                    } else if (model.status == 401) {
                        // On 401 the login screen opens with no toast. Any other non-200 status
                        // shows the server's message text.
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                    } else {
                        Toast.makeText(getActivity(), model.message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        // Service-phone request, independent of the profile request; the two may finish in either
        // order.
        OkHttpClientManager.getAsyn(requestUrl + "/servers/appRider/serviceTelephone", new OkHttpClientManager.ResultCallback<BaseModel<String>>() {
            @Override
            public void onError(Request request, Exception e) {

            }

            public void onResponse(final BaseModel<String> response) {
                // A null response, a non-200 status or an empty number changes nothing. Until a
                // request succeeds, this code gives the service row no tap action.
                if (response != null && response.status == 200 && !TextUtils.isEmpty(response.data)) {
                    serviceText.setText(response.data);

                    // Each successful reload replaces the listener, so a tap dials the most
                    // recently received number.
                    serviceBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callPhone(response.data);
                        }
                    });

                }
            }
        });
    }

    public void callPhone(String phone) {
        // ACTION_DIAL only opens the dialer with the number filled in, for example "tel:12345".
        // The user still has to press call.
        Intent intent = new Intent(Intent.ACTION_DIAL);

        Uri data = Uri.parse("tel:" + phone);

        intent.setData(data);

        startActivity(intent);
    }

}
