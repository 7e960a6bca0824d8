/*
 * Wraps another RequestBody and reports upload progress to a ProgressListener as it is written;
 * length and type come from the wrapped body. With a listener set, writeTo sends the wrapped body
 * through a counting ForwardingSink. setBody must be called first, since every method delegates to
 * it.
 */
package com.landalin.xlib.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.IOException;

/**
 * 带有进度的请求body封装类
 */

public class ProgressRequestBody extends RequestBody {

    /**真正的请求体*/
    private RequestBody body;
    /**缓冲区*/
    private BufferedSink sink;
    /**进度监听者*/
    private ProgressListener listener;

    private Sink wrapSink(Sink sink) {
        return new ForwardingSink(sink) {
            // The counters live in the wrapper, which is created once and cached in sink, so they
            // keep counting across later writeTo calls.
            long bytesWritten = 0;
            long contentLength = 0;
            long lastTime = 0;
            long lastReported = 0;

            @Override
            public void write(@NonNull Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // The length is looked up again while it is 0. An unknown length of -1 is kept,
                // and then every write is reported with done false.
                if (contentLength == 0) {
                    contentLength = contentLength();
                }
                bytesWritten += byteCount;
                if (bytesWritten <= lastReported)
                    return;
                // Intermediate writes are limited to one report per 50 ms, and the write reaching
                // the full length skips that check. With length 1000 and writes of 400, 400 and
                // 200 inside 50 ms, the reports are 400 and then 1000 with done true.
                if (bytesWritten < contentLength) {
                    long time = System.currentTimeMillis();
                    if ((time - lastTime) < 50) {
                        return;
                    }
                    lastTime = time;
                }
                lastReported = bytesWritten;
                listener.onProgress(bytesWritten, contentLength, bytesWritten == contentLength);
            }
        };
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Nullable
    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {
        // Writes into a plain Buffer are skipped
        if (sink instanceof Buffer)
            return;

        if (listener == null) {
            body.writeTo(sink);
            return;
        }
        if (this.sink == null) {
            this.sink = Okio.buffer(wrapSink(sink));
        }
        body.writeTo(this.sink);
        this.sink.flush();
    }

    @NonNull
    public RequestBody getBody() {
        return body;
    }

    public void setBody(@NonNull RequestBody body) {
        this.body = body;
    }

    public void setListener(@Nullable ProgressListener listener) {
        this.listener = listener;
    }
}
