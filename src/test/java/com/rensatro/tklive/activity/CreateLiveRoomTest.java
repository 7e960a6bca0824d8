/*
 * Tests the create and edit room screen from start to finish. A new room gets a merchant, two
 * covers, a paid type with price and profit split, and is then posted and listed. Editing an
 * existing room may ask about the paid room or about permissions and then opens the pusher screen.
 * The pay-type tests check which price, split and code values each room type sends. Every test
 * logs in with its own phone number.
 */
package com.rensatro.tklive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.ralrafen.ImagePicker;
import com.rensatro.tklive.model.LiveRoom;
import com.rensatro.tklive.util.FilePaths;
import com.wxbocai.live.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class CreateLiveRoomTest extends RoomTestBase {

    /** Picks a picture from the gallery for the cover view, as cropped by the system cropper, and uploads it. */
    private void cover(CreateLiveRoomActivity a, int viewId) throws Exception {
        // The sheet item picks the gallery; the picker result starts the cropper, whose result
        // starts the upload.
        click(a.findViewById(viewId));
        pickSheetItem(a, 1);
        Intent picker = shadowOf(a).getNextStartedActivity();
        // putParcelableArrayListExtra needs an ArrayList, so the singleton list is copied into
        // one.
        ArrayList<Uri> picked = new ArrayList<>(Collections.singletonList(Uri.parse("content://media/1")));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(ImagePicker.EXTRA_RESULT_SELECTION, picked));
        Intent crop = shadowOf(a).getNextStartedActivity();
        // The cropped file must exist before the crop result is delivered, because the screen
        // uploads that file. A small 16×9 JPEG is written to the path the screen reads.
        File out = new File(FilePaths.pickedImageFilePath());
        out.getParentFile().mkdirs();
        try (FileOutputStream s = new FileOutputStream(out)) {
            Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, s);
        }
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
        // Runs the posted work after the crop result, so the upload has finished before the next
        // step.
        idle();
    }

    @Test
    public void createdRoomIsPostedAndListed() throws Exception {
        login("13800000001");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // open only starts an intent from the host; the test builds the activity from that intent.
        CreateLiveRoomActivity.open(host, false, null);
        CreateLiveRoomActivity a = start(CreateLiveRoomActivity.class, shadowOf(host).getNextStartedActivity());
        ((EditText) a.findViewById(R.id.etTitle)).setText("Spring sale");

        click(a.findViewById(R.id.llSelectMerchant));
        Intent select = shadowOf(a).getNextStartedActivity();
        SelectMerchantActivity merchants = start(SelectMerchantActivity.class, select);
        // Choosing the second merchant row gives wid 103, which the screen sends back on reopening
        // selection and includes in the post.
        clickRow(merchants.findViewById(R.id.recyclerView), 1, 0);
        shadowOf(a).receiveResult(select, Activity.RESULT_OK, shadowOf(merchants).getResultIntent());
        idle();
        click(a.findViewById(R.id.llSelectMerchant));
        assertEquals("103", shadowOf(a).getNextStartedActivity().getStringExtra("wid"));

        // Two covers mean two uploads, checked below by the file/upload count.
        cover(a, R.id.ivCoverH);
        cover(a, R.id.ivCoverV);
        click(a.findViewById(R.id.tvType));
        // This sheet item makes the room paid, which enables the price and split fields; the room
        // is listed with pay_type 1.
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
        // The cover URL comes from the upload reply, so it starts with the test server's base URL.
        assertTrue(room.getHorizontal_icon().startsWith(server.baseUrl()));
    }

    private CreateLiveRoomActivity edit(LiveRoom room) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CreateLiveRoomActivity.open(host, true, room);
        // Granting camera and audio first lets the edit flow go straight to the pusher with no
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return start(CreateLiveRoomActivity.class, shadowOf(host).getNextStartedActivity());
    }

    private static void assertPusherStarted(LiveRoom room, int repayType) {
        // The default of -2 lets a missing RepayType extra be told apart from any value the screen
        // sets.
        Intent pusher = nextStarted();
        assertEquals("com.rensatro.tklive.activity.pusher.LivePusherActivity", pusher.getComponent().getClassName());
        assertEquals(room.getId(), pusher.<LiveRoom>getParcelableExtra("LiveInfo").getId());
        assertEquals(repayType, pusher.getIntExtra("RepayType", -2));
    }

    @Test
    public void editedPaidRoomAsksRepayThenPreviews() {
        login("13800000002");
        LiveRoom room = newRoom("Paid room", 1);
        // The room is already live and paid; declining the dialog starts the pusher with RepayType
        // 1 and posts no update.
        live(room, true);
        CreateLiveRoomActivity a = edit(rooms().get(0));
        click(a.findViewById(R.id.tvCreateLive));
        confirm(false);
        assertTrue(server.received("community/liveClass-updateBatch").isEmpty());
        assertPusherStarted(room, 1);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aDenialThatMayBeAskedAgainExplainsAndOnlyAPermanentOneOpensSettings() {
        login("13800000004");
        LiveRoom room = newRoom("Asks", 0);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CreateLiveRoomActivity.open(host, true, room);
        CreateLiveRoomActivity a = start(CreateLiveRoomActivity.class, shadowOf(host).getNextStartedActivity());
        click(a.findViewById(R.id.tvCreateLive));
        // No permissions are granted here, so confirming leads to the system permission request.
        confirm(true);
        Intent request = nextStarted();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        // Rationale true for both permissions marks the denial as one that may be asked again.
        pm.setShouldShowRequestPermissionRationale(perms[0], true);
        pm.setShouldShowRequestPermissionRationale(perms[1], true);
        // The current dialog is kept so the test can show that the denial opened a different one.
        Dialog asked = ShadowDialog.getLatestDialog();
        // delivered as the system does, which ends the request so another may be made
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, denied));
        idle();
        // A denial that may be asked again must not open the settings; a new dialog explains the
        // need instead.
        assertNull(nextStarted());
        assertNotSame(asked, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // asked again: the system prompt comes at once, with no rationale of the library's
        click(a.findViewById(R.id.tvCreateLive));
        confirm(true);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());
        // denied with "don't ask again": only the settings can grant it now
        pm.setShouldShowRequestPermissionRationale(perms[1], false);
        a.onRequestPermissionsResult(13000, perms, denied);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void payTypeRulesWhenEditing() {
        login("13800000003");
        LiveRoom room = newRoom("Rules", 1);
        CreateLiveRoomActivity a = edit(room);
        EditText price = a.findViewById(R.id.etType);
        // A paid room opens with its price filled in and the split option shown.
        assertEquals("9.9", price.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.viewSplitProfit).getVisibility());
        // a paid room needs a price
        price.setText("");
        // An empty price blocks the update and keeps the screen open.
        click(a.findViewById(R.id.tvCreateLive));
        assertTrue(server.received("community/liveClass-updateBatch").isEmpty());
        assertFalse(a.isFinishing());
        // a lone decimal point is sent for the server to judge
        price.setText(".");
        click(a.findViewById(R.id.tvCreateLive));
        // The lone point is posted unchanged, and the screen still stays open afterwards.
        assertEquals(".", server.received("community/liveClass-updateBatch").get(0).get("price"));
        assertFalse(a.isFinishing());
        // split on with no amount sends no split; the price is the new one
        price.setText("19.9");
        // Turning the split on shows the amount field; left empty, benefit is sent as "0".
        click(a.findViewById(R.id.switchSplitProfit));
        assertEquals(View.VISIBLE, a.findViewById(R.id.viewEditProfit).getVisibility());
        click(a.findViewById(R.id.tvCreateLive));
        Map<String, String> posted = server.received("community/liveClass-updateBatch").get(1);
        assertEquals("19.9", posted.get("price"));
        assertEquals("0", posted.get("benefit"));
        // After the update, the pusher starts with RepayType -1.
        assertPusherStarted(room, -1);
        // a password room sends its code and no price
        a = edit(rooms().get(0));
        click(a.findViewById(R.id.tvType));
        // This sheet item makes a password room, which hides the split option and sends the field
        // text as code with no price.
        pickSheetItem(a, 2);
        assertEquals(View.GONE, a.findViewById(R.id.viewSplitProfit).getVisibility());
        ((EditText) a.findViewById(R.id.etType)).setText("8888");
        click(a.findViewById(R.id.tvCreateLive));
        posted = server.received("community/liveClass-updateBatch").get(2);
        assertEquals("2", posted.get("pay_type"));
        assertEquals("8888", posted.get("code"));
        assertFalse(posted.containsKey("price"));
        assertEquals(2, rooms().get(0).getPay_type());
    }
}
