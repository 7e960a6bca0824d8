package com.landalin.xlib.http.request;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.landalin.xlib.ContextHolder;
import com.landalin.xlib.eventbus.EventMessage;
import com.landalin.xlib.http.ApiException;
import com.landalin.xlib.http.HttpManager;
import com.landalin.xlib.http.ServerError;
import com.landalin.xlib.loading.LoadingHelper;
import com.landalin.xlib.net.BaseResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The HTTP request an event-bus event runs: a form POST of the event's posted Map to the base URL
 * plus {@link #mPath}, through {@link HttpManager}'s OkHttp client. The reply is parsed into
 * {@link #mModelType} and added to the event as a processed value, with the raw JSON object; a
 * reply the server marked as failed also adds a {@link ServerError}.
 */
public class RequestConfig<T> {

    private static final Gson GSON = new Gson();

    protected String name;
    protected String mPath;
    protected String mHostKey;
    protected Type mModelType;
    protected volatile boolean mCanceled;
    private volatile Call call;

    public RequestConfig(String path, Type modelType) {
        mPath = path;
        mModelType = modelType;
    }

    public RequestConfig(String path, Class<T> modelType) {
        this(path, (Type) modelType);
    }

    /**
     * Runs the request for {@code message} (off the main thread), showing the loading dialog when
     * the posted {@link RequestParams} asks for it. Errors are stored in the message.
     */
    public final void execute(EventMessage message) {
        mCanceled = false;
        RequestParams option = message.findValue(RequestParams.class);
        String loadingText = option == null ? null : option.getLoadingText();
        if (loadingText != null) {
            LoadingHelper.getInstance().show(ContextHolder.getTopActivity(), loadingText);
        }
        try {
            process(message);
        } catch (Exception e) {
            message.setException(e);
            message.setSuccess(false);
        } finally {
            if (loadingText != null) {
                LoadingHelper.getInstance().dismiss();
            }
        }
    }

    protected void process(EventMessage message) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        Map<?, ?> params = message.findValue(Map.class);
        if (params != null) {
            for (Map.Entry<?, ?> e : params.entrySet()) {
                if (e.getValue() != null) {
                    form.add(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
        }
        try (Response response = post(HttpManager.getInstance().getBaseUrl(mHostKey) + mPath, form.build())) {
            if (!response.isSuccessful()) {
                throw new ApiException(response.code(), response.message());
            }
            JsonElement json = JsonParser.parseString(response.body().string());
            Object result = GSON.fromJson(json, mModelType);
            message.addProcessedValue(result);
            if (json.isJsonObject()) {
                message.addProcessedValue(json.getAsJsonObject());
            }
            boolean success = !(result instanceof BaseResponse) || ((BaseResponse) result).isSuccess();
            if (!success) {
                message.addProcessedValue(new ServerError(((BaseResponse) result).getCode(), ((BaseResponse) result).getMessage()));
            }
            message.setSuccess(success);
        }
    }

    /** Posts {@code body} to {@code url} and waits for the reply; {@link #cancel} stops it. */
    protected Response post(String url, RequestBody body) throws IOException {
        Call c = HttpManager.getInstance().getOkHttpClient().newCall(new Request.Builder().url(url).post(body).build());
        call = c;
        return c.execute();
    }

    public void cancel() {
        mCanceled = true;
        Call c = call;
        if (c != null) {
            c.cancel();
        }
    }
}
