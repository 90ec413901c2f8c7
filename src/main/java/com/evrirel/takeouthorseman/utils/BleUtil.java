/*
 * Drives a bike lock over Bluetooth LE through two separate paths and reports each outcome to the
 * UI as EventBus events. The session path, connectByMac(Activity, mac, type, isActivity), builds a
 * Bike3In1Session. Once the session is ready it finds the bike (type 2), reads its power (type 3),
 * or, for any other type, reads power and lock state, unlocks and watches for locking. The command
 * path, connectByMac(mac, command), uses BleManager in order: connect, register notifications on
 * the read characteristic, write the hex command, parse the reply, then release(). The command
 * path keeps mMac, mCommand and mBleDevice on the shared singleton so its failure handlers can
 * retry, and release() clears that state.
 */
package com.evrirel.takeouthorseman.utils;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.evrirel.takeouthorseman.event.CloseResultEvent;
import com.evrirel.takeouthorseman.event.ConnectFailEvent;
import com.evrirel.takeouthorseman.event.ElectricityResultEvent;
import com.evrirel.takeouthorseman.event.ElectricityResultFragmentEvent;
import com.evrirel.takeouthorseman.event.OpenResultEvent;
import com.evrirel.takeouthorseman.event.SearchResultEvent;
import com.evrirel.takeouthorseman.view.LoadingDialog;
import com.omni.support.ble.core.IResp;
import com.omni.support.ble.core.ISessionCall;
import com.omni.support.ble.core.NotifyCallback;
import com.omni.support.ble.core.SessionCallback;
import com.omni.support.ble.protocol.base.model.BooleanResult;
import com.omni.support.ble.protocol.bike.model.BLInfoResult;
import com.omni.support.ble.protocol.bike.model.BLLockResult;
import com.omni.support.ble.protocol.bike.model.BLPowerResult;
import com.omni.support.ble.rover.CommandManager;
import com.omni.support.ble.session.ISessionListener;
import com.omni.support.ble.session.sub.Bike3In1Session;

import org.greenrobot.eventbus.EventBus;

public class BleUtil {
    private Handler mHandler;

    /**
     * Service, write and read characteristics used by the command path: notifyBle listens on fff4
     * and write sends on fff1, both under fff0.
     */
    private final String UUID_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    private final String UUID_WRITE = "0000fff1-0000-1000-8000-00805f9b34fb";
    private final String UUID_READ = "0000fff4-0000-1000-8000-00805f9b34fb";

    /**
     * Last power value read by the session path. It is shared across calls and is put into every
     * result event as a decimal string, so a failed read reports whatever value was stored before.
     */
    int power = 0;

    /**
     * Connected device, target mac and hex command of the command path. The failure handlers read
     * them to re-notify, rewrite or reconnect, and release() clears them.
     */
    private BleDevice mBleDevice;
    private String mMac;
    private String mCommand;

    /**
     * Created eagerly. The constructor is still public, and any instance built with it has its own
     * state and handler.
     */
    private static final BleUtil instance = new BleUtil();
    public static BleUtil getInstance(){
        return instance;
    }

