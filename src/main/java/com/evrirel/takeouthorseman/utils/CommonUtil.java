/*
 * Static helpers: one focuses an EditText and sets the window to keep the soft keyboard visible.
 * Another checks a string against an 11-digit mobile number pattern. The last reports whether
 * either the GPS or the network location provider is enabled.
 */
package com.evrirel.takeouthorseman.utils;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.view.WindowManager;
import android.widget.EditText;

import com.evrirel.takeouthorseman.ui.BaseActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CommonUtil {

    /**
     * 获得焦点弹出输入法
     */
    public static void showSoftInputFromWindow(BaseActivity baseActivity, EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        // The soft-input mode is set on the whole activity window, not on this field, so it stays
        // in force for that window after this call.
        baseActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * 验证手机格式
     */
    public static boolean isPhone(String phone) throws PatternSyntaxException {
        // ^ 匹配输入字符串开始的位置
        // \d 匹配一个数字，其中 \ 要转义，所以是 \\d
        // $ 匹配输入字符串结尾的位置
        String regExp = "^1[3456789]\\d{9}$";
        // 编译正则表达式
        Pattern pattern = Pattern.compile(regExp);
        // matches() requires the whole string to fit the pattern. For example, "13000000000"
        // passes, while "12000000000" (second digit 2) or a 12-digit string fails. Passing null
        // makes matcher throw NullPointerException.
        Matcher matcher = pattern.matcher(phone);
        // 字符串是否与正则表达式相匹配
        return matcher.matches();
    }

    public static boolean isLocServiceEnable(Activity ctx) {
        LocationManager locationManager =
                (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being enabled is enough, so a device with only network location turned
        // on still returns true.
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }
}
