package com.landalin.xlib.http;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/** The app's part in building {@link HttpManager}'s Retrofit and OkHttp clients. */
public interface NetConfig {

    void configRetrofit(Retrofit.Builder retrofitBuilder);

    void configOkHttp(OkHttpClient.Builder okhttpClientBuilder);
}