    public BleUtil() {
        // Uses the main looper, so the delayed notify and write steps run on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * BleManager has to be initialised with the application before the command path connects.
     */
    public void init(Application app) {
        BleManager.getInstance().init(app);
    }

    public  void connectByMac(final Activity activity, final String mac,final int type,final boolean isActivity) {
        // The loading dialog is shown only for type 1 (unlocking) and type 2 (searching). For
        // other types it is created but never shown, and later dismiss calls have no visible
        // effect.
        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        if (type==1){
            loadingDialog.setContent("开锁中");
            loadingDialog.show();
        }else if (type==2){
            loadingDialog.setContent("搜索中");
            loadingDialog.show();
        }
        // The session scans for up to 3000 ms for this mac. If nothing is found, onDeviceNoFound
        // fires.
        final Bike3In1Session session = (Bike3In1Session) new Bike3In1Session.Builder()
                .address(mac)
                .deviceKey("YOUR_DEVICE_KEY")
                .deviceType("A1")
                .updateKey("YOUR_UPDATE_KEY")
                .scanTimeout(3000)
                .build();
        session.setListener(new ISessionListener() {
            @Override
            public void onConnecting() {
                Log.e("test","onConnecting");
            }

            @Override
            public void onConnected() {
                Log.e("test","onConnected");
            }

            @Override
            public void onDisconnected() {
                Log.e("test","onDisconnected");
            }

            @Override
            public void onDeviceNoSupport() {
                Log.e("test","onDeviceNoSupport");
            }

            @Override
            public void onDeviceNoFound() {
                Log.e("test","onDeviceNoFound");
                // This search event is posted whatever the type, even for a power read or a lock
                // operation.
                EventBus.getDefault().post(new SearchResultEvent(true,"没有搜索到设备"));
                loadingDialog.dismiss();
            }

            // On error the dialog is closed but no event is posted, so listeners receive no result
            // for this attempt.
            @Override
            public void onError(BluetoothDevice bluetoothDevice, String message, int i) {
                Log.e("test","onError");
                loadingDialog.dismiss();
            }

            @Override
            public void onReady() {
                Log.e("test","onReady");
                if (type==2){//搜索车辆
                    // The search command's success posts no event and only closes the dialog and
                    // disconnects. Only its failure notifies listeners.
                    session.call(CommandManager.INSTANCE.getBlCommand().setLightInfo(1,5,60))
                            .enqueue(new SessionCallback<BooleanResult>() {
                                @Override public void onSuccess(ISessionCall<BooleanResult> call, IResp<BooleanResult> response) {
                                    LogUtil.e("test",response.getResult().toString());
                                    loadingDialog.dismiss();
                                    session.disConnect();
                                }

                                @Override public void onFailure(ISessionCall<BooleanResult> call, Throwable throwable) {
                                    loadingDialog.dismiss();
                                    session.disConnect();
                                    EventBus.getDefault().post(new SearchResultEvent(false,"搜索失败"));
                                }
                            });
                }else if (type==3){//获取电量
                    // Power read with a 3000 ms timeout. isActivity chooses between the activity
                    // event and the fragment event. For example, a power of 87 is posted as "87"
                    // together with the mac.
                    session.call(CommandManager.INSTANCE.getBlCommand().getPowerInfo())
                            .timeout(3000)
                            .enqueue(new SessionCallback<BLPowerResult>() {
                                @Override public void onSuccess(ISessionCall<BLPowerResult> call, IResp<BLPowerResult> response) {
                                    power = response.getResult().getPower();
                                    if (isActivity){
                                        EventBus.getDefault().post(new ElectricityResultEvent(true,power+"",mac));
                                    }else {
                                        EventBus.getDefault().post(new ElectricityResultFragmentEvent(true,power+"",mac));
                                    }
                                    session.disConnect();
                                }

                                @Override public void onFailure(ISessionCall<BLPowerResult> call, Throwable throwable) {
                                    if (isActivity){
                                        EventBus.getDefault().post(new ElectricityResultEvent(false,power+"",mac));
                                    }else {
                                        EventBus.getDefault().post(new ElectricityResultFragmentEvent(false,power+"",mac));
                                    }
                                    session.disConnect();
                                }
                            });

                }else {//开关锁
                    // SessionCall实现异步, 可以在onSuccess到onFailure方法中获取结果
                    // 获取电量
                    session.call(CommandManager.INSTANCE.getBlCommand().getPowerInfo())
                            .timeout(3000)
                            .enqueue(new SessionCallback<BLPowerResult>() {
                                @Override public void onSuccess(ISessionCall<BLPowerResult> call, IResp<BLPowerResult> response) {
                                    power = response.getResult().getPower();
                                }

                                @Override public void onFailure(ISessionCall<BLPowerResult> call, Throwable throwable) {
                                }
                            });

                    // 获取电机状态
                    session.call(CommandManager.INSTANCE.getBlCommand().getLockInfo())
                            .enqueue(new SessionCallback<BLInfoResult>() {
                                @Override public void onSuccess(ISessionCall<BLInfoResult> call, IResp<BLInfoResult> response) {
                                    Log.e("test",response.getResult().toString());
                                    // Unlock is attempted only when the lock reports itself
                                    // locked. Otherwise a toast tells the user it is already
                                    // unlocked, and no event is posted.
                                    if (!response.getResult().isUnlock()){
                                        // 给电机开锁
                                        session.call(CommandManager.INSTANCE.getBlCommand().unlock(0, System.currentTimeMillis()/1000L,0))
                                                .timeout(3000)
                                                .enqueue(new SessionCallback<Boolean>() {
                                                    @Override public void onSuccess(ISessionCall<Boolean> call, IResp<Boolean> response) {
                                                        if (response.getResult()){
                                                            loadingDialog.dismiss();
                                                            EventBus.getDefault().post(new OpenResultEvent(true,power+"","开锁成功",mac));
                                                            // 开锁成功后调用unlockReply告知电机
                                                            session.call(CommandManager.INSTANCE.getBlCommand().unlockReply()).execute();
                                                        }else {
                                                            loadingDialog.dismiss();
                                                            EventBus.getDefault().post(new OpenResultEvent(false,power+"","开锁失败",mac));
                                                        }
                                                    }

                                                    @Override public void onFailure(ISessionCall<Boolean> call, Throwable throwable) {
                                                        loadingDialog.dismiss();
                                                        EventBus.getDefault().post(new OpenResultEvent(false,power+"","开锁失败",mac));
                                                    }
                                                });
                                    }else {
                                        loadingDialog.dismiss();
                                        Toast.makeText(activity,"设备已在开锁状态中",Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override public void onFailure(ISessionCall<BLInfoResult> call, Throwable throwable) {
                                }
                            });

                    // 上锁, 使用subscribe连续监听锁的状态
                    session.call(CommandManager.INSTANCE.getBlCommand().lock())
                            .subscribe(new NotifyCallback<BLLockResult>() {
                                @Override public void onSuccess(ISessionCall<BLLockResult> call, IResp<BLLockResult> response) {
                                    // 电机上锁后需要告知电机上锁成功, before the session is closed
                                    session.call(CommandManager.INSTANCE.getBlCommand().lockReply()).execute();
                                    if (response.getResult() != null) {
                                        // 锁已经上锁
                                        EventBus.getDefault().post(new CloseResultEvent(true,power+"","关锁成功",mac));
                                        session.disConnect();
                                    }
                                }
                            });
                }
                // Runs as soon as the calls are queued, without waiting for them. It acts on the
                // BleManager-side state, not on this session, which stays connected until one of
                // the callbacks disconnects it.
                release();
            }
        });
        // The listener is attached before connecting so that none of the session's callbacks are
        // missed.
        session.connect();
    }

    /**
     * The mac and command are stored before connecting so that the notify and write failure
     * handlers can repeat the exchange with the same values.
     */
    public void connectByMac(final String mac ,final String command){
        mMac = mac;
        mCommand = command;
        BleManager.getInstance().connect(mac, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Log.d("BleUtil", "开始连接");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                // Clearing the device here makes a later write failure take the reconnect branch.
                // This handler posts ConnectFailEvent and does not retry by itself.
                mBleDevice = null;
                Log.d("BleUtil", "连接失败");
                EventBus.getDefault().post(new ConnectFailEvent());
            }

            @Override
            public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.d("BleUtil", "连接成功");
                mBleDevice = bleDevice;
                // Notification registration is delayed 200 ms after connecting. The post goes
                // through mHandler, so release() can cancel it if it is still pending.
                mHandler.postDelayed(() -> {
                    notifyBle(bleDevice);
                }, 200);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                mBleDevice = null;
            }
        });
    }

    /**
     * Notifications are registered before the command is written, so the device's reply cannot
     * arrive before anything is listening for it. The write follows 100 ms after registration
     * succeeds.
     */
    private void notifyBle(final BleDevice bleDevice) {
        BleManager.getInstance().notify(
                bleDevice,
                UUID_SERVICE,
                UUID_READ,
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        Log.d("BleUtil", "注册通知成功");
                        mHandler.postDelayed(() -> {
                            write(bleDevice, HexUtil.hexToByteArray(mCommand));
                        }, 100);
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.d("BleUtil", "注册通知失败");
                        // On failure, registration is retried on the device that is still stored.
                        // If no device is stored, the whole connect sequence starts again with the
                        // saved mac and command.
                        if (mBleDevice != null) {
                            notifyBle(mBleDevice);
                        } else {
                            connectByMac(mMac, mCommand);
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // Null or empty data is ignored and does not release. Any non-empty
                        // notification, whether it matches a case or not, ends the exchange
                        // through release().
                        if (data != null && data.length > 0) {
                            Log.d("BleUtil", "收到数据= " + HexUtil.bytesToHex(data));
                            if (data.length == 1 && HexUtil.byteToHex(data[0]).equals("50")){
                                EventBus.getDefault().post(new SearchResultEvent(true,"搜索成功"));
                            }
                            //2字节，第一个为50，第二个为电量
                            if (data.length == 2 && HexUtil.byteToHex(data[0]).equals("50")){
                                EventBus.getDefault().post(new SearchResultEvent(true,"搜索成功"));
                            }

                            // For a 3-byte reply, the hex of the first two bytes selects the case
                            // and the third byte is the power. For example, bytes 0x40 0x00 0x5A
                            // give "4000" and power "90", which posts a successful open event. A
                            // key that matches no case posts nothing.
                            if (data.length == 3) {
                                String command = HexUtil.byteToHex(data[0]) + HexUtil.byteToHex(data[1]);
                                // Power is passed on as a decimal number, as the session path does.
                                String pow = (data[2] & 0xFF) + "";
                                switch (command) {
                                    case "4000":
                                        EventBus.getDefault().post(new OpenResultEvent(true,pow,"开锁成功",""));
                                        break;
                                    case "4001":
                                        EventBus.getDefault().post(new OpenResultEvent(false,pow,"开锁失败（电量低）",""));
                                        break;
                                    case "4002":
                                        EventBus.getDefault().post(new OpenResultEvent(false,pow,"开锁失败（无法运行到位）",""));
                                        break;
                                    case "4100":
                                        EventBus.getDefault().post(new CloseResultEvent(true,pow,"关锁成功",""));
                                        break;
                                    case "4101":
                                        EventBus.getDefault().post(new CloseResultEvent(false,pow,"关锁失败(电量低)",""));
                                        break;
                                    case "4102":
                                        EventBus.getDefault().post(new CloseResultEvent(false,pow,"关锁失败(无法运行到位)",""));
                                        break;
                                    case "4103":
                                        EventBus.getDefault().post(new CloseResultEvent(false,pow,"关锁失败(锁舌未卡到位)",""));
                                        break;
                                }
                            }
                            release();
                        }
                    }
                });
    }

