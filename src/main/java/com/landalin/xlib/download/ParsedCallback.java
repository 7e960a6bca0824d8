/*
 * OkHttp Callback that also takes progress and parses a response body into its type argument T.
 * The constructor reads T from the subclass's generic superclass, so it must be subclassed with a
 * concrete type argument. onResponse reads the whole body as UTF-8 JSON and passes the parsed
 * value to onSuccess.
 */
package com.landalin.xlib.download;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.internal.$Gson$Types;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * 支持泛型类的okHttp3的Callback
 */

public abstract class ParsedCallback<T> implements ProgressListener, Callback {
    /**反射获得的泛型类的类型*/
    protected Type responseType;

    public ParsedCallback() {
        // For an anonymous subclass of ParsedCallback<FileInfo>, the superclass is
        // ParsedCallback<FileInfo>, so the argument read below is FileInfo. A subclass naming no
        // type argument has a plain Class superclass and is rejected.
        Type type = getClass().getGenericSuperclass();
        if (type instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType parameterizedType = (ParameterizedType) type;
        Type rawType = parameterizedType.getActualTypeArguments()[0];
        responseType = $Gson$Types.canonicalize(rawType);
    }

    /**
     * 成功回调方法
     * @param call
     * @param response
     * @param data
     */
    public abstract void onSuccess(@NonNull Call call, @NonNull Response response, @NonNull T data);

    /**
     * 失败回调方法
     * @param call
     * @param e
     */
    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {

    }

    /**
     * 下载进度回调方法
     * @param currentBytes
     * @param totalBytes
     * @param done
     */
    @Override
    public void onProgress(long currentBytes, long totalBytes, boolean done) {

    }

    @Override
    public final void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        ResponseBody responseBody = response.body();
        BufferedSource source = responseBody.source();
        // Buffer the entire body.
        source.request(Long.MAX_VALUE);
        Buffer buffer = source.buffer();
        // clone reads from a copy, so the source's own buffer keeps the bytes.
        String bodyString = buffer.clone().readString(StandardCharsets.UTF_8);

        T t = GsonUtils.fromJson(bodyString, responseType);
        onSuccess(call, response, t);
    }

}
