package com.mx.starter;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Replacement for MXStarter (library not served here): starts an intent for a result and hands
 * the result to a callback instead of onActivityResult.
 */
public class MXStarter {
    private static final AtomicInteger keys = new AtomicInteger();

    public interface ActivityResultCallback {
        void onResult(int resultCode, Intent data);
    }

    public static void start(FragmentActivity activity, Intent intent, ActivityResultCallback callback) {
        @SuppressWarnings("unchecked")
        final ActivityResultLauncher<Intent>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register("mxstarter" + keys.incrementAndGet(),
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    launcher[0].unregister();
                    callback.onResult(result.getResultCode(), result.getData());
                });
        launcher[0].launch(intent);
    }
}