    /**
     * Writes to the fff1 characteristic. On failure it reconnects when no device is held and a mac
     * is known, and otherwise rewrites mCommand on the stored device. That means a retry always
     * resends the stored command, not the data that failed.
     */
    private void write(final BleDevice bleDevice, byte[] data) {
        BleManager.getInstance().write(
                bleDevice,
                UUID_SERVICE,
                UUID_WRITE,
                data,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.d("BleUtil", "发送数据成功");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.d("BleUtil", "发送数据失败");
                        if (mBleDevice == null) {
                            if (!TextUtils.isEmpty(mMac)) {
                                connectByMac(mMac, mCommand);
                            }
                        } else {
                            write(mBleDevice, HexUtil.hexToByteArray(mCommand));
                        }
                    }
                });
    }

    /**
     * Ends the command-path exchange and is also called from the session path. It sends the
     * closing write, disconnects, and clears the stored device. Because mBleDevice is nulled right
     * after the write is issued, a later failure of that write sees neither a device nor a mac.
     */
    private void release() {
        if (mBleDevice != null) {
            // The exchange is over: with no stored mac, a failure of this closing write is dropped
            // and does not reconnect to resend the command.
            mMac = null;
            write(mBleDevice,HexUtil.hexToByteArray("48"));
            BleManager.getInstance().disconnect(mBleDevice);
            mBleDevice = null;
        }
        // Runs even when no device was stored, so every BleManager connection is dropped.
        BleManager.getInstance().disconnectAllDevice();
        // Removes pending delayed notify or write steps, so a post left from an earlier connect
        // cannot fire after the release.
        mHandler.removeCallbacksAndMessages(null);
    }
}
