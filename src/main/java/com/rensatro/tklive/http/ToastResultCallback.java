/*
 * Routes both outcomes of a ResultCallback into the one onResult hook, so a subclass can override
 * just that method.
 */
package com.rensatro.tklive.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rensatro.tklive.util.AppUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.landalin.xlib.http.ResultCallback;

/**
 * 一个简单的网络请求结果回调基类，请求失败显示 Toast 提示，可选择是否重写 {@link #onResult} 方法回调请求成功或失败
 */
public abstract class ToastResultCallback<T> extends ResultCallback<T> {

    /**
     * 网络请求结果回调，默认没有实现此方法
     *
     * @param success 请求是否成功
     * @param data    请求结果
     * @param e       请求错误对象
     */
    protected void onResult(boolean success, @Nullable T data, @Nullable Exception e) {
    }

    @Override
    protected void onFailed(@NonNull Exception e) {
        ToastUtils.showShort(AppUtils.getErrorMessage(e));
        // The toast appears before onResult runs, and it appears even if a subclass leaves
        // onResult empty.
        onResult(false, null, e);
    }

    @Override
    protected void onSuccess(@NonNull T data) {
        onResult(true, data, null);
    }

}
