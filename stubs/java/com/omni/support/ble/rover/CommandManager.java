package com.omni.support.ble.rover;

import com.omni.support.ble.protocol.base.model.BooleanResult;
import com.omni.support.ble.protocol.bike.model.BLInfoResult;
import com.omni.support.ble.protocol.bike.model.BLLockResult;
import com.omni.support.ble.protocol.bike.model.BLPowerResult;

/**
 * Stand-in for the lock SDK's command set (SDK not served). A Command names what it asks of the
 * lock; Bike3In1Session carries it out on the simulated lock.
 */
public final class CommandManager {
    public static final CommandManager INSTANCE = new CommandManager();
    private final BlCommand blCommand = new BlCommand();

    public BlCommand getBlCommand() {
        return blCommand;
    }

    public enum Kind { LIGHT, POWER, LOCK_INFO, UNLOCK, UNLOCK_REPLY, LOCK, LOCK_REPLY }

    public static final class Command<T> {
        public final Kind kind;

        Command(Kind kind) {
            this.kind = kind;
        }
    }

    /**
     * Each builder here drops its arguments (light mode, times and seconds; unlock uid, timestamp
     * and mode) and keeps only a Kind, unlike the SDK, whose commands carry those values to the
     * lock.
     */
    public static final class BlCommand {
        public Command<BooleanResult> setLightInfo(int mode, int times, int seconds) {
            return new Command<>(Kind.LIGHT);
        }

        public Command<BLPowerResult> getPowerInfo() {
            return new Command<>(Kind.POWER);
        }

        public Command<BLInfoResult> getLockInfo() {
            return new Command<>(Kind.LOCK_INFO);
        }

        public Command<Boolean> unlock(int uid, long timestamp, int mode) {
            return new Command<>(Kind.UNLOCK);
        }

        public Command<Void> unlockReply() {
            return new Command<>(Kind.UNLOCK_REPLY);
        }

        public Command<BLLockResult> lock() {
            return new Command<>(Kind.LOCK);
        }

        public Command<Void> lockReply() {
            return new Command<>(Kind.LOCK_REPLY);
        }
    }
}
