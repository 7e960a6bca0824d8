/*
 * Robolectric tests for publishing product material. The first test walks the whole path: it opens
 * the publish menu from a hosted material list and picks the third product. It then goes through
 * image pick and crop, types text and submits. Finally it checks the upload, the saved material
 * and that the list shows it. The second test keeps a save running by swapping in a scheduler that
 * never advances. It then checks that backing out of the loading dialog and confirming closes that
 * dialog.
 */
package com.rensatro.tklive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrafen.ImagePicker;
import com.rensatro.tklive.HomeTestBase;
import com.rensatro.tklive.dialog.PublishMaterialMenuDialog;
import com.rensatro.tklive.fragment.CommodityMaterialsTypeAFragment;
import com.rensatro.tklive.model.Commodity;
import com.rensatro.tklive.model.CommodityMaterial;
import com.rensatro.tklive.model.UserMaterial;
import com.rensatro.tklive.util.FileUriHelper;
import com.wxbocai.live.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

public class PublishMaterialTest extends HomeTestBase {

    /**
     * Two labels: type 1 for product material and type 2 for moments.
     */
    private static final List<UserMaterial.Label> LABELS = Arrays.asList(
            new UserMaterial.Label("Commodity", 1, 0, ""), new UserMaterial.Label("Moments", 2, 0, ""));

    @Test
    public void publishCommodityMaterialThroughMenuProductListAndPublishScreen() throws IOException {
        loginAnchor();
        // The list fragment is hosted before publishing so the test can later see the new material
        // appear in it.
        CommodityMaterialsTypeAFragment list = host(CommodityMaterialsTypeAFragment.Factory.newInstance(
                LABELS.get(0), "101", "u101", "0", false, false));
        PublishMaterialMenuDialog menu = PublishMaterialMenuDialog.Companion.newInstance("101", "u101", LABELS);
        menu.show(host.getSupportFragmentManager(), "menu");
        run(500);
        menu.requireView().findViewById(R.id.btnBK).performClick();
        Intent toProducts = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MaterialCommodityListActivity.class.getName(), toProducts.getComponent().getClassName());

        MaterialCommodityListActivity products = Robolectric.buildActivity(MaterialCommodityListActivity.class, toProducts).setup().get();
        RecyclerView productList = products.findViewById(R.id.recyclerView);
        // The product list loads 10 products and confirm stays disabled until one is picked; row 2
        // is the third product, 101003.
        assertEquals(10, productList.getAdapter().getItemCount());
        assertFalse(products.findViewById(R.id.btnConfirm).isEnabled());
        row(productList, 2).performClick();
        products.findViewById(R.id.btnConfirm).performClick();
        Intent toPublish = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("101003", ((Commodity) toPublish.getSerializableExtra("commodity")).id);

        CommodityMaterialPublishActivity publish = Robolectric.buildActivity(CommodityMaterialPublishActivity.class, toPublish).setup().get();
        ShadowActivity shadow = shadowOf(publish);
        assertEquals("Main shop product 3", ((TextView) publish.findViewById(R.id.tvCommodityName)).getText().toString());
        row(publish.findViewById(R.id.recyclerView), 0).performClick();
        // The picker result hands back a real file, after which the screen starts a crop activity
        // whose output the test fills.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        File picked = new File(publish.getCacheDir(), "picked.jpg");
        new FileOutputStream(picked).write(new byte[]{1, 2, 3});
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(
                ImagePicker.EXTRA_RESULT_SELECTION, new ArrayList<>(Arrays.asList(Uri.fromFile(picked)))));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop output is a provider Uri, resolved to a file path through the app's file
        // provider authority.
        new FileOutputStream(FileUriHelper.getPath(publish, out, "com.wxbocai.live.file.provider")).write(new byte[]{4, 5});
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());

        ((EditText) publish.findViewById(R.id.etContent)).setText("new\nstock");
        // "new\nstock" counts as 8: 3 + 5 letters, with the line break not counted.
        assertEquals("8/200", ((TextView) publish.findViewById(R.id.tvContentCount)).getText().toString());
        publish.findViewById(R.id.btnSubmit).performClick();
        run(500);

        // The single cropped image is uploaded once, and the saved material points at the uploaded
        // file on the server.
        assertEquals(1, server.received("file/upload").size());
        CommodityMaterial saved = call(api().listMaterials(1, "101", "", 0)).getList().get(0);
        assertTrue(saved.getPictures().get(0).startsWith(server.baseUrl() + "files/"));
        assertEquals("101003", saved.getProduct().id);
        assertTrue(publish.isFinishing());
        // Submitting closes both the publish and product screens, and the hosted list shows the
        // new material first.
        assertTrue(products.isFinishing());
        RecyclerView materials = list.requireView().findViewById(R.id.recyclerView);
        assertEquals("new\nstock", ((TextView) row(materials, 0).findViewById(R.id.tvContent)).getText().toString());
    }

    @Test
    public void cancellingASubmitClosesTheLoadingDialog() {
        loginAnchor();
        String id = postMaterial(2, "old text", null);
        // The extras describe editing an existing moments material with one remote picture, so
        // submitting needs no pick or crop.
        Intent intent = new Intent().setClassName("com.wxbocai.live", CommodityMaterialPublishActivity.class.getName())
                .putExtra("wid", "101").putExtra("unid", "u101").putExtra("selType", LABELS.get(1))
                .putExtra("id", id).putExtra("content", "new text")
                .putStringArrayListExtra("imgList", new ArrayList<>(Arrays.asList(server.baseUrl() + "files/pic.png")));
        CommodityMaterialPublishActivity publish = Robolectric.buildActivity(CommodityMaterialPublishActivity.class, intent).setup().get();
        // The save waits, so it is still running when back is pressed.
        RxJavaPlugins.setIoSchedulerHandler(s -> new TestScheduler());
        publish.findViewById(R.id.btnSubmit).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Back on the loading dialog asks for confirmation, and the positive button then closes
        // the loading dialog.
        loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertFalse(loading.isShowing());
    }
}
