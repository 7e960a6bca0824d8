package com.landalin.xlib.http;

import androidx.annotation.NonNull;

import com.landalin.xlib.net.BaseResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Observer of one request: a reply the server marked as failed, or any error, goes to
 * {@link #onFailed} (a failed reply as an {@link ApiException} with the server's code and
 * message); anything else to {@link #onSuccess}.
 */
public abstract class ResultCallback<T> implements Observer<T> {

    protected abstract void onSuccess(@NonNull T data);

    protected abstract void onFailed(@NonNull Exception e);

    @Override
    public void onSubscribe(@NonNull Disposable d) {
    }

    @Override
    public void onNext(@NonNull T t) {
        if (t instanceof BaseResponse && !((BaseResponse) t).isSuccess()) {
            BaseResponse response = (BaseResponse) t;
            onFailed(new ApiException(response.getCode(), response.getMessage()));
        } else {
            onSuccess(t);
        }
    }

    @Override
    public void onError(@NonNull Throwable e) {
        onFailed(e instanceof Exception ? (Exception) e : new Exception(e));
    }

    @Override
    public void onComplete() {
    }
}
