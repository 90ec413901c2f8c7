/*
 * Shared logic for device pages: scanning a QR code, looking up a device by the scanned code, then
 * either checking for an order or activating the device over Bluetooth. Control runs from jihuo to
 * checkCameraAndBlePermission, openBluetoothAndLocation, scanQrCode, onActivityResult and getMac.
 * getMac branches on isJihuo: activation shows a confirm dialog and then connects, otherwise
 * orderExists checks for an order and connects. An ElectricityResultFragmentEvent from EventBus
 * makes onMessage store the battery and call activateDevice, which posts to the server and calls
 * refreshDate on success. Subclasses must call initData, which creates the adapter and registers
 * with RxBus and EventBus; onDestroy undoes both.
 */
package com.evrirel.takeouthorseman.fragment;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.adapter.DeviceListAdapter;
import com.evrirel.takeouthorseman.dialog.StateDialog;
import com.evrirel.takeouthorseman.event.ElectricityResultFragmentEvent;
import com.evrirel.takeouthorseman.model.BaseModel;
import com.evrirel.takeouthorseman.model.RxBusModel;
import com.evrirel.takeouthorseman.request.OkHttpClientManager;
import com.evrirel.takeouthorseman.request.RxBus;
import com.evrirel.takeouthorseman.ui.BaseActivity;
import com.evrirel.takeouthorseman.ui.CustomCaptureActivity;
import com.evrirel.takeouthorseman.ui.LeasedDeviceActivity;
import com.evrirel.takeouthorseman.ui.MainActivity;
import com.evrirel.takeouthorseman.utils.BleUtil;
import com.squareup.okhttp.Request;
import com.tbruyelle.rxpermissions3.RxPermissions;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseDeviceFragment extends BaseFragment{
    /**
     * The adapter receives this in its constructor inside initData, so a subclass must set it
     * before calling initData.
     */
    protected boolean isDevicePage = false;
    protected DeviceListAdapter adapter;
    protected View view;
    protected RelativeLayout emptyBox;
    /**
     * Remaining activation quota, filled in by the subclass; when it is 0, jihuo shows a dialog
     * instead of scanning.
     */
    protected int activate;
    /**
     * Battery text taken from the last successful event in onMessage and sent as the electricity
     * parameter by activateDevice.
     */
    private String electricity;
    /**
     * Set to true by jihuo and never reset in this class. It decides whether getMac activates or
     * checks for an order, and whether onMessage acts at all.
     */
    protected boolean isJihuo = false;

    /**
     * Subclasses override this to build their layout; here it returns the view field as it stands.
     */
    @Override
    protected View initViews(LayoutInflater inflater) {
        return view;
    }

    /**
     * Created in initData and disposed in onDestroy.
     */
    private Disposable subscribe = null;

    /**
     * Call this once from the subclass's initViews. A second call would register with EventBus
     * again, which EventBus rejects with an exception.
     */
    protected void initData(){

        subscribe = RxBus.getDefault()
                .toObservable(RxBusModel.class)
                .subscribe(new Consumer<RxBusModel>() {
                    @Override
                    public void accept(RxBusModel rxBusModel) throws Exception {
                        // Only the message "100" triggers a reload. No scheduler is set here, so
                        // this runs on whatever thread posts to RxBus.
                        if(rxBusModel.getMsg().equals("100")){
                            refreshDate();
                        }
                    }
                });

        adapter = new DeviceListAdapter(getActivity(), isDevicePage);
        // A search from a list row connects straight to that row's MAC, passing the value 2 to
        // connectByMac.
        adapter.setSearchDeviceListener(new DeviceListAdapter.SearchDeviceListener() {
            @Override
            public void search(String mac) {
                BleUtil.getInstance().connectByMac(getActivity(),mac,
                        2, false);
            }
        });
        // Without this registration, onMessage would never receive ElectricityResultFragmentEvent.
        EventBus.getDefault().register(this);
    }

    /**
     * A hook that does nothing here. It is called when RxBus sends "100" and after a successful
     * activation, and subclasses override it to reload.
     */
    protected void refreshDate(){

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        subscribe.dispose();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread because the handler shows toasts and closes the loading dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ElectricityResultFragmentEvent result) {
        // Activation runs only on success, in the page that asked for it (every device page hears
        // the event), and when isFastClick() returns false. The battery value must be stored
        // before activateDevice reads it.
        if (result.isSuccess && isJihuo) {
            if(!BaseActivity.isFastClick()){
                electricity = result.battery;
                activateDevice(result.mac);
            }
        }
        // Runs whether or not activation went ahead, closing the loading dialog that getMac
        // opened.
        hideLoading();
    }

    /**
     * All seven permissions are asked for in one request; granted is true only if every one is
     * granted.
     */
    protected void checkCameraAndBlePermission() {
        RxPermissions rxPermissions = new RxPermissions(getActivity());
        rxPermissions
                .request(Manifest.permission.CAMERA,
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
                        Toast.makeText(getActivity(), "该功能需要相关权限，请同意授予", Toast.LENGTH_SHORT).show();
                    }
                });
    }


    protected void openBluetoothAndLocation(){
        // If Bluetooth is off, only the enable prompt opens. Its result is not handled below,
        // so scanning does not start by itself afterwards.
        if(!BleManager.getInstance().isBlueEnable()){
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), MainActivity.REQUEST_CODE_BLUETOOTH);
        }else{
            scanQrCode();
        }
    }

    //扫码
    public void scanQrCode() {
        Intent intent = new Intent(getActivity(), CustomCaptureActivity.class);
        // If the capture activity is already in the task, the activities above it are cleared and
        // it is reused instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The result comes back to onActivityResult under REQUEST_CODE_CAPTURE.
        startActivityForResult(intent, CustomCaptureActivity.REQUEST_CODE_CAPTURE);
    }

    /***************扫码结果回调*******************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the scan result is handled here; every other request code goes to super.
        switch (requestCode) {
            case CustomCaptureActivity.REQUEST_CODE_CAPTURE:
                // A cancelled scan, or any other result code, is ignored without a message.
                if (resultCode == Activity.RESULT_OK) {
                    String code = data.getStringExtra("SCAN_RESULT");
                    if (code != null && code.startsWith("http://iot.devicehost.example") && code.split("=").length == 2) {
                        getMac(code.split("=")[1]);
                    } else
                        Toast.makeText(getActivity(), "无效的设备编号", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //激活操作
    protected void jihuo() {
        // A quota of 0 shows dialog type 5, whose confirm button opens the leasing page. Any other
        // value, negative included, marks activation mode and starts the permission and scan flow.
        if(activate == 0){
            StateDialog mDialog = new StateDialog(getActivity(),
                    R.style.dialog, 5, "");
            mDialog.setListener(new StateDialog.DialogClickLisener() {
                @Override
                public void positive() {
                    startActivity(new Intent(getActivity(), LeasedDeviceActivity.class));
                }
            });
            mDialog.show();
        }else{
            isJihuo = true;
            checkCameraAndBlePermission();
        }
    }

    /**
     * Sends the scanned value as the bluetooth query parameter and gets back a MAC string in data.
     */
    private void getMac(String bluetooth) {
        OkHttpClientManager.getAsyn(requestUrl + "/servers/merchantsRederFacility/selectMAC?bluetooth=" +
                        bluetooth,
                new OkHttpClientManager.ResultCallback<BaseModel<String>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        hideLoading();
                    }

                    @Override
                    public void onResponse(final BaseModel<String> response) {
                        hideLoading();
                        // A null response or null data does nothing beyond closing the loading
                        // dialog.
                        if (response != null) {
                            if (response.status == 200) {
                                if(response.data != null){
                                    if(isJihuo){
                                        StateDialog mDialog = new StateDialog(getActivity(),
                                                R.style.dialog, 1, response.data);
                                        mDialog.setListener(new StateDialog.DialogClickLisener() {
                                            @Override
                                            public void positive() {
                                                // This loading dialog stays open until a later
                                                // hideLoading call, such as the one in onMessage.
                                                showLoading("激活中");
                                                BleUtil.getInstance().connectByMac(getActivity(),response.data,
                                                        3, false);
                                            }
                                        });
                                        mDialog.show();
                                    }else{
                                        orderExists(response.data);
                                    }
                                }
                            } else {
                                Toast.makeText(getActivity(), response.message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Posts facilityId=mac and expects an Integer in data.
     */
    private void orderExists(String mac) {
        OkHttpClientManager.postAsyn(requestUrl + "/servers/appOrder/orderExists",
                new OkHttpClientManager.ResultCallback<BaseModel<Integer>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        hideLoading();
                    }

                    @Override
                    public void onResponse(final BaseModel<Integer> response) {
                        hideLoading();
                        if (response != null && response.status == 200) {
                            // Connects only when data equals 1; any other value, or none, shows
                            // the not-found toast.
                            if (Integer.valueOf(1).equals(response.data)) {
                                BleUtil.getInstance().connectByMac(getActivity(),mac,
                                        1, false);
                            } else {
                                Toast.makeText(getActivity(), "订单不存在！", Toast.LENGTH_SHORT).show();
                            }
                        } else if (response != null) {
                            // A null response shows nothing.
                            Toast.makeText(getActivity(), response.message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new OkHttpClientManager.Param("facilityId", mac));
    }

    /**
     * Sends the stored battery text and the MAC; on status 200 it shows a toast and calls
     * refreshDate so the subclass reloads its data.
     */
    private void activateDevice(String mac) {
        OkHttpClientManager.postAsyn(requestUrl + "/servers/merchantsRederFacility/facilityBound",
                new OkHttpClientManager.ResultCallback<BaseModel<String>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        hideLoading();
                    }

                    @Override
                    public void onResponse(final BaseModel<String> response) {
                        hideLoading();
                        if (response.status == 200) {
                            Toast.makeText(getActivity(), "激活成功！", Toast.LENGTH_SHORT).show();
                            refreshDate();
                        } else {
                            Toast.makeText(getActivity(), response.message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new OkHttpClientManager.Param("electricity", electricity),
                new OkHttpClientManager.Param("facilityId", mac));
    }
}
