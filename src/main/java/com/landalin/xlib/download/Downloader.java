/*
 * Downloads a URL into a file in a chosen directory with OkHttp, in two styles. enqueueDownload,
 * and downloadFile which names the file after the URL's last path segment, runs the request
 * asynchronously and reports progress, success and failure to a ParsedCallback. Builder collects a
 * directory, URL and optional file name, and returns a cold Flowable that runs a blocking request
 * on subscribe and emits ProgressInfo updates. Both paths copy the body to disk through an okio
 * sink and throttle progress by time. Both also build a client from HttpManager's shared
 * OkHttpClient with a 300 second read timeout.
 */
package com.landalin.xlib.download;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.landalin.xlib.http.HttpManager;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.IOException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

/**
 * 支持下载信息回调的简易下载工具
 */

public final class Downloader {

    /**
     * 根据url获取文件的mime类型
     * @param url
     * @return
     */
    public static String getMimeType(String url) {
        // Looks the type up from the file name extension in the JDK's built-in table, with no
        // request made. An unknown or missing extension gives null or empty and falls back to the
        // generic binary type below.
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String type = fileNameMap.getContentTypeFor(url);
        if (TextUtils.isEmpty(type)) {
            type = "application/octet-stream";
        }
        return type;
    }

    /**
     * 下载单个文件
     *
     * @param url      请求url
     * @param destDir  目标文件地址
     * @param callback 回调对象
     * @return call
     */
    public static Call downloadFile(@NonNull String url, @NonNull final String destDir, ParsedCallback<FileInfo> callback) {
        // The file name comes from the URL, so two URLs ending in the same segment write to the
        // same file in destDir, and the later download replaces the earlier one.
        return enqueueDownload(url, destDir, fileNameFromUrl(url), callback);
    }

