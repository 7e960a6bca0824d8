package com.landalin.xlib.http;

import com.landalin.xlib.ContextHolder;
import com.landalin.xlib.loading.LoadingHelper;
import com.landalin.xlib.net.BaseResponse;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * The app's one Retrofit and OkHttp client, both built through the {@link NetConfig} given to
 * {@link #init}, against a base URL that can change at run time; and the Rx transformers the
 * requests are composed with.
 */
public class HttpManager {

    private static final HttpManager INSTANCE = new HttpManager();

    private NetConfig config;
    private String baseUrl;
    private OkHttpClient okHttpClient;
    private Retrofit retrofit;

    protected HttpManager() {
    }

    public static HttpManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(NetConfig config, String baseUrl) {
        this.config = config;
        this.baseUrl = baseUrl;
        okHttpClient = null;
        retrofit = null;
    }

    /** Later {@link #create} calls build their services against the new URL. */
    public synchronized void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        retrofit = null;
    }

    /** The one server's base URL; {@code hostKey} names it and there is one. */
    public String getBaseUrl(String hostKey) {
        return baseUrl;
    }

    public synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            if (config != null) {
                config.configOkHttp(builder);
            }
            okHttpClient = builder.build();
        }
        return okHttpClient;
    }

    public synchronized <T> T create(Class<T> service) {
        if (retrofit == null) {
            Retrofit.Builder builder = new Retrofit.Builder().baseUrl(baseUrl).client(getOkHttpClient());
            if (config != null) {
                config.configRetrofit(builder);
            }
            retrofit = builder.build();
        }
        return retrofit.create(service);
    }

    public <T> T createService(Class<T> service) {
        return create(service);
    }

    public <T> T createApi(Class<T> service) {
        return create(service);
    }

    public <T> T getService(Class<T> service) {
        return create(service);
    }

    /** Subscribes on the io scheduler and delivers on the main thread. */
    public static <T> ObservableTransformer<T, T> applySchedulers() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> ObservableTransformer<T, T> schedulersTransformer() {
        return applySchedulers();
    }

    public static <T> ObservableTransformer<T, T> schedulerTransformer() {
        return applySchedulers();
    }

    public static <T> ObservableTransformer<T, T> getScheduler() {
        return applySchedulers();
    }

    public static <T> ObservableTransformer<T, T> getTransformer() {
        return applySchedulers();
    }

    public static <T> ObservableTransformer<T, T> commonTransformer() {
        return applySchedulers();
    }

    public static <T> ObservableTransformer<T, T> defaultTransformer() {
        return applySchedulers();
    }

    public static <T> ObservableTransformer<T, T> requestTransformer() {
        return applySchedulers();
    }

    /** No dialog: the screen shows its own refresh indicator. */
    public static <T> ObservableTransformer<T, T> refreshTransformer() {
        return applySchedulers();
    }

    public static <T> ObservableTransformer<T, T> silentTransformer() {
        return applySchedulers();
    }

    /** Turns a reply the server marked as failed into an {@link ApiException}. */
    public static <T> ObservableTransformer<T, T> resultTransformer() {
        return upstream -> upstream.map(t -> {
            if (t instanceof BaseResponse && !((BaseResponse) t).isSuccess()) {
                throw new ApiException(((BaseResponse) t).getCode(), ((BaseResponse) t).getMessage());
            }
            return t;
        });
    }

    public static <T> ObservableTransformer<T, T> responseTransformer() {
        return resultTransformer();
    }

    /** {@link #applySchedulers()} with the loading dialog shown while the request runs. */
    public static <T> ObservableTransformer<T, T> showLoading(String text) {
        return upstream -> upstream.compose(HttpManager.<T>applySchedulers())
                .doOnSubscribe(d -> LoadingHelper.getInstance().show(ContextHolder.getTopActivity(), text))
                .doFinally(() -> LoadingHelper.getInstance().dismiss());
    }

    public static <T> ObservableTransformer<T, T> loadingTransformer() {
        return showLoading(null);
    }

    public static <T> ObservableTransformer<T, T> firstLoadTransformer() {
        return showLoading(null);
    }
}
