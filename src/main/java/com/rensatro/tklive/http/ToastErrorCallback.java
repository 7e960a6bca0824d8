/*
 * Base for ResultCallback subclasses that only handle success; any failure is shown as a short
 * toast with the message AppUtils derives from the exception.
 */
package com.rensatro.tklive.http;

import androidx.annotation.NonNull;

import com.rensatro.tklive.util.AppUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.landalin.xlib.http.ResultCallback;

/**
 * 一个 Toast 失败提示回调基类
 */
public abstract class ToastErrorCallback<T> extends ResultCallback<T> {

    @Override
    protected void onFailed(@NonNull Exception e) {
        ToastUtils.showShort(AppUtils.getErrorMessage(e));
    }

}
