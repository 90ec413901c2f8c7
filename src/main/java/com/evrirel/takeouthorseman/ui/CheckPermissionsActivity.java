/*
 * On its first onResume, checks a list of location and storage permissions and requests only the
 * ones not yet granted, in a single system prompt.
 */
package com.evrirel.takeouthorseman.ui;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks once, on first showing, for the location and storage permissions not granted yet.
 */
public abstract class CheckPermissionsActivity extends BaseActivity {
    /**
     * Passed to requestPermissions; any result handling has to match this code.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;
    /**
     * Protected and non-final, so a subclass can replace the list before the first onResume.
     */
    protected String[] needPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * onResume runs again when the system prompt closes. Clearing this flag first keeps the check
     * to once per instance, so a denial is not asked again.
     */
    private boolean isNeedCheck = true;

    @Override
    protected void onResume() {
        super.onResume();
        if (isNeedCheck) {
            isNeedCheck = false;
            List<String> missing = new ArrayList<>();
            for (String permission : needPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            // Nothing is requested when every permission is already granted.
            if (!missing.isEmpty()) {
                ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
            }
        }
    }
}
