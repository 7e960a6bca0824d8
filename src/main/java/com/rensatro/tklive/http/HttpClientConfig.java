/*
 * Implements NetConfig to set up Retrofit with converters and an RxJava2 call adapter, and OkHttp
 * with timeouts, an on-disk cache and two interceptors.
 */
package com.rensatro.tklive.http;

import com.rensatro.tklive.TKApplication;
import com.blankj.utilcode.util.GsonUtils;
import com.landalin.xlib.http.NetConfig;
import com.landalin.xlib.http.RequestInterceptor;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import java.io.File;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * LandaLin 网络配置
 */
public final class HttpClientConfig implements NetConfig {
    /**
     * Order matters here: Retrofit asks converter factories in the order they were added, and Gson
     * accepts any body type, so the upload factory must come first.
     */
    @Override
    public void configRetrofit(Retrofit.Builder retrofitBuilder) {
        // 使用 @FileUpload 注解的接口方法上传文件时的转换器
        retrofitBuilder.addConverterFactory(FileUploadConverterFactory.create());

        // 添加 Gson 转换器
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(GsonUtils.getGson()));

        // 添加 RxJava2 适配器
        retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
    }

    @Override
    public void configOkHttp(OkHttpClient.Builder okhttpClientBuilder) {
        // 超时时间，单位秒
        okhttpClientBuilder.connectTimeout(60L, TimeUnit.SECONDS);
        // Connecting may take up to 60 s, but each write or read waits at most 30 s.
        okhttpClientBuilder.writeTimeout(30L, TimeUnit.SECONDS);
        okhttpClientBuilder.readTimeout(30L, TimeUnit.SECONDS);
        okhttpClientBuilder.retryOnConnectionFailure(true);

        // HTTP 缓存目录，缓存大小 10MB
        File cacheBasePath = TKApplication.Companion.getInstance().getCacheDir();
        // 10 * 1024 * 1024 = 10,485,760 bytes, kept in an httpCache folder under the app cache
        // directory, which needs the TKApplication instance to exist already.
        Cache httpCache = new Cache(new File(cacheBasePath, "httpCache"), 10 * 1024 * 1024);
        okhttpClientBuilder.cache(httpCache);

        // 添加响应状态码拦截器
        okhttpClientBuilder.addInterceptor(new ResponseCodeInterceptor());

        // Added after ResponseCodeInterceptor, so the signer handles the request nearer the
        // network, and the response passes back through here before ResponseCodeInterceptor sees
        // it.
        okhttpClientBuilder.addInterceptor(new RequestInterceptor(new ApiRequestSigner()));
    }

}
