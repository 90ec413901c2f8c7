/*
 * Shows the splash layout and decides where the app goes next. On first launch the XieyiDialog has
 * to be accepted, which clears the first-run flag, before routing. On later launches routing
 * happens at once. goTo starts location, opens MainActivity when a user id is stored, otherwise
 * LoginActivity on Wi-Fi or OneKeyLoginActivity on other networks, and then finishes the splash.
 */
package com.evrirel.takeouthorseman.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.dialog.XieyiDialog;
import com.evrirel.takeouthorseman.utils.LocationUtil;
import com.evrirel.takeouthorseman.utils.NetworkUtils;

public class SplashActivity extends BaseActivity {

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isBlue = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDate() {
        super.initDate();
        mHandler = new Handler();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_splash);
        if (!sharedPreferencesDB.isFirst()){
            goTo();
        }else {
            XieyiDialog xieyiDialog = new XieyiDialog(this,R.style.dialog);
            xieyiDialog.setListener(new XieyiDialog.DialogClickLisener() {
                @Override
                public void positive() {
                    // The flag is cleared before navigating so the next launch skips the dialog.
                    // Only the positive callback is handled, so without acceptance the splash
                    // stays open.
                    sharedPreferencesDB.setFirst(false);
                    goTo();
                }
            });
            xieyiDialog.show();
        }
    }

    private void goTo(){
        LocationUtil.getInstance().startLocation(getApplicationContext(),false);
        // A non-empty stored user id is what decides that the user is already signed in.
        if (!TextUtils.isEmpty(sharedPreferencesDB.getUserId())){
            Intent intent = new Intent(getApplicationContext(),MainActivity.class);
            startActivity(intent);
        }else {
            if (NetworkUtils.isWifi(getApplicationContext())){
                startActivity(new Intent(SplashActivity.this,LoginActivity.class));
            }else {
                startActivity(new Intent(SplashActivity.this, OneKeyLoginActivity.class));
            }
        }
        // Finishing removes the splash, so Back from the next screen does not return here.
        finish();
    }

    @Override
    protected void initActions() {

    }
}
