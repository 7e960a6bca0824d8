/*
 * Covers material rules across the user's material home, the label list fragment and the publish
 * image adapter, all against the test server. A user's home lists only their own posts, with
 * counts per label. Change and remove events reach only the list of their label. The publish grid
 * keeps its add tile until nine pictures. The kept labels decide pages and publish targets. The
 * list also loads again after a failed refresh and after its view is rebuilt, and a cancelled
 * picture save closes its loading dialog.
 */
package com.rensatro.tklive.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.blankj.utilcode.util.GsonUtils;
import com.landalin.xlib.eventbus.EventBus;
import com.rensatro.tklive.AppConstants;
import com.rensatro.tklive.HomeTestBase;
import com.rensatro.tklive.activity.UserMaterialHomeActivity;
import com.rensatro.tklive.adapter.MaterialPublishImageAdapter;
import com.rensatro.tklive.dialog.BottomActionSheet;
import com.rensatro.tklive.dialog.PublishMaterialMenuDialog;
import com.rensatro.tklive.model.CommodityMaterial;
import com.rensatro.tklive.model.UserMaterial;
import com.rensatro.tklive.util.PrefStore;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.wxbocai.live.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

public class MaterialRulesTest extends HomeTestBase {

    @Test
    public void ownHomeListsOnlyOwnCountsFollowDeleteFromManageSheet() {
        // Another account posts first, so the anchor's home must leave that material out.
        PrefStore.userStore.saveLoginInfo(login("13800000022"));
        postMaterial(1, "other seller's", "101002");
        loginAnchor();
        postMaterial(1, "to delete", "101001");
        postMaterial(2, "stays", null);
        Intent intent = new Intent().setClassName("com.wxbocai.live", UserMaterialHomeActivity.class.getName())
                .putExtra("wid", "101").putExtra("unid", "u101");
        UserMaterialHomeActivity home = Robolectric.buildActivity(UserMaterialHomeActivity.class, intent).setup().get();
        run(1000);
        LinearLayout counts = home.findViewById(R.id.tagLayout);
        // The count view tagged with label 1 reads "1 items": the anchor's own label-1 post only,
        // not the other seller's.
        assertEquals("1 items", ((TextView) counts.findViewWithTag(1)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnPublish).getVisibility());

        // "f0" is the first page's ViewPager2 tag.
        Fragment page = home.getSupportFragmentManager().findFragmentByTag("f0");
        RecyclerView list = page.requireView().findViewById(R.id.recyclerView);
        row(list, 0).findViewById(R.id.btnManager).performClick();
        run(500);
        // The manage button opens a BottomActionSheet in the page's child manager. Its second item
        // leads to a confirm dialog whose positive button deletes.
        BottomActionSheet sheet = (BottomActionSheet) page.getChildFragmentManager().findFragmentByTag("BottomActionSheet");
        ((ViewGroup) sheet.requireView().findViewById(R.id.llItems)).getChildAt(1).performClick();
        run(500);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnPositive).performClick();
        run(500);
        // Exactly one delete request reaches the server.
        assertEquals(1, server.received("market/material-del").size());
        // The label count falls to "0 items", and the page shows its empty view and message.
        assertEquals("0 items", ((TextView) counts.findViewWithTag(1)).getText().toString());
        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.viewEmpty).getVisibility());
        assertEquals("您还没有发布任何素材", ((TextView) page.requireView().findViewById(R.id.tvEmptyContent)).getText().toString());
    }

    @Test
    public void changeEventsOnlyReachTheirLabelAndReplaceById() {
        loginAnchor();
        // postMaterial returns the new material's id, which the edit below reuses.
        String id = postMaterial(2, "old text", null);
        CommodityMaterialsTypeBFragment list = host(CommodityMaterialsTypeBFragment.Factory.newInstance(
                new UserMaterial.Label("Moments", 2, 0, ""), "101", "u101", "0", false, false));
        RecyclerView rows = list.requireView().findViewById(R.id.recyclerView);
        Map<String, String> form = new HashMap<>();
        form.put("id", id);
        form.put("wid", "101");
        form.put("type", "2");
        form.put("content", "new text");
        // Posting with an existing id edits that material, and the returned info is parsed into
        // the edited material.
        CommodityMaterial edited = GsonUtils.fromJson(call(api().postMaterial(form)).getInfo(), CommodityMaterial.class);
        EventBus.obtain(AppConstants.EVENT_COMMODITY_CHANGED).setValues(edited, 1).post();
        run(100);
        // The change event for label 1 leaves this label-2 list as it was.
        assertEquals("old text", ((TextView) row(rows, 0).findViewById(R.id.tvContent)).getText().toString());
        EventBus.obtain(AppConstants.EVENT_COMMODITY_CHANGED).setValues(edited, 2).post();
        run(100);
        // For label 2 the row is replaced by id, so the count stays at 1 instead of growing.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("new text", ((TextView) row(rows, 0).findViewById(R.id.tvContent)).getText().toString());
        // The remove event, built through EventBus.post and sent with label 2, empties the list.
        EventBus.post(AppConstants.EVENT_COMMODITY_REMOVED).setValues(0, 2, edited).send();
        run(100);
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    @Test
    public void publishImageTileStaysFirstUntilNinePictures() {
        MaterialPublishImageAdapter adapter = new MaterialPublishImageAdapter();
        // A new adapter holds only the add tile, at index 0.
        assertTrue(adapter.isAddItem(adapter.getData().get(0)));
        adapter.addData(Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h"));
        assertEquals(8, adapter.getRealCount());
        // Eight pictures plus the tile make nine entries, and getRealCount leaves the tile out.
        assertEquals(9, adapter.getData().size());
        adapter.addData(Collections.singletonList("i"));
        // The ninth picture takes the tile's place. The size stays 9 and "a" is now first.
        assertEquals(9, adapter.getData().size());
        assertEquals("a", adapter.getData().get(0));
        adapter.removeAt(0);
        // Removing "a" leaves eight pictures, so the tile returns at the front.
        assertTrue(adapter.isAddItem(adapter.getData().get(0)));
        assertEquals(Arrays.asList("b", "c", "d", "e", "f", "g", "h", "i"), adapter.getPicsWithoutAdd());
    }

    @Test
    public void ownHomeWithOneLabelHasOnePageAndItsMenuOpensNothingForTheOther() {
        loginAnchor();
        // Only label 1 is kept, so the home has one page.
        server.keepMaterialLabels(1);
        postMaterial(1, "mine", "101001");
        Intent intent = new Intent().setClassName("com.wxbocai.live", UserMaterialHomeActivity.class.getName())
                .putExtra("wid", "101").putExtra("unid", "u101");
        UserMaterialHomeActivity home = Robolectric.buildActivity(UserMaterialHomeActivity.class, intent).setup().get();
        run(1000);
        assertEquals(1, ((ViewPager2) home.findViewById(R.id.viewPager)).getAdapter().getItemCount());

        home.findViewById(R.id.btnPublish).performClick();
        run(500);
        PublishMaterialMenuDialog menu = (PublishMaterialMenuDialog) home.getSupportFragmentManager()
                .findFragmentByTag(PublishMaterialMenuDialog.class.getName());
        // btnXC targets the label the server dropped, so nothing starts.
        menu.requireView().findViewById(R.id.btnXC).performClick();
        run(500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // no label at all: no page, and nothing to publish into
        server.keepMaterialLabels();
        // The same intent builds a fresh activity that reads the empty label list.
        home = Robolectric.buildActivity(UserMaterialHomeActivity.class, intent).setup().get();
        run(1000);
        assertFalse(home.findViewById(R.id.btnPublish).isEnabled());
    }

    @Test
    public void loadMoreAfterAFailedRefreshFinishesTheFooter() {
        loginAnchor();
        for (int i = 0; i < 11; i++) {
            postMaterial(2, "post " + i, null);
        }
        // The first list request fails, so the initial refresh leaves the list empty.
        server.failNext("market/material-list", 40000, "Busy");
        CommodityMaterialsTypeBFragment list = host(CommodityMaterialsTypeBFragment.Factory.newInstance(
                new UserMaterial.Label("Moments", 2, 0, ""), "101", "u101", "0", false, false));
        SmartRefreshLayout refresh = list.requireView().findViewById(R.id.refreshLayout);
        RecyclerView rows = list.requireView().findViewById(R.id.recyclerView);
        assertEquals(0, rows.getAdapter().getItemCount());
        refresh.autoLoadMore();
        run(1000);
        // Load-more after the failed refresh loads the first page, ten of the eleven posts, and
        // the footer stops loading.
        assertEquals(10, rows.getAdapter().getItemCount());
        assertFalse(refresh.isLoading());
    }

    @Test
    public void listLoadsAgainInANewView() {
        loginAnchor();
        postMaterial(2, "kept", null);
        CommodityMaterialsTypeBFragment list = host(CommodityMaterialsTypeBFragment.Factory.newInstance(
                new UserMaterial.Label("Moments", 2, 0, ""), "101", "u101", "0", false, false));
        host.getSupportFragmentManager().beginTransaction().detach(list).commitNow();
        // Detaching drops the fragment's view and attaching builds a new one, which must load its
        // rows again.
        host.getSupportFragmentManager().beginTransaction().attach(list).commitNow();
        run(1000);
        RecyclerView rows = list.requireView().findViewById(R.id.recyclerView);
        assertEquals("kept", ((TextView) row(rows, 0).findViewById(R.id.tvContent)).getText().toString());
    }

    @Test
    public void cancellingAPictureSaveClosesTheLoadingDialog() {
        loginAnchor();
        postMaterial(2, "pictures", null);
        CommodityMaterialsTypeBFragment list = host(CommodityMaterialsTypeBFragment.Factory.newInstance(
                new UserMaterial.Label("Moments", 2, 0, ""), "101", "u101", "0", false, false));
        // The downloads wait, so the save is still running when back is pressed.
        RxJavaPlugins.setIoSchedulerHandler(s -> new TestScheduler());
        row(list.requireView().findViewById(R.id.recyclerView), 0).findViewById(R.id.btnDownload).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Back on the loading dialog brings up a confirm dialog, and its positive button cancels
        // the save.
        loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        run(500);
        // Cancelling closes the loading dialog even though the downloads never ran.
        assertFalse(loading.isShowing());
    }
}
