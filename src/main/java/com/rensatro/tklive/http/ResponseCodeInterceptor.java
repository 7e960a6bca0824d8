/*
 * Inspects each successful JSON reply and, for certain server codes, opens
 * RequestDataExceptionActivity with a message. It always returns the response itself, so the
 * caller's parsing goes on as usual.
 */
package com.rensatro.tklive.http;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.rensatro.tklive.activity.RequestDataExceptionActivity;
import com.rensatro.tklive.model.BaseResult;
import com.google.gson.Gson;
import com.landalin.xlib.ContextHolder;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 请求状态码拦截器，根据服务器返回的状态码判断是否是某些特定的错误，并进行特殊处理
 */
public class ResponseCodeInterceptor implements Interceptor {

    public static void showErrorActivity(Context context, String message) {
        Intent intent = new Intent(context, RequestDataExceptionActivity.class);
        intent.putExtra("message", message);
        // NEW_TASK is needed because the context from ContextHolder need not be an Activity;
        // CLEAR_TOP closes activities above an already running error screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        ResponseBody body = response.body();
        MediaType mediaType = body.contentType();
        String contentType = mediaType == null ? "" : mediaType.toString();
        // A 404 or an HTML page skips the check entirely; contentType stays "" when the body
        // declares no type, so "json" cannot match.
        if (response.isSuccessful() && contentType.contains("json")) {
            BufferedSource source = body.source();
            // Requesting Long.MAX_VALUE buffers the whole body, and reading from a clone of the
            // buffer leaves the original bytes unread for the converter downstream.
            source.request(Long.MAX_VALUE);
            // The charset is fixed to UTF-8; any charset named in the Content-Type is not
            // consulted.
            Charset charset = StandardCharsets.UTF_8;
            Buffer buffer = source.buffer().clone();
            String contentString = buffer.readString(charset);
            BaseResult bean = new Gson().fromJson(contentString, BaseResult.class);
            // Codes 11111 and 10002 show the server's own message, while 50000012 shows a fixed
            // text saying the account is logged in on another device; any other code, say 0,
            // passes with no action.
            if (bean.getCode() == 11111 || bean.getCode() == 10002) {
                ResponseCodeInterceptor.showErrorActivity(ContextHolder.getContext(), bean.getMessage());
            } else if (bean.getCode() == 50000012) {
                ResponseCodeInterceptor.showErrorActivity(ContextHolder.getContext(), "您已经在其他设备登录");
            }
        }
        return response;
    }

}
