/*
 * Opens each settings-tab screen directly by explicit intent against the test server and checks
 * what it loads. The protocol screen must request the agreement with ext "no" and show its text
 * and title. The strategy list must request 30 items, show the three rows returned and open the
 * detail screen with the tapped row's id. The detail screen's WebView must then hold that
 * strategy's HTML.
 */
package com.rensatro.tklive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensatro.tklive.HomeTestBase;
import com.wxbocai.live.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** The screens the settings tab opens: live protocol, anchor strategy list and detail. */
public class SettingScreensTest extends HomeTestBase {

    /**
     * Builds an explicit intent from the application package and the class name, with no action or
     * extras.
     */
    private static Intent intent(Class<?> screen) {
        return new Intent().setClassName("com.wxbocai.live", screen.getName());
    }

    @Test
    public void protocolShowsServerTitleAndText() {
        LiveProtocolActivity protocol = Robolectric.buildActivity(LiveProtocolActivity.class, intent(LiveProtocolActivity.class)).setup().get();
        assertTrue(((TextView) protocol.findViewById(R.id.tvContent)).getText().toString().contains("platform rules"));
        assertEquals("no", server.received("live/live-serviceAgreement").get(0).get("ext"));
        assertTrue(findTitle(protocol, "Live service agreement"));
    }

    @Test
    public void strategyListOpensDetailWithItsHtml() {
        LiveStrategyListActivity list = Robolectric.buildActivity(LiveStrategyListActivity.class, intent(LiveStrategyListActivity.class)).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // The server returns three strategies, and the list must ask for a page size of 30.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("30", server.received("live/strategy-anchor").get(0).get("size"));
        // Row 1 is the second strategy, so the started intent must carry id "st2".
        row(rows, 1).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals("st2", started.getStringExtra("id"));

        // The captured intent is replayed into a real detail activity, so the id travels exactly
        // as the list sent it.
        LiveStrategyDetailActivity detail = Robolectric.buildActivity(LiveStrategyDetailActivity.class, started).setup().get();
        assertTrue(findTitle(detail, "Live strategy 2"));
        WebView web = detail.findViewById(R.id.webView);
        assertEquals("<p style=\"color:#333\">Strategy 2: prepare lights, products and an opening line.</p>", page(web));
    }

    /** The HTML the WebView shows: loadData without base64 makes a data URL, which a '#' ends and whose '%' escapes are decoded. */
    private static String page(WebView web) {
        // Content loaded with a base URL is stored raw by the shadow, so it is returned unchanged.
        ShadowWebView.LoadDataWithBaseURL withBase = shadowOf(web).getLastLoadDataWithBaseURL();
        if (withBase != null) {
            return withBase.data;
        }
        ShadowWebView.LoadData data = shadowOf(web).getLastLoadData();
        // Otherwise the call was loadData. Base64 content is decoded as UTF-8. Plain content has
        // everything from the first '#' cut off and its percent escapes undone, so an encoded
        // "color:%23333" comes back as "color:#333".
        return "base64".equals(data.encoding) ? new String(Base64.decode(data.data, Base64.DEFAULT), StandardCharsets.UTF_8)
                : Uri.decode(data.data.split("#")[0]);
    }

    /**
     * findViewsWithText matches by text content anywhere in the window, so the title is found
     * without knowing which view the screen puts it in.
     */
    private static boolean findTitle(android.app.Activity screen, String title) {
        ArrayList<View> out = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(out, title, View.FIND_VIEWS_WITH_TEXT);
        return !out.isEmpty();
    }
}
