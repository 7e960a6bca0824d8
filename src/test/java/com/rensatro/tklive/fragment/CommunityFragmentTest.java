/*
 * Exercises the community screen against the test server with an anchor logged in. Material labels
 * become TabLayout tabs and ViewPager2 pages, each page listing materials of its label. The
 * merchant picker, picture download and publish menu are driven from the same fragment. The second
 * test has the server keep one label and checks that the page count and the publish menu follow
 * it.
 */
package com.rensatro.tklive.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.rensatro.tklive.HomeTestBase;
import com.rensatro.tklive.dialog.PublishMaterialMenuDialog;
import com.rensatro.tklive.util.PrefStore;
import com.wxbocai.live.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class CommunityFragmentTest extends HomeTestBase {

    @Test
    public void materialTabShowsLabelTabsListsSavesPicturesAndSwitchesMerchant() throws InterruptedException {
        loginAnchor();
        // One material for label 1 tied to a product, and one for label 2 with no product, so each
        // page has a row.
        postMaterial(1, "hot product", "101001");
        postMaterial(2, "shop news", null);
        CommunityFragment fragment = host(new CommunityFragment());
        View root = fragment.requireView();

        assertEquals("Main shop", ((TextView) root.findViewById(R.id.tvMerchant)).getText().toString());
        TabLayout tabs = root.findViewById(R.id.tabLayout);
        assertEquals("Commodity", tabs.getTabAt(0).getText().toString());
        assertEquals("Moments", tabs.getTabAt(1).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.btnPublish).getVisibility());

        // The first page is the fragment's first child fragment, created with the view.
        RecyclerView listA = fragment.getChildFragmentManager().getFragments().get(0).requireView().findViewById(R.id.recyclerView);
        View rowA = row(listA, 0);
        assertEquals("hot product", ((TextView) rowA.findViewById(R.id.tvContent)).getText().toString());
        assertEquals("Main shop product 1", ((TextView) rowA.findViewById(R.id.tvProductName)).getText().toString());

        ((ViewPager2) root.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        run(1000);
        // ViewPager2's fragment adapter tags pages "f" plus the item id, so "f1" is the second
        // page.
        RecyclerView listB = fragment.getChildFragmentManager().findFragmentByTag("f1").requireView().findViewById(R.id.recyclerView);
        assertEquals("shop news", ((TextView) row(listB, 0).findViewById(R.id.tvContent)).getText().toString());
        row(listB, 0).findViewById(R.id.btnDownload).performClick();
        // The loop polls for up to about five seconds for the saved toast. String.valueOf turns a
        // missing toast into "null" so startsWith does not throw.
        for (int i = 0; i < 100 && !String.valueOf(toastText()).startsWith("图片已保存到"); i++) {
            Thread.sleep(50);
        }
        assertTrue(toastText().startsWith("图片已保存到："));

        root.findViewById(R.id.viewMerchant).performClick();
        run(500);
        // The merchant list is the latest Dialog, and row 1 picks the second merchant.
        Dialog popup = ShadowDialog.getLatestDialog();
        row(popup.findViewById(R.id.recyclerView), 1).performClick();
        run(1000);
        // The choice is stored in prefs as JSON carrying wid "103".
        assertTrue(PrefStore.getPref("community_curr_merchant", "").contains("\"wid\":\"103\""));
        // The last material-list request sent wid "103", so the list reloaded for the new
        // merchant.
        assertEquals("103", server.received("market/material-list").get(server.received("market/material-list").size() - 1).get("wid"));

        root.findViewById(R.id.btnPublish).performClick();
        run(500);
        PublishMaterialMenuDialog menu = (PublishMaterialMenuDialog) fragment.getChildFragmentManager()
                .findFragmentByTag(PublishMaterialMenuDialog.class.getName());
        // The menu's btnBK shows the first label's name.
        assertEquals("Commodity", ((TextView) menu.requireView().findViewById(R.id.btnBK)).getText().toString());
    }

    @Test
    public void oneLabelGivesOnePageAndItsMenuOpensNothingForTheOther() {
        loginAnchor();
        // With only label 2 kept, the single page and tab belong to "Moments".
        server.keepMaterialLabels(2);
        CommunityFragment fragment = host(new CommunityFragment());
        View root = fragment.requireView();
        TabLayout tabs = root.findViewById(R.id.tabLayout);
        assertEquals(1, ((ViewPager2) root.findViewById(R.id.viewPager)).getAdapter().getItemCount());
        assertEquals("Moments", tabs.getTabAt(0).getText().toString());

        root.findViewById(R.id.btnPublish).performClick();
        run(500);
        PublishMaterialMenuDialog menu = (PublishMaterialMenuDialog) fragment.getChildFragmentManager()
                .findFragmentByTag(PublishMaterialMenuDialog.class.getName());
        // btnBK belongs to the label the server dropped, so pressing it starts no activity.
        menu.requireView().findViewById(R.id.btnBK).performClick();
        run(500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
