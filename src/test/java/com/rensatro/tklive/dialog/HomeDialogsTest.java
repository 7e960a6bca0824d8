/*
 * Shows two home-screen dialogs on a host activity. Agreeing in LiveProtocolDialog stores the read
 * flag and reports BUTTON_POSITIVE to its listener. SelectNearbyShopPopup is paged, searched and
 * picked from, using shops fetched from the nearby-shop endpoint.
 */
package com.rensatro.tklive.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.rensatro.tklive.HomeTestBase;
import com.rensatro.tklive.model.Shop;
import com.rensatro.tklive.util.PrefStore;
import com.wxbocai.live.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class HomeDialogsTest extends HomeTestBase {

    @Test
    public void protocolAgreeStoresFlagAndReportsPositive() {
        List<Integer> clicks = new ArrayList<>();
        host(new androidx.fragment.app.Fragment());
        LiveProtocolDialog dialog = new LiveProtocolDialog();
        dialog.setButtonClickListener((d, which) -> clicks.add(which));
        dialog.show(host.getSupportFragmentManager(), "protocol");
        run(500);
        TextView content = dialog.requireView().findViewById(R.id.tvContent);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertTrue(content.getText().toString().contains("platform rules"));

        dialog.requireView().findViewById(R.id.btnAgree).performClick();
        // The pref is read with a default of false, so TRUE shows that agreeing wrote it.
        assertEquals(Boolean.TRUE, PrefStore.getPref("is_read_protocol", false));
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));
    }

    @Test
    public void nearbyShopsPageSearchAndPick() {
        loginAnchor();
        host(new androidx.fragment.app.Fragment());
        List<Shop> picked = new ArrayList<>();
        SelectNearbyShopPopup popup = new SelectNearbyShopPopup(host, "101", picked::add);
        popup.setLocation(30.5, 114.3);
        popup.show();
        run(500);
        RecyclerView list = popup.findViewById(R.id.recyclerView);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) list.getAdapter();
        // The first page holds 21 shops and the location is sent as lat; loading more adds 5, for
        // 26 in all.
        assertEquals(21, adapter.getData().size());
        assertEquals("30.5", server.received("community/liveClass-nearbyShopList").get(0).get("lat"));
        adapter.getLoadMoreModule().loadMoreToLoading();
        run(500);
        assertEquals(26, adapter.getData().size());

        EditText search = popup.findViewById(R.id.etSearch);
        // The keyword is padded with spaces but is sent trimmed; it is the third request, after
        // the first page and the load-more call.
        search.setText("  store 2  ");
        popup.findViewById(R.id.btnSearch).performClick();
        run(500);
        assertEquals("store 2", server.received("community/liveClass-nearbyShopList").get(2).get("keywords"));
        assertEquals(8, adapter.getData().size());
        // Tapping row 1 of the 8 search results hands that shop to the pick callback.
        row(list, 1).performClick();
        assertEquals("Main shop store 2", picked.get(0).getName());
    }
}
