/*
 * Checks the two WebView screens that talk to pages through the JS bridge. pageCalls stands in for
 * the page: it hands a bridge message to the WebView's "AndroidJsBridge" interface, and the tests
 * read the reply from the last evaluated JavaScript. The common page must answer userInfo with the
 * live id, plus the token only while the page is on the test server. It must send tel: links to
 * the dialer and pass every accepted file type to the picker. The notice page must show a header
 * button, save, pick products, react to a delete and open sharing.
 */
package com.rensatro.tklive.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.rensatro.tklive.HomeTestBase;
import com.rensatro.tklive.activity.web.CommonWebActivity;
import com.rensatro.tklive.activity.web.EditNoticeActivity;
import com.rensatro.tklive.common.LiveDataHolder;
import com.rensatro.tklive.dialog.CommodityManagerDialog;
import com.rensatro.tklive.model.LiveRoom;
import com.rensatro.tklive.util.PrefStore;
import com.wxbocai.live.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

public class WebPageTest extends HomeTestBase {

    /** What the page does through window.WebViewJavascriptBridge.callHandler. */
    private static void pageCalls(BridgeWebView web, String handler, String data) throws Exception {
        // Takes the object the WebView exposed to JavaScript; its send method is what the page's
        // callHandler reaches.
        Object port = shadowOf(web).getJavascriptInterface("AndroidJsBridge");
        Method send = port.getClass().getMethod("send", String.class);
        // Reflection can be refused on a non-public class, so access is forced before invoking.
        send.setAccessible(true);
        // GsonUtils.toJson turns the data into a JSON string literal, so "" is sent as a quoted
        // empty string. The callbackId cb_1 lets the test find the reply among the evaluated
        // scripts.
        send.invoke(port, "{\"handlerName\":\"" + handler + "\",\"data\":" + GsonUtils.toJson(data) + ",\"callbackId\":\"cb_1\"}");
        // run(100) comes before returning so callers can assert on the handler's effects and
        // reply.
        run(100);
    }

    @Test
    public void webPageGivesUserInfoAndDialsTelLinks() throws Exception {
        // The stored token is what the reply must include while the page is on the test server.
        PrefStore.putPref("token", "t-1");
        CommonWebActivity.start(Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get(),
                server.baseUrl() + "statistic/7", "7", "101", "g7", "u101");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        CommonWebActivity page = Robolectric.buildActivity(CommonWebActivity.class, intent).setup().get();
        BridgeWebView web = page.findViewById(R.id.webView);
        assertEquals(server.baseUrl() + "statistic/7", shadowOf(web).getLastLoadedUrl());

        pageCalls(web, "userInfo", "");
        String reply = shadowOf(web).getLastEvaluatedJavascript();
        // The reply wraps the data JSON inside a JavaScript string, so its quotes arrive escaped
        // and the live id check looks for "live_id":"7" in that escaped form.
        assertTrue(reply, reply.contains("cb_1") && reply.contains("\\\"live_id\\\":\\\"7\\\"") && reply.contains("t-1"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // A page navigated to elsewhere gets no token.
        web.loadUrl("https://elsewhere.example/page");
        pageCalls(web, "userInfo", "");
        reply = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(reply, reply.contains("\\\"live_id\\\":\\\"7\\\"") && !reply.contains("t-1"));

        // tel: links must start a dial intent rather than load in the page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086");
        assertEquals(Intent.ACTION_DIAL, shadowOf(page).getNextStartedActivity().getAction());
    }

    @Test
    public void fileInputOfSeveralTypesAsksThePickerForEach() {
        // Only the URL extra is set, which is all the file chooser path needs here.
        CommonWebActivity page = Robolectric.buildActivity(CommonWebActivity.class,
                new Intent().putExtra("URL", server.baseUrl() + "statistic/7")).setup().get();
        BridgeWebView web = page.findViewById(R.id.webView);
        // The callback ignores its result; only the intent the page starts is checked.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> { }, new WebChromeClient.FileChooserParams() {
            @Override public String[] getAcceptTypes() { return new String[]{"image/*", "application/pdf"}; }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        Intent picker = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // With two accepted types, the picker gets the wildcard type plus the full list in
        // EXTRA_MIME_TYPES, so both images and PDFs can be chosen.
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[]{"image/*", "application/pdf"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }

    @Test
    public void noticePageSavesDeletesAndPicksProducts() throws Exception {
        loginAnchor();
        // has_notice and notice_edit give the screen the URL it must load.
        LiveRoom room = GsonUtils.fromJson("{\"id\":\"7\",\"wid\":\"101\",\"unid\":\"u101\",\"group_id\":\"g7\",\"has_notice\":true,"
                + "\"notice_edit\":\"" + server.baseUrl() + "notice/edit/7\"}", LiveRoom.class);
        EditNoticeActivity.Companion.start(Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get(), room);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        EditNoticeActivity page = Robolectric.buildActivity(EditNoticeActivity.class, intent).setup().get();
        BridgeWebView web = page.findViewById(R.id.webView);
        assertEquals(server.baseUrl() + "notice/edit/7", shadowOf(web).getLastLoadedUrl());

        // setHeaderText with rightText makes the screen show a header button with that text.
        pageCalls(web, "setHeaderText", "{\"rightText\":\"保存\"}");
        TextView save = findText(page.getWindow().getDecorView(), "保存");
        assertNotNull(save);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // The save button hands the save back to the page by calling its saveNotice handler.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"handlerName\":\"saveNotice\""));

        // updateLiveShop records the room as the current live id and opens the product picker
        // dialog.
        pageCalls(web, "updateLiveShop", "");
        assertEquals("7", LiveDataHolder.liveId);
        CommodityManagerDialog picker = (CommodityManagerDialog) page.getSupportFragmentManager().findFragmentByTag("CommodityManagerDialog");
        RecyclerView products = picker.requireView().findViewById(R.id.recyclerView);
        row(products, 0).performClick();
        row(products, 1).performClick();
        picker.requireView().findViewById(R.id.btnConfirm).performClick();
        run(500);
        // After two rows are picked and confirmed, the page's callback gets "2" as its
        // responseData; run(500) leaves time for that reply.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"responseData\":\"2\""));

        pageCalls(web, "delSuccess", "");
        // delSuccess hides the save button again.
        assertEquals(View.GONE, save.getVisibility());

        pageCalls(web, "share", "{\"title\":\"Notice\",\"desc\":\"d\",\"imgUrl\":\"\",\"link\":\"" + server.baseUrl() + "n/7\"}");
        // share with a title, description and link opens the share dialog under the tag
        // ShareDialog1.
        assertNotNull(page.getSupportFragmentManager().findFragmentByTag("ShareDialog1"));
    }

    /**
     * Searches depth-first and returns the first view whose whole text equals the given string, or
     * null when none does. contentEquals compares any CharSequence, so styled text matches too.
     */
    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
