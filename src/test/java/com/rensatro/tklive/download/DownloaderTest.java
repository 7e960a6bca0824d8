/*
 * Round-trips a file through the test server. Bytes are written to the app cache, uploaded, and
 * fetched back with Downloader.downloadFile into the "down" path. Callbacks collect into shared
 * holders while a CountDownLatch lets the test thread wait up to 20 seconds. One test checks
 * content, file name and the progress sequence. The other cancels the returned Call from inside
 * onProgress and expects onFailure rather than onSuccess.
 */
package com.rensatro.tklive.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import com.landalin.xlib.download.Downloader;
import com.landalin.xlib.download.FileInfo;
import com.landalin.xlib.download.ParsedCallback;
import com.rensatro.tklive.AppTestBase;
import com.rensatro.tklive.model.UploadFile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Response;

/** A file uploaded through Api.uploadFile is downloaded back by Downloader, which reports progress. */
public class DownloaderTest extends AppTestBase {

    @Test
    public void downloadsUploadedFileReportingProgress() throws Exception {
        // 300 KiB, 307200 bytes, large enough for progress to be reported before the end.
        byte[] data = new byte[300 * 1024];
        // A fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(data);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File source = new File(dir, "clip.mp4");
        Files.write(source.toPath(), data);
        UploadFile uploaded = call(api().uploadFile(source));

        List<long[]> progress = new ArrayList<>();
        // A one-slot array lets the anonymous callback hand its result back, since captured locals
        // must be effectively final.
        FileInfo[] result = new FileInfo[1];
        CountDownLatch done = new CountDownLatch(1);
        Downloader.downloadFile(uploaded.getImgUrl(), new File(dir, "down").getPath(), new ParsedCallback<FileInfo>() {
            @Override
            public void onProgress(long current, long total, boolean finished) {
                progress.add(new long[]{current, total, finished ? 1 : 0});
            }

            @Override
            public void onSuccess(@NonNull Call call, @NonNull Response response, @NonNull FileInfo info) {
                result[0] = info;
                done.countDown();
            }
        });
        // await returns false if onSuccess never ran within 20 seconds, which fails here rather
        // than reading a null result.
        assertTrue(done.await(20, TimeUnit.SECONDS));

        assertArrayEquals(data, Files.readAllBytes(new File(result[0].getPath()).toPath()));
        // The first report carries some bytes and has its finished flag clear.
        assertTrue(progress.get(0)[0] > 0 && progress.get(0)[2] == 0);
        // The last report is {307200, 307200, 1}: everything read, total known, finished set.
        assertArrayEquals(new long[]{data.length, data.length, 1}, progress.get(progress.size() - 1));
        // The saved file takes the uploaded name "clip.mp4" inside the "down" path.
        assertEquals("clip.mp4", new File(result[0].getPath()).getName());
    }

    @Test
    public void downloadCancelledBetweenReadsFails() throws Exception {
        byte[] data = new byte[300 * 1024];
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File source = new File(dir, "long.mp4");
        Files.write(source.toPath(), data);
        UploadFile uploaded = call(api().uploadFile(source));

        // downloadFile returns the Call only after the download may already be reporting progress,
        // so the callback reads it through this reference.
        AtomicReference<Call> download = new AtomicReference<>();
        AtomicReference<String> outcome = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        download.set(Downloader.downloadFile(uploaded.getImgUrl(), new File(dir, "down").getPath(), new ParsedCallback<FileInfo>() {
            @Override
            public void onProgress(long current, long total, boolean finished) {
                // The user cancels after the first chunk.
                while (download.get() == null) {
                    // The callback spins until the test thread has stored the Call, so the cancel
                    // below never sees null.
                    Thread.yield();
                }
                download.get().cancel();
            }

            @Override
            public void onSuccess(@NonNull Call call, @NonNull Response response, @NonNull FileInfo info) {
                outcome.set("success");
                done.countDown();
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                outcome.set("failure");
                done.countDown();
            }
        }));
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Cancelling between reads must end in onFailure, never onSuccess.
        assertEquals("failure", outcome.get());
    }
}
