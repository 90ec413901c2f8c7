/*
 * Shows a full-screen QR-code scanner with its own title bar, built on the CaptureActivity base
 * class. onCreate lets the base class set up first, then switches the window to full screen and
 * runs initView. initView wires the back button, pads the title bar down by the status-bar height,
 * and limits decoding to QR codes inside a centred area of 80% of the view.
 */
package com.evrirel.takeouthorseman.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.king.zxing.CaptureActivity;
import com.king.zxing.DecodeConfig;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.analyze.MultiFormatAnalyzer;
import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.view.OnMultiClickListener;

public class CustomCaptureActivity extends CaptureActivity {

    /**
     * Request code that callers can pass when they start this scanner for a result.
     */
    public static final int REQUEST_CODE_CAPTURE = 6001;

    private ImageView ivBack;
    private TextView tvTitle;
    private RelativeLayout rlTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first: initView looks up views that exist only once the base class has built
        // the screen.
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //全屏
        initView();
    }

    private void initView() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        rlTitle = findViewById(R.id.rl_title);

        ivBack.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                finish();
            }
        });

        tvTitle.setText("扫描二维码");
        // The window is full screen, so the title bar is pushed down by the status-bar height to
        // keep it from sitting under the status bar.
        rlTitle.setPadding(0, getStatusBarHeight(), 0, 0);

        DecodeConfig decodeConfig = new DecodeConfig();
        decodeConfig.setHints(DecodeFormatManager.QR_CODE_HINTS)  //只识别二维码
                .setFullAreaScan(false)     //不进行全区域识别
                .setAreaRectRatio(0.8f)     //设置识别区域比例
                .setAreaRectVerticalOffset(0)   //设置识别区域垂直方向偏移量
                .setAreaRectHorizontalOffset(0);   //设置识别区域水平方向偏移量
        getCameraScan().setVibrate(true)//设置是否震动
                .setAnalyzer(new MultiFormatAnalyzer(decodeConfig));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_custom_capture;
    }

    /**
     * Reads the platform's status_bar_height dimension. An id of 0 means the lookup failed, and
     * the height then falls back to 24dp converted to pixels.
     */
    public int getStatusBarHeight() {
        int statusBarHeight;
        Resources res = getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = res.getDimensionPixelSize(resourceId);
        } else {
            statusBarHeight = dp2px(24.f);
        }
        return statusBarHeight;
    }

    /**
     * Rounds to the nearest pixel for positive values by adding 0.5 before truncating. For
     * example, 10dp at density 2.625 gives 26.25 + 0.5 = 26.75, which truncates to 26.
     */
    public int dp2px(float dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
