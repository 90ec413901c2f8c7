/*
 * Runs the app's main screen: a bottom bar whose four content tabs switch between four fragments,
 * plus a scan button that starts the device flow. The scan flow goes in order: request
 * permissions, make sure Bluetooth and the location service are on and a location fix exists, open
 * the QR scanner, ask the server for the device MAC, ask it for the order state, then connect over
 * BLE through BleUtil. BLE outcomes come back as EventBus events, which lead to order create or
 * cancel requests and a "100" message on RxBus. The shared electricity field carries the latest
 * battery reading into those requests. At start it also asks the server for a newer version and
 * can show a download dialog that ProgressChangeEvent updates.
 */
package com.evrirel.takeouthorseman.ui;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.clj.fastble.BleManager;
import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.dialog.UpdateDialog;
import com.evrirel.takeouthorseman.event.CloseResultEvent;
import com.evrirel.takeouthorseman.event.ConnectFailEvent;
import com.evrirel.takeouthorseman.event.ElectricityResultEvent;
import com.evrirel.takeouthorseman.event.InstallApkEvent;
import com.evrirel.takeouthorseman.event.LocationResultEvent;
import com.evrirel.takeouthorseman.event.OpenResultEvent;
import com.evrirel.takeouthorseman.event.ProgressChangeEvent;
import com.evrirel.takeouthorseman.event.SearchResultEvent;
import com.evrirel.takeouthorseman.fragment.DeviceFragment;
import com.evrirel.takeouthorseman.fragment.HomeFragment;
import com.evrirel.takeouthorseman.fragment.OrderListFragment;
import com.evrirel.takeouthorseman.fragment.PersonFragment;
import com.evrirel.takeouthorseman.model.BaseModel;
import com.evrirel.takeouthorseman.model.RxBusModel;
import com.evrirel.takeouthorseman.model.UpdateModel;
import com.evrirel.takeouthorseman.request.OkHttpClientManager;
import com.evrirel.takeouthorseman.request.RxBus;
import com.evrirel.takeouthorseman.utils.BleUtil;
import com.evrirel.takeouthorseman.utils.CommonUtil;
import com.evrirel.takeouthorseman.utils.InstallApkUtil;
import com.evrirel.takeouthorseman.utils.LocationUtil;
import com.squareup.okhttp.Request;
import com.tbruyelle.rxpermissions3.RxPermissions;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the one click listener for all five bottom tabs and as the subscriber for the BLE,
 * location, install and progress events handled below.
 */
public class MainActivity extends CheckPermissionsActivity implements View.OnClickListener {

    HomeFragment homeFragment;
    OrderListFragment orderListFragment;
    PersonFragment personFragment;
    DeviceFragment deviceFragment;
    /**
     * Time of the last back press that showed the exit hint. It starts at 0, so the first press
     * always gives a gap above 2000 ms and only shows the hint.
     */
    private long exitTime;

    /**
     * Bundle keys for the fragment references. onSaveInstanceState writes them and initBase reads
     * them back with the same keys.
     */
    private static final String KEY_HOME_FRAGMENT = "key_home_fragment";
    private static final String KEY_DEVICE_FRAGMENT = "key_device_fragment";
    private static final String KEY_ORDER_FRAGMENT = "key_order_fragment";
    private static final String KEY_MY_FRAGMENT = "key_my_fragment";

    private LinearLayout mTabHome;
    private LinearLayout mTabMy;
    private LinearLayout mTabDevice;
    private LinearLayout mTabScan;
    private LinearLayout mTabOrder;

    private ImageButton mHomeImg;
    private ImageButton mDeviceImg;
    private ImageButton mMyImg;
    private ImageButton mScanImg;
    private ImageButton mOrderImg;

    private TextView mHomeText;
    private TextView mDeviceText;
    private TextView mOrderText;
    private TextView mMyText;

