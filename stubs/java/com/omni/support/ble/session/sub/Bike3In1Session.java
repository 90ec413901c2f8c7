package com.omni.support.ble.session.sub;

import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.BleManager;
import com.omni.support.ble.core.IResp;
import com.omni.support.ble.core.ISessionCall;
import com.omni.support.ble.core.NotifyCallback;
import com.omni.support.ble.core.SessionCallback;
import com.omni.support.ble.protocol.base.model.BooleanResult;
import com.omni.support.ble.protocol.bike.model.BLInfoResult;
import com.omni.support.ble.protocol.bike.model.BLLockResult;
import com.omni.support.ble.protocol.bike.model.BLPowerResult;
import com.omni.support.ble.rover.CommandManager.Command;
import com.omni.support.ble.session.ISessionListener;

import java.util.ArrayList;
import java.util.List;

import stubs.device.BagLock;

/**
 * Stand-in for the lock SDK's session (SDK not served): a connection to the simulated bag lock
 * (stubs.device.BagLock) with the given address. Commands are answered by that lock, in order, on
 * the main thread; lock()'s subscription hears the bag being closed until disConnect().
 */
public class Bike3In1Session {
    private final String address;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> subscriptions = new ArrayList<>();
    private ISessionListener listener;
    private BagLock lock;

    private Bike3In1Session(String address) {
        this.address = address;
    }

    public void setListener(ISessionListener listener) {
        this.listener = listener;
    }

    public void connect() {
        listener.onConnecting();
        main.post(() -> {
            lock = BleManager.getInstance().isBlueEnable() ? BagLock.find(address) : null;
            if (lock == null) {
                listener.onDeviceNoFound();
                return;
            }
            listener.onConnected();
            listener.onReady();
        });
    }

    public void disConnect() {
        if (lock != null) {
            for (Runnable subscription : subscriptions) {
                lock.removeCloseListener(subscription);
            }
        }
        subscriptions.clear();
        lock = null;
        listener.onDisconnected();
    }

    public <T> ISessionCall<T> call(Command<T> command) {
        return new Call<>(command);
    }

    private Object answer(Command<?> command) {
        switch (command.kind) {
            case LIGHT:
                lock.light();
                return new BooleanResult(true);
            case POWER:
                return new BLPowerResult(lock.getBattery());
            case LOCK_INFO:
                return new BLInfoResult(!lock.isLocked());
            case UNLOCK:
                return lock.unlock();
            default:
                return null;
        }
    }

    private final class Call<T> implements ISessionCall<T> {
        private final Command<T> command;

        Call(Command<T> command) {
            this.command = command;
        }

        /**
         * The time limit is ignored, so a call here never times out, unlike the SDK, where a call
         * not answered in time fails.
         */
        @Override
        public ISessionCall<T> timeout(long millis) {
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void enqueue(SessionCallback<T> callback) {
            main.post(() -> {
                if (lock == null) {
                    callback.onFailure(this, new IllegalStateException("not connected"));
                    return;
                }
                T result = (T) answer(command);
                callback.onSuccess(this, () -> result);
            });
        }

        @Override
        public void execute() {
            if (lock != null) {
                answer(command);
            }
        }

        @Override
        public void subscribe(NotifyCallback<T> callback) {
            if (lock == null) {
                return;
            }
            BagLock target = lock;
            Runnable onClose = () -> main.post(() -> {
                @SuppressWarnings("unchecked")
                T report = (T) new BLLockResult(System.currentTimeMillis());
                IResp<T> response = () -> report;
                callback.onSuccess(this, response);
            });
            subscriptions.add(onClose);
            target.addCloseListener(onClose);
        }
    }

    public static class Builder {
        private String address;

        public Builder address(String address) {
            this.address = address;
            return this;
        }

        /**
         * deviceKey, deviceType, updateKey and scanTimeout are ignored, and only the address
         * reaches the session, whereas the SDK uses the key and type when talking to the lock.
         */
        public Builder deviceKey(String deviceKey) {
            return this;
        }

        public Builder deviceType(String deviceType) {
            return this;
        }

        public Builder updateKey(String updateKey) {
            return this;
        }

        public Builder scanTimeout(long millis) {
            return this;
        }

        public Bike3In1Session build() {
            return new Bike3In1Session(address);
        }
    }
}
