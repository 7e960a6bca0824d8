/*
 * Checks the video-material flow in three stages. A link to an uploaded clip is captured in
 * CaptureVideoActivity, which copies the leading text to the clipboard and saves the video. The
 * fragment's list then offers the same material again. awaitSaved waits for the save toast and
 * then clears the toast record, so each call sees only the next save. The second test taps the
 * same row twice in quick succession. It then checks that the dialog from the second tap is still
 * showing one run(1000) later.
 */
package com.rensatro.tklive.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensatro.tklive.HomeTestBase;
import com.rensatro.tklive.activity.CaptureVideoActivity;
import com.rensatro.tklive.model.UploadFile;
import com.wxbocai.live.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoMaterialTest extends HomeTestBase {

    /** Runs the main looper until the download's saved toast shows (the download runs on OkHttp's thread). */
    private static void awaitSaved() throws InterruptedException {
        // Sleeps 50 ms per round for up to 100 rounds, about five seconds, before the assertion
        // below fails with whatever toast is current.
        for (int i = 0; i < 100 && !"素材文案已复制到粘贴版".equals(toastText()); i++) {
            Thread.sleep(50);
        }
        assertEquals("素材文案已复制到粘贴版", toastText());
        // Clearing the toast record stops the next awaitSaved from passing on this toast.
        ShadowToast.reset();
    }

    @Test
    public void captureLinkThenListCopiesTitleAndSavesVideo() throws IOException, InterruptedException {
        loginAnchor();
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        new FileOutputStream(video).write(new byte[2048]);
        // Uploading the 2048-byte clip through the API returns a server URL for it. The capture
        // text is a title, a space and that URL.
        UploadFile uploaded = call(api().uploadFile(video));

        VideoMaterialFragment fragment = host(new VideoMaterialFragment());
        // While no material exists, the publish layer is hidden.
        assertEquals(View.GONE, fragment.requireView().findViewById(R.id.layerWXPublish).getVisibility());
        fragment.requireView().findViewById(R.id.viewGetVideo).performClick();
        // The click starts the capture screen from the application context. Building
        // CaptureVideoActivity from that intent runs it with the same extras.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        CaptureVideoActivity capture = Robolectric.buildActivity(CaptureVideoActivity.class, started).setup().get();
        ((EditText) capture.findViewById(R.id.etLink)).setText("Spring sale " + uploaded.getImgUrl());
        capture.findViewById(R.id.btnCapture).performClick();
        awaitSaved();
        ClipboardManager clipboard = (ClipboardManager) capture.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only "Spring sale" reaches the clipboard, so the URL after the title is left out of the
        // copied text.
        assertEquals("Spring sale", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Emptying the clipboard first means the later check proves that the row tap copied the
        // title again.
        clipboard.setText("");
        // A second fragment is hosted so that its list is loaded after the capture was stored.
        fragment = host(new VideoMaterialFragment());
        RecyclerView list = fragment.requireView().findViewById(R.id.rvWXPublish);
        View row = row(list, 0);
        assertEquals("Spring sale", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        row.performClick();
        awaitSaved();
        assertEquals("Spring sale", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Across the two hosted fragments, the list endpoint must have been requested at least
        // twice.
        assertTrue(server.received("common/trends-mine").size() >= 2);
    }

    @Test
    public void secondDownloadSoonAfterTheFirstKeepsItsDialogOpen() throws IOException, InterruptedException {
        loginAnchor();
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        new FileOutputStream(video).write(new byte[2048]);
        // Here the material is created directly through getOctopusMaterials with the same "title
        // URL" text, without going through the capture screen.
        call(api().getOctopusMaterials("Spring sale " + call(api().uploadFile(video)).getImgUrl()));
        VideoMaterialFragment fragment = host(new VideoMaterialFragment());
        RecyclerView list = fragment.requireView().findViewById(R.id.rvWXPublish);
        row(list, 0).performClick();
        awaitSaved();
        run(1000);
        // The first download's dismiss is due within the next second, the second's two seconds on.
        row(list, 0).performClick();
        awaitSaved();
        run(1000);
        // The newest dialog, the one the second tap opened, must still be showing after the first
        // tap's dismissal has come due.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
