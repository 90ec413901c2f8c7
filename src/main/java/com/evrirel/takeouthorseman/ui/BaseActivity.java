/*
 * Every screen registers with AppManager on create and unregisters on destroy. onCreate loads the
 * shared backend url and the preferences store before any init hook runs. Subclasses opt into
 * EventBus by overriding isEventBus, and registration and unregistration mirror each other. It
 * also keeps one lazily built loading dialog per screen, and a static tap throttle shared across
 * all screens.
 */
package com.evrirel.takeouthorseman.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.app.AppManager;
import com.evrirel.takeouthorseman.db.SharedPreferencesDB;
import com.evrirel.takeouthorseman.view.LoadingDialog;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of every screen: onCreate runs initBase (which runs initDate), then initViews, then
 * initActions. isBlue screens get the blue status bar.
 */
public abstract class BaseActivity extends FragmentActivity {
    private static final int MIN_CLICK_DELAY_TIME = 500;
    /**
     * Static, so the half-second window spans screens: a tap on a new screen right after one on
     * the old screen still counts as fast.
     */
    private static long lastClickTime;

    protected String requestUrl;
    protected SharedPreferencesDB sharedPreferencesDB;
    /**
     * Read in onCreate before initBase runs, so a subclass has to change it in a field initializer
     * or constructor.
     */
    protected boolean isBlue = true;
    protected Context context;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first so that finishAllActivity can reach this screen even if a later init
        // step throws.
        AppManager.getInstance().addActivity(this);
        context = this;
        requestUrl = getString(R.string.request_url);
        sharedPreferencesDB = SharedPreferencesDB.getInstance(this);
        if (isBlue) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_blue));
        }
        if (isEventBus()) {
            EventBus.getDefault().register(this);
        }
        initBase(savedInstanceState);
        initViews();
        initActions();
    }

    public void initBase(Bundle savedInstanceState) {
        initDate();
    }

    protected void initDate() {
    }

    protected abstract void initViews();

    protected void initActions() {
    }

    public boolean isEventBus() {
        return false;
    }

    public void showLoading(String content) {
        // Built on first use and then reused, so repeated showLoading calls only change the text.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.setContent(content);
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * True for a tap that comes less than half a second after the one before.
     */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - lastClickTime;
        // Updated on every call, fast or not. So a run of taps each 300 ms apart keeps counting as
        // fast.
        lastClickTime = now;
        // Example: taps at 10,000 and 10,300 ms give 300, which is fast; the very first tap
        // compares against 0 and gives a large gap, which is not fast.
        return elapsed >= 0 && elapsed < MIN_CLICK_DELAY_TIME;
    }

    @Override
    protected void onDestroy() {
        // Closes the loading dialog before the window goes away.
        hideLoading();
        if (isEventBus()) {
            EventBus.getDefault().unregister(this);
        }
        AppManager.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
