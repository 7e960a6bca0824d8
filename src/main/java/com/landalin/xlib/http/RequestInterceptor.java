/*
 * An OkHttp interceptor that, on each request, copies a form body's fields into a map, lets the
 * RequestSigner add its signature, and rebuilds the body with the same method. It then sets the
 * signer's headers and passes the request on. Bodies that are not forms get the headers only.
 */
package com.landalin.xlib.http;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the signer's headers to every request and, for form bodies, the signer's signature to the
 * form.
 */
public class RequestInterceptor implements Interceptor {

    private final RequestSigner signer;

    public RequestInterceptor(RequestSigner signer) {
        this.signer = signer;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        if (request.body() instanceof FormBody) {
            FormBody form = (FormBody) request.body();
            // A LinkedHashMap keeps the form's field order, and keys the signer adds come last; a
            // name repeated in the form keeps only its last value.
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < form.size(); i++) {
                params.put(form.name(i), form.value(i));
            }
            signer.sign(params);
            FormBody.Builder signed = new FormBody.Builder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                signed.add(e.getKey(), e.getValue());
            }
            builder.method(request.method(), signed.build());
        }
        // header() replaces any header of the same name the request already had.
        for (Map.Entry<String, String> e : signer.buildHeaders().entrySet()) {
            builder.header(e.getKey(), e.getValue());
        }
        return chain.proceed(builder.build());
    }
}
