/*
 * Base for the app's fragments. onCreateView loads the request URL and the preferences store
 * before delegating to initViews, so subclasses can use both from initViews onward. It also offers
 * two loading dialogs, a helper that widens a view's touch area, keyboard helpers and a centered
 * custom toast.
 */
package com.evrirel.takeouthorseman.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.db.SharedPreferencesDB;
import com.evrirel.takeouthorseman.view.LoadingDialog;

public abstract class BaseFragment extends Fragment {
    protected String requestUrl;
    //loading框
    protected ProgressDialog mPDialog;
    //Loading框
    private LoadingDialog mLoadingDialog;
    //本地sharedReferences存储
    protected SharedPreferencesDB sharedPreferencesDB;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // These are set before initViews so that subclass code run from initViews, such as request
        // callbacks, already sees them.
        requestUrl = getResources().getString(R.string.request_url);
        sharedPreferencesDB = SharedPreferencesDB.getInstance(getActivity());
        return initViews(inflater);
    }

    /**
     * Subclasses inflate and return their root view here.
     */
    protected abstract View initViews(LayoutInflater inflater);

    protected void showDialog(String message) {
        // One ProgressDialog is reused: any showing copy is closed first, then its message and
        // cancel listener are set again on every call.
        dismissDialog();
        if (mPDialog == null)
            mPDialog = new ProgressDialog(getActivity());
        mPDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mPDialog.setMessage(message);
        mPDialog.setIndeterminate(false);
        mPDialog.setCancelable(true);
        mPDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dismissDialog();
            }
        });
        mPDialog.show();
    }

    protected void dismissDialog() {
        if (mPDialog != null)
            mPDialog.dismiss();
    }

    //loading框显示
    protected void showLoading(String content) {
        // Created lazily on first use and reused afterwards; only the content text changes between
        // calls.
        if (mLoadingDialog == null)
            mLoadingDialog = new LoadingDialog(getActivity());
        mLoadingDialog.setContent(content);
        mLoadingDialog.show();
    }

    //loading框隐藏
    protected void hideLoading() {
        // Does nothing if the dialog was never created or is not showing.
        if (mLoadingDialog != null && mLoadingDialog.isShowing())
            mLoadingDialog.dismiss();
    }

    /**
     * 控制图标点击区域扩大的这样就会比较方便去点击图标
     *
     * @param view   显示的view
     * @param top    扩大的上下左右的像素
     * @param bottom
     * @param left
     * @param right
     */
    protected void expandViewTouchDelegate(final View view, final int top,
                                           final int bottom, final int left, final int right) {
        ((View) view.getParent()).post(new Runnable() {
            @Override
            public void run() {
                // Posting to the parent delays this until after layout, so getHitRect returns real
                // bounds in the parent's coordinates. For example, a hit rect of (10,10,50,50)
                // grown by 20 on every side becomes (-10,-10,70,70).
                Rect bounds = new Rect();
                view.setEnabled(true);
                view.getHitRect(bounds);

                bounds.top -= top;
                bounds.bottom += bottom;
                bounds.left -= left;
                bounds.right += right;

                TouchDelegate touchDelegate = new TouchDelegate(bounds, view);

                // A view holds only one TouchDelegate, so calling this for a second child of the
                // same parent replaces the first delegate.
                if (view.getParent() instanceof View) {
                    ((View) view.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });
    }

    protected static void showInputMethod(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 means no special show behaviour is requested.
        imm.showSoftInput(view, 0);
    }

    protected static void HideKeyboard(View v) {
        InputMethodManager imm = ((InputMethodManager) v.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE));
        // Hides only when the input method is active, using the view's application window token.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }

    }

    public void MyToast(String aMsg) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with a null root because the toast becomes the layout's parent.
        View layout = inflater.inflate(R.layout.view_custom_toast, null);
        TextView text = layout.findViewById(R.id.toast_text);
        text.setText(aMsg);
        Toast toast = new Toast(getActivity());
        //设置toast显示在屏幕中央
        toast.setGravity(Gravity.CENTER, 0, 20);
        //设置toast显示的时长
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
