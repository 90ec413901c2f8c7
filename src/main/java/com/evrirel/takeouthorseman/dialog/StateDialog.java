package com.evrirel.takeouthorseman.dialog;

import android.content.Context;

/**
 * A bag's state question. type 1: activate the scanned bag (content = its MAC); type 5: no
 * activations left, lease bags first.
 */
public class StateDialog extends ConfirmDialog {

    public StateDialog(Context context, int themeResId, int type, String content) {
        super(context, themeResId,
                type == 5 ? "剩余可激活设备数量不足" : "激活设备",
                type == 5 ? "请先租赁设备后再激活" : "是否激活设备 " + content + "？",
                type == 5 ? "去租赁" : "激活");
    }
}