    /**
     * 根据url获取文件名
     * @param url
     * @return
     */
    private static String fileNameFromUrl(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name != null) {
            // Keeps only the part after the last separator, because the decoded segment may itself
            // contain a slash; together with the check below, the name stays a single entry inside
            // the target directory.
            name = new File(name).getName();
        }
        // Empty, "." and ".." would name the directory itself or its parent rather than a file, so
        // they fall back to a fixed name.
        if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
            return "downloadFile";
        }
        return name;
    }

    /**
     * 下载文件
     *
     * @param url      请求url
     * @param destDir  目标文件地址
     * @param fileName 文件名
     * @param callback 回调对象
     * @return call
     */
    public static Call enqueueDownload(@NonNull String url, @NonNull String destDir, @NonNull final String fileName, final ParsedCallback<FileInfo> callback) {
        // The result of mkdirs is not checked. If the directory can't be made, opening the file
        // sink later throws, and that is reported through onFailure.
        File dir = new File(destDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        final File file = new File(dir, fileName);

        // newBuilder keeps the singleton client's connection pool and interceptors but sets a 300
        // second read timeout for long bodies. A new client is built on every call.
        OkHttpClient client = HttpManager.getInstance().getOkHttpClient().newBuilder().readTimeout(300, TimeUnit.SECONDS).build();
        Request request = new Request.Builder().url(url).get().build();
        final Call call = client.newCall(request);
        // OkHttp runs these methods on its dispatcher thread, so callback methods are invoked off
        // the caller's thread. The returned Call can be cancelled to stop the copy loop below.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (callback != null) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // A non-2xx status is reported as a failure with only a generic message. The
                // response is closed first so its connection is released.
                if (!response.isSuccessful()) {
                    response.close();
                    if (callback != null) {
                        callback.onFailure(call, new IOException("download failed"));
                    }
                    return;
                }

                ResponseBody body = response.body();
                if (body == null) {
                    return;
                }

                // contentLength is -1 when the server sends no length, so the FileInfo size and
                // the final progress call can both carry -1.
                long total = body.contentLength();
                MediaType mediaType = body.contentType();
                String type = mediaType == null ? "" : mediaType.toString();

                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(fileName);
                fileInfo.setPath(file.getPath());
                fileInfo.setSize(total);
                fileInfo.setType(type);
                // sum counts bytes written, and oldLength and oldTimeMillis hold the last reported
                // values. They start at zero so the first non-empty chunk is reported.
                long sum = 0;
                long oldLength = 0;
                long currentTimeMillis = 0;
                long oldTimeMillis = 0;
                BufferedSink sink = null;
                BufferedSource source = null;
                try {
                    // Okio.sink opens the file from the start, truncating any earlier file with
                    // the same name.
                    sink = Okio.buffer(Okio.sink(file));
                    Buffer sinkBuffer = sink.buffer();
                    source = body.source();
                    // Stops reading once the call has been cancelled
                    while (!call.isCanceled()) {
                        // Reads up to 204800 bytes straight into the sink's buffer.
                        // emitCompleteSegments then writes the full segments to the file, so
                        // memory use stays near one read rather than growing with the body.
                        long read = source.read(sinkBuffer, 204800);
                        if (read == -1) {
                            break;
                        }

                        sink.emitCompleteSegments();

                        sum += read;
                        currentTimeMillis = System.currentTimeMillis();
                        // Reports only when bytes were added and more than 30 ms have passed since
                        // the last report. After a report at time t, reads ending at t+10 and t+45
                        // ms give one more report, at t+45.
                        if (callback != null && sum > oldLength && currentTimeMillis - oldTimeMillis > 30) {
                            callback.onProgress(sum, total, false);
                            oldLength = sum;
                            oldTimeMillis = currentTimeMillis;
                        }
                    }
                    // A cancel between two reads ends the loop with the file cut short: a failure.
                    if (call.isCanceled()) {
                        throw new IOException("Canceled");
                    }
                    // Closing the sink flushes the last partial segment, so the file is complete
                    // before onSuccess is called.
                    source.close();
                    sink.close();

                    if (callback != null) {
                        // The final call passes total as both values with done true, even when the
                        // throttle skipped the last chunk.
                        callback.onProgress(total, total, true);
                        callback.onSuccess(call, response, fileInfo);
                    }
                } catch (IOException e) {
                    // This calls the anonymous Callback's own onFailure, which forwards to
                    // callback only when one was given.
                    onFailure(call, e);
                    e.printStackTrace();
                } finally {
                    // Covers an exception thrown before the closes above; on the success path both
                    // were already closed.
                    try {
                        if (source != null) source.close();
                        if (sink != null) sink.close();
                    } catch (IOException failure) {
                        onFailure(call, failure);
                        failure.printStackTrace();
                    }
                }
            }

        });
        return call;
    }

    /**
     * 构造Builder
     *
     * @return Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Holds the settings for one reactive download. build resolves the file name and creates the
     * directory at once, while the request waits for a subscriber.
     */
    public static class Builder {

        private String dir, url, fileName;

        /**
         * The constructor is package-private, so callers outside this package obtain instances
         * through Downloader.builder().
         */
        Builder() {
        }

        /**
         * 设置下载路径
         *
         * @param dir      路径
         * @param fileName 文件名
         * @return
         */
        public Builder setDestination(@NonNull String dir, String fileName) {
            // fileName may be null or empty, in which case build derives it from the URL.
            this.dir = dir;
            this.fileName = fileName;
            return this;
        }

        /**
         * 设置url路径
         *
         * @param url
         * @return
         */
        public Builder setUrl(@NonNull String url) {
            this.url = url;
            return this;
        }

        /**
         * Runs on the subscribing thread and blocks in execute() and the read loop until the body
         * is copied, so subscribeOn decides which thread is used.
         */
        private void download(String url, File file, FlowableEmitter<ProgressInfo> emitter) {
            OkHttpClient client = HttpManager.getInstance().getOkHttpClient().newBuilder()
                    .readTimeout(300, TimeUnit.SECONDS).build();
            Request request = new Request.Builder().url(url).get().build();
            final Call call = client.newCall(request);
            // Cancels the request when the subscription is disposed
            emitter.setCancellable(call::cancel);

            BufferedSink sink = null;
            Source source = null;
            try {
                Response response = call.execute();
                // A non-2xx status and a missing body both become an IOException, which the catch
                // below passes to the subscriber as an error.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("download failed");
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IOException("download failed");
                }
                //总长度
                long totalLen = body.contentLength();
                MediaType mediaType = body.contentType();
                String type = mediaType == null ? "" : mediaType.toString();
                // One ProgressInfo object is mutated and emitted for every update, so a subscriber
                // that keeps a reference sees it change as later updates arrive.
                ProgressInfo progressInfo = new ProgressInfo();
                progressInfo.setPath(file.getPath());
                progressInfo.setTotalLength(totalLen);
                progressInfo.setType(type);

                long currentLength = 0;
                long oldLength = 0;
                long currentTimeMillis = 0;
                long oldTimeMillis = 0;

                sink = Okio.buffer(Okio.sink(file));
                Buffer sinkBuffer = sink.buffer();
                source = body.source();
                long read;
                // Copies the same way as enqueueDownload, but with 223232-byte reads and a 100 ms
                // throttle. There is no cancellation check; dispose ends the loop through the
                // cancelled call.
                while ((read = source.read(sinkBuffer, 223232)) != -1) {
                    sink.emitCompleteSegments();
                    currentLength = currentLength + read;
                    currentTimeMillis = System.currentTimeMillis();
                    if (currentLength > oldLength && currentTimeMillis - oldTimeMillis > 100) {
                        progressInfo.setCurrentLength(currentLength);
                        emitter.onNext(progressInfo);
                        oldTimeMillis = currentTimeMillis;
                        oldLength = currentLength;
                    }
                }
                source.close();
                sink.close();

                // currentLength is forced to totalLen for the finished update, which is -1 when
                // the server sent no length.
                progressInfo.setCurrentLength(totalLen);
                progressInfo.setFinished(true);
                emitter.onNext(progressInfo);
                // onComplete follows the only update with finished set, so subscribers see it just
                // before completion.
                emitter.onComplete();
            } catch (IOException e) {
                // A read ended by dispose fails after the subscriber left; tryOnError drops it.
                emitter.tryOnError(e);
            } finally {
                // Covers a failed or cancelled read; on the normal path both were closed above.
                try {
                    if (source != null) source.close();
                    if (sink != null) sink.close();
                } catch (IOException ignored) {
                }
            }
        }

        public Flowable<ProgressInfo> build() {
            // url must be set before build. When no file name was given, it is derived here the
            // same way as in downloadFile.
            if (TextUtils.isEmpty(fileName)) {
                this.fileName = fileNameFromUrl(url);
            }
            // dir must be set, since new File(null) throws NullPointerException. The directory is
            // created now, at build time, not on subscribe.
            File dir = new File(this.dir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            final File file = new File(dir, this.fileName);

            // Flowable.create is cold, so each subscription starts its own request and rewrites
            // the same file. MISSING neither buffers nor drops, leaving overflow to downstream
            // operators.
            return Flowable.create(new FlowableOnSubscribe<ProgressInfo>() {
                @Override
                public void subscribe(@NonNull FlowableEmitter<ProgressInfo> emitter) throws Exception {
                    download(url, file, emitter);
                }
            }, BackpressureStrategy.MISSING);
        }
    }
}