    /**
     * fragmentArray, ivArray, tvArray, resIdYes and resIdNo are parallel arrays indexed by tab
     * position: 0 home, 1 device, 2 order list, 3 person. The scan tab has no entry because it
     * opens no fragment.
     */
    private Fragment[] fragmentArray;//存放Fragment的数组
    private ImageView[] ivArray;//存放ImageView的数组
    private TextView[] tvArray;//存放TextView的数组
    /**
     * Icons for the selected state. resIdNo holds the unselected icons in the same index order.
     */
    private int[] resIdYes;
    private int[] resIdNo;
    /**
     * Built on the first InstallApkEvent and reused afterwards, including when request code 2020
     * retries the install.
     */
    private InstallApkUtil installApkUtil;
    /**
     * These three stay null until showDownloadDialog runs, and onProgressChange checks for that.
     */
    private Dialog downLoadDialog;
    private ProgressBar progressBar;
    private TextView text_progress;
    /**
     * Battery value from the latest open, close or electricity event. createOrder and orderCancel
     * send it, so it must be set before either of them is called.
     */
    String electricity = "";

    /**
     * Request codes for the enable-Bluetooth prompt and the location settings screen.
     * onActivityResult handles both.
     */
    public static final int REQUEST_CODE_BLUETOOTH = 6002;
    public static final int REQUEST_CODE_LOCATION = 6003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initBase(Bundle savedInstanceState) {
        super.initBase(savedInstanceState);
        if (savedInstanceState == null) {
            //第一次启动时Fragment不存在，需要new并且添加到FragmentManager里
            homeFragment = new HomeFragment();
            deviceFragment = new DeviceFragment();
            orderListFragment = new OrderListFragment();
            personFragment = new PersonFragment();
            // All four fragments go into the same container in one transaction. After that,
            // setSelect only shows and hides them and never replaces them, so each fragment keeps
            // its view and state.
            getSupportFragmentManager().beginTransaction().add(R.id.home_container, homeFragment)
                    .add(R.id.home_container, deviceFragment).add(R.id.home_container, orderListFragment)
                    .add(R.id.home_container, personFragment).commit();
        } else {
            //不是第一次启动，从FragmentManager找到并赋值，销毁前会保存Fragment状态
            homeFragment = (HomeFragment) getSupportFragmentManager().getFragment(savedInstanceState, KEY_HOME_FRAGMENT);
            deviceFragment = (DeviceFragment) getSupportFragmentManager().getFragment(savedInstanceState, KEY_DEVICE_FRAGMENT);
            orderListFragment = (OrderListFragment) getSupportFragmentManager().getFragment(savedInstanceState, KEY_ORDER_FRAGMENT);
            personFragment = (PersonFragment) getSupportFragmentManager().getFragment(savedInstanceState, KEY_MY_FRAGMENT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //保存Fragment引用，供重建时在initBase中取回
        FragmentManager fm = getSupportFragmentManager();
        // Each fragment is stored only if it is attached, because FragmentManager.putFragment
        // throws for a fragment that is not in this manager. A fragment that was skipped comes
        // back as null in initBase.
        if (homeFragment != null && homeFragment.isAdded()) {
            fm.putFragment(outState, KEY_HOME_FRAGMENT, homeFragment);
        }
        if (deviceFragment != null && deviceFragment.isAdded()) {
            fm.putFragment(outState, KEY_DEVICE_FRAGMENT, deviceFragment);
        }
        if (orderListFragment != null && orderListFragment.isAdded()) {
            fm.putFragment(outState, KEY_ORDER_FRAGMENT, orderListFragment);
        }
        if (personFragment != null && personFragment.isAdded()) {
            fm.putFragment(outState, KEY_MY_FRAGMENT, personFragment);
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_main);
        mTabHome = findViewById(R.id.id_tab_kecheng);
        mTabDevice = findViewById(R.id.id_tab_lunwen);
        mTabMy = findViewById(R.id.id_tab_my);
        mTabScan = findViewById(R.id.id_tab_qiye);
        mTabOrder = findViewById(R.id.id_tab_shichang);

        mHomeImg = findViewById(R.id.id_tab_chat_btn);
        mDeviceImg = findViewById(R.id.id_tab_friend_btn);
        mMyImg = findViewById(R.id.id_tab_address_btn);
        mScanImg = findViewById(R.id.id_tab_qiye_btn);
        mOrderImg = findViewById(R.id.id_tab_shichang_btn);

        mHomeText = findViewById(R.id.course_text);
        mDeviceText = findViewById(R.id.paper_text);
        mOrderText = findViewById(R.id.shichang_text);
        mMyText = findViewById(R.id.personal_text);

        // The array takes the fragment fields as they are right now, so initBase must already have
        // assigned them.
        fragmentArray = new Fragment[]{homeFragment, deviceFragment, orderListFragment, personFragment};
        resIdYes = new int[]{R.mipmap.home_h_img, R.mipmap.divice_h_img, R.mipmap.order_h_img, R.mipmap.shop_h_img};
        resIdNo = new int[]{R.mipmap.home_n_img, R.mipmap.device_n_img, R.mipmap.order_n_img, R.mipmap.shop_n_img};
        tvArray = new TextView[]{mHomeText, mDeviceText, mOrderText, mMyText};
        // The image order here is home, device, order, my. It matches fragmentArray, not the order
        // of the findViewById calls above.
        ivArray = new ImageView[]{mHomeImg, mDeviceImg, mOrderImg, mMyImg};

        // Shows the home tab on start and hides the other three.
        setSelect(0);

        // Checks the server for a newer app version each time the views are built.
        update();
    }


    @Override
    protected void initActions() {
        mTabDevice.setOnClickListener(this);
        mTabMy.setOnClickListener(this);
        mTabHome.setOnClickListener(this);
        mTabScan.setOnClickListener(this);
        mTabOrder.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Tab ids map to array indexes, not to their place in the layout: id_tab_my gives 3 and
        // id_tab_shichang gives 2, because fragmentArray holds the order list at 2 and the person
        // page at 3. id_tab_qiye changes no tab and starts the permission and scan chain instead.
        switch (v.getId()) {
            case R.id.id_tab_kecheng:
                setSelect(0);
                break;
            case R.id.id_tab_lunwen:
                setSelect(1);
                break;
            case R.id.id_tab_my:
                setSelect(3);
                break;
            case R.id.id_tab_qiye:
                checkCameraAndBlePermission();
                break;
            case R.id.id_tab_shichang:
                setSelect(2);
                break;
            default:
                break;
        }
    }

    /**
     * 把当前选中的 Tab 设为选中状态，并更新内容区域
     *
     * @param i 选中的 Tab 下标
     */
    private void setSelect(int i) {
        // A single transaction shows the chosen fragment and hides the other three. For example,
        // setSelect(2) shows orderListFragment, hides indexes 0, 1 and 3, and gives only the order
        // tab its selected icon and blue text. An index outside 0 to 3 hides all four.
        FragmentManager fm = getSupportFragmentManager(); //调用Fragment管理器
        FragmentTransaction ft = fm.beginTransaction();//开启一个Fragment事务
        for (int j = 0; j < 4; j++) {
            if (i == j) {
                //显示选中的Fragment，并修改选中图片和字体颜色
                ft.show(fragmentArray[j]);
                ivArray[j].setBackgroundResource(resIdYes[j]);
                tvArray[j].setTextColor(getResources().getColorStateList(R.color.color_blue2));
            } else {
                //隐藏未选中的Fragment，并修改未选中图片和字体颜色
                ft.hide(fragmentArray[j]);
                ivArray[j].setBackgroundResource(resIdNo[j]);
                tvArray[j].setTextColor(getResources().getColorStateList(R.color.color_text4));
            }
        }
        ft.commit();// 提交一个事务

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The capture, Bluetooth and location cases return early, so only request code 2020
            // and unknown codes reach super.onActivityResult.
            case CustomCaptureActivity.REQUEST_CODE_CAPTURE:
                if (resultCode == RESULT_OK) {
                    String scanResult = data.getStringExtra("SCAN_RESULT");
                    // A scan is accepted only if it starts with the expected prefix and splitting
                    // on "=" gives exactly two parts. The part after "=" is the device number. For
                    // example, "prefix?id=123" gives ["prefix?id", "123"] and getMac("123"), while
                    // a value with a second "=" gives three parts and is rejected.
                    if (scanResult != null && scanResult.startsWith("http://iot.vendor.example") && scanResult.split("=").length == 2) {
                        getMac(scanResult.split("=")[1]);
                    } else {
                        Toast.makeText(getApplicationContext(), "无效的设备编号", Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            case REQUEST_CODE_BLUETOOTH:
                // After the user turns on Bluetooth, this runs the same location-service check as
                // openBluetoothAndLocation. It always starts a fresh location request, and
                // LocationResultEvent then opens the scanner.
                if (resultCode == RESULT_OK) {
                    if (CommonUtil.isLocServiceEnable(this)) {
                        showLoading("获取定位信息中....");
                        LocationUtil.getInstance().startLocation(this, true);
                    } else {
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_LOCATION);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "请打开蓝牙", Toast.LENGTH_SHORT).show();
                }
                return;
            case REQUEST_CODE_LOCATION:
                // resultCode is not checked here. The location service state is queried again
                // instead, since returning from the settings screen does not show whether the user
                // turned it on.
                if (CommonUtil.isLocServiceEnable(this)) {
                    showLoading("获取定位信息中....");
                    LocationUtil.getInstance().startLocation(this, true);
                } else {
                    Toast.makeText(getApplicationContext(), "请打开定位", Toast.LENGTH_SHORT).show();
                }
                return;
            case 2020: {
                // canRequestPackageInstalls exists only from API 26, so on older versions this
                // case does nothing. The install is retried only if permission was granted and an
                // InstallApkUtil already exists.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    if (getPackageManager().canRequestPackageInstalls()) {
                        if (installApkUtil != null) {
                            installApkUtil.install();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "未授权无法安装最新版本", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A second press within 2000 ms exits. For example, a press at 10000 ms shows the hint
            // and stores 10000. A press at 11500 ms (gap 1500) sends the user to the home screen
            // and ends the process. A press at 12500 ms instead (gap 2500) shows the hint again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                System.exit(0);
            }
            // Consuming the back key means the default back handling never runs for this activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(OpenResultEvent event) {
        // On success the loading indicator stays up with new text until orderCancel gets its
        // server reply, and that reply hides it.
        if (event.isSuccess) {
            showLoading("解封中");
            electricity = event.battery;
            orderCancel(event.mac);
        } else {
            hideLoading();
            Toast.makeText(getApplicationContext(), event.msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(CloseResultEvent event) {
        // On success no server request is made; only the "100" message is posted to RxBus.
        if (event.isSuccess) {
            electricity = event.battery;
            RxBusModel rxBusModel = new RxBusModel();
            rxBusModel.setMsg("100");
            RxBus.getDefault().post(rxBusModel);
        } else {
            hideLoading();
            Toast.makeText(getApplicationContext(), event.msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ConnectFailEvent event) {
        Toast.makeText(getApplicationContext(), "连接设备失败，请重试", Toast.LENGTH_SHORT).show();
        hideLoading();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(LocationResultEvent event) {
        // A location fix leads straight to the scanner. The loading indicator shown while locating
        // is hidden in both cases.
        if (event.isSuccess()) {
            scanQrCode();
        } else {
            Toast.makeText(getApplicationContext(), "定位失败，请重试", Toast.LENGTH_SHORT).show();
        }
        hideLoading();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SearchResultEvent event) {
        // Only a successful search shows its message. A failed one just hides the loading
        // indicator.
        if (event.isSuccess) {
            Toast.makeText(getApplicationContext(), event.msg, Toast.LENGTH_SHORT).show();
        }
        hideLoading();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ElectricityResultEvent event) {
        // The battery reading must be stored before createOrder, because createOrder sends the
        // field's current value.
        if (event.isSuccess) {
            electricity = event.battery;
            createOrder(event.mac);
        }
        hideLoading();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(InstallApkEvent event) {
        // The util is created with the first event's apkPath. Later events reuse that instance and
        // ignore their own path.
        if (installApkUtil == null) {
            installApkUtil = new InstallApkUtil(this, event.apkPath);
        }
        installApkUtil.install();
    }

    public void scanQrCode() {
        Intent intent = new Intent(getApplicationContext(), CustomCaptureActivity.class);
        // With SINGLE_TOP and CLEAR_TOP, an existing scanner instance is brought forward and
        // reused instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // onActivityResult handles the scan result under this request code.
        startActivityForResult(intent, CustomCaptureActivity.REQUEST_CODE_CAPTURE);

    }


    private void checkCameraAndBlePermission() {
        RxPermissions rxPermissions = new RxPermissions(this);
        // RxPermissions.request sends one boolean, which is true only when all seven permissions
        // are granted. Denying any one of them gives the toast.
        rxPermissions.request(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    if (granted) {
                        openBluetoothAndLocation();
                    } else {
                        Toast.makeText(getApplicationContext(), "该功能需要相关权限，请同意授予", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void openBluetoothAndLocation() {
        // Three checks run in order: Bluetooth on, then location service on, then a cached
        // location fix. Each missing step starts the matching prompt or request, and its result
        // path continues the chain from onActivityResult or LocationResultEvent.
        if (!BleManager.getInstance().isBlueEnable()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_CODE_BLUETOOTH);
        } else {
            if (!CommonUtil.isLocServiceEnable(this)) {
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_LOCATION);
            } else {
                // With a cached fix the scanner opens at once. Without one, the scanner waits for
                // LocationResultEvent.
                if (LocationUtil.getInstance().getLocationInfo() == null) {
                    showLoading("获取定位信息中....");
                    LocationUtil.getInstance().startLocation(getApplicationContext(), true);
                } else {
                    scanQrCode();
                }
            }
        }
    }


    private void getMac(String bluetooth) {
        // Sends the scanned device number to the server, which returns the MAC. Only status 200
        // with non-null data moves on to orderExists. Other statuses show the server's message,
        // and a null model or null data stops silently.
        OkHttpClientManager.getAsyn(requestUrl + "/servers/merchantsRederFacility/selectMAC?bluetooth=" + bluetooth, new OkHttpClientManager.ResultCallback<BaseModel<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                hideLoading();
            }

            @Override
            public void onResponse(BaseModel<String> baseModel) {
                hideLoading();
                if (baseModel != null) {
                    if (baseModel.status == 200) {
                        if (baseModel.data != null) {
                            orderExists(baseModel.data);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), baseModel.message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void createOrder(String mac) {
        Log.e("test", "electricity==" + electricity);
        // Sends the battery reading and the MAC as facilityId. Both parameters are read when the
        // call is made. On status 200 it shows a toast and posts "100" to RxBus; otherwise it
        // shows the server's message.
        OkHttpClientManager.postAsyn(requestUrl + "/servers/appOrder/orderAdd", new OkHttpClientManager.ResultCallback<BaseModel<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                hideLoading();
            }

            @Override
            public void onResponse(BaseModel<String> baseModel) {
                hideLoading();
                if (baseModel.status == 200) {
                    Toast.makeText(getApplicationContext(), "订单绑定成功！", Toast.LENGTH_SHORT).show();
                    RxBusModel rxBusModel = new RxBusModel();
                    rxBusModel.setMsg("100");
                    RxBus.getDefault().post(rxBusModel);
                } else {
                    Toast.makeText(getApplicationContext(), baseModel.message, Toast.LENGTH_SHORT).show();
                }
            }
        }, new OkHttpClientManager.Param("electricity", electricity),
                new OkHttpClientManager.Param("facilityId", mac)
        );
    }

    private void orderCancel(String mac) {
        Log.e("test", "electricity==" + electricity);
        // Besides the battery reading and the MAC, this sends the longitude and latitude of
        // LocationUtil's cached fix. The scan flow obtains that fix before the scanner opens. A
        // successful reply posts the same "100" refresh as createOrder.
        OkHttpClientManager.postAsyn(requestUrl + "/servers/appOrder/orderCancel", new OkHttpClientManager.ResultCallback<BaseModel<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                hideLoading();
            }

            @Override
            public void onResponse(BaseModel<String> baseModel) {
                hideLoading();
                if (baseModel.status == 200) {
                    Toast.makeText(getApplicationContext(), "解封成功！", Toast.LENGTH_SHORT).show();
                    RxBusModel rxBusModel = new RxBusModel();
                    rxBusModel.setMsg("100");
                    RxBus.getDefault().post(rxBusModel);
                } else {
                    Toast.makeText(getApplicationContext(), baseModel.message, Toast.LENGTH_SHORT).show();
                }
            }
        }, new OkHttpClientManager.Param("unlockLongitude", LocationUtil.getInstance().getLocationInfo().getLongitude() + ""),
                new OkHttpClientManager.Param("unlockLatitude", LocationUtil.getInstance().getLocationInfo().getLatitude() + ""),
                new OkHttpClientManager.Param("electricity", electricity),
                new OkHttpClientManager.Param("facilityId", mac)
        );
    }

    private void orderExists(String mac) {
        // Asks the server for the order state of this device. The reply decides whether a BLE
        // connection is made and in which mode.
        OkHttpClientManager.postAsyn(requestUrl + "/servers/appOrder/orderExists", new OkHttpClientManager.ResultCallback<BaseModel<Integer>>() {
            @Override
            public void onError(Request request, Exception e) {
                hideLoading();
            }

            @Override
            public void onResponse(BaseModel<Integer> baseModel) {
                hideLoading();
                if (baseModel != null && baseModel.status == 200) {
                    // A value of 1 connects in mode 1 and 2 connects in mode 3. Any other value,
                    // or none, does nothing.
                    if (Integer.valueOf(1).equals(baseModel.data)) {
                        BleUtil.getInstance().connectByMac(MainActivity.this, mac, 1, true);
                    } else if (Integer.valueOf(2).equals(baseModel.data)) {
                        BleUtil.getInstance().connectByMac(MainActivity.this, mac, 3, true);
                    }
                } else if (baseModel != null) {
                    Toast.makeText(getApplicationContext(), baseModel.message, Toast.LENGTH_SHORT).show();
                }
            }
        }, new OkHttpClientManager.Param("facilityId", mac)
        );
    }

    private void update() {
        // Network errors are ignored, so a failed check shows nothing.
        OkHttpClientManager.getAsyn(requestUrl + "/servers/appVersion/detail", new OkHttpClientManager.ResultCallback<BaseModel<UpdateModel>>() {
            @Override
            public void onError(Request request, Exception e) {

            }

            @Override
            public void onResponse(BaseModel<UpdateModel> updateModelBaseModel) {
                if (updateModelBaseModel.data != null) {
                    PackageManager packageManager = getPackageManager();
                    PackageInfo packInfo = null;
                    try {
                        packInfo = packageManager.getPackageInfo(getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // The dialog appears only when the server's versionCode is strictly higher.
                    // For example, installed 5 and server 6 shows it, while 6 against 6 does
                    // nothing.
                    if (packInfo.versionCode < updateModelBaseModel.data.versionCode) {
                        UpdateDialog updateDialog = new UpdateDialog(MainActivity.this, R.style.dialog, updateModelBaseModel.data);
                        updateDialog.setListener(new UpdateDialog.DialogClickLisener() {
                            @Override
                            public void positive() {
                                // Choosing the positive action only opens the progress dialog. The
                                // download itself is reported through ProgressChangeEvent and
                                // InstallApkEvent.
                                showDownloadDialog();
                            }
                        });
                        updateDialog.show();
                    }
                }
            }
        });
    }

    @Override
    public boolean isEventBus() {
        return true;
    }

    private void showDownloadDialog() {
        //显示下载进度对话框
        downLoadDialog = new Dialog(this, R.style.mc_share_dialog_style);
        View downLoad = LayoutInflater.from(this).inflate(R.layout.down_tiku_dialog, null);
        progressBar = downLoad.findViewById(R.id.download_progress);
        text_progress = downLoad.findViewById(R.id.text_progress);
        downLoadDialog.setCancelable(true);
        downLoadDialog.setContentView(downLoad);
        Display display = downLoadDialog.getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = downLoadDialog.getWindow().getAttributes();
        Point point = new Point();
        display.getSize(point);
        // Sets the dialog width to three quarters of the display width. For example, a 1080 px
        // wide display gives an 810 px dialog.
        layoutParams.width = (int) (point.x * 0.75);
        downLoadDialog.getWindow().setAttributes(layoutParams);
        downLoadDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressChange(ProgressChangeEvent event) {
        // text_progress stays null until showDownloadDialog builds the dialog, so progress events that
        // arrive before that are ignored.
        if (event != null && text_progress != null) {
            text_progress.setText(event.current + "%");
            // The bar shows current as a percentage of total. For example, current 50 and total
            // 200 gives 50 / 200 * 100 = 25. The division is done in double so that it does not
            // truncate to 0.
            progressBar.setProgress((int) ((double) event.current / event.total * 100));
            // The dialog closes once current reaches total. The non-zero checks keep a 0/0 event
            // from closing it before any data has arrived.
            if (event.current == event.total && event.current != 0 && event.total != 0) {
                downLoadDialog.dismiss();
            }
        }
    }
}
