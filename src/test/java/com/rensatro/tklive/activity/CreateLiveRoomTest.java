package com.rensatro.tklive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.ralrafen.ImagePicker;
import com.rensatro.tklive.model.LiveRoom;
import com.rensatro.tklive.util.FilePaths;
import com.wxbocai.live.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class CreateLiveRoomTest extends RoomTestBase {

    /** Picks a picture from the gallery for the cover view, as cropped by the system cropper, and uploads it. */
    private void cover(CreateLiveRoomActivity a, int viewId) throws Exception {
        click(a.findViewById(viewId));
        pickSheetItem(a, 1);
        Intent picker = shadowOf(a).getNextStartedActivity();
        ArrayList<Uri> picked = new ArrayList<>(Collections.singletonList(Uri.parse("content://media/1")));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(ImagePicker.EXTRA_RESULT_SELECTION, picked));
        Intent crop = shadowOf(a).getNextStartedActivity();
        File out = new File(FilePaths.pickedImageFilePath());
        out.getParentFile().mkdirs();
        try (FileOutputStream s = new FileOutputStream(out)) {
            Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, s);
        }
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
        idle();
    }

    @Test
    public void createdRoomIsPostedAndListed() throws Exception {
        login("13800000001");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CreateLiveRoomActivity.open(host, false, null);
        CreateLiveRoomActivity a = start(CreateLiveRoomActivity.class, shadowOf(host).getNextStartedActivity());
        ((EditText) a.findViewById(R.id.etTitle)).setText("Spring sale");

        click(a.findViewById(R.id.llSelectMerchant));
        Intent select = shadowOf(a).getNextStartedActivity();
        SelectMerchantActivity merchants = start(SelectMerchantActivity.class, select);
        clickRow(merchants.findViewById(R.id.recyclerView), 1, 0);
        shadowOf(a).receiveResult(select, Activity.RESULT_OK, shadowOf(merchants).getResultIntent());
        idle();

        cover(a, R.id.ivCoverH);
        cover(a, R.id.ivCoverV);
        click(a.findViewById(R.id.tvType));
        pickSheetItem(a, 1);
        ((EditText) a.findViewById(R.id.etType)).setText("9.9");
        click(a.findViewById(R.id.switchSplitProfit));
        ((EditText) a.findViewById(R.id.etSplitProfit)).setText("2");
        click(a.findViewById(R.id.tvCreateLive));

        assertTrue(a.isFinishing());
        Map<String, String> posted = server.received("community/liveClass-postLive").get(0);
        assertEquals("103", posted.get("wid"));
        assertEquals("9.9", posted.get("price"));
        assertEquals("2", posted.get("benefit"));
        assertEquals(2, server.received("file/upload").size());
        LiveRoom room = rooms().get(0);
        assertEquals("Spring sale", room.getTitle());
        assertEquals(1, room.getPay_type());
        assertTrue(room.getHorizontal_icon().startsWith(server.baseUrl()));
    }
}
