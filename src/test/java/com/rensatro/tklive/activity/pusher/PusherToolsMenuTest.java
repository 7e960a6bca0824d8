package com.rensatro.tklive.activity.pusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.PopupWindow;

import com.rensatro.tklive.common.LiveDataHolder;
import com.wxbocai.live.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The pusher's More menu items that open the live tools. */
public class PusherToolsMenuTest extends PusherTestBase {

    /** Taps an item of a new More menu; the button drops taps a second apart by the wall clock. */
    private void more(String item) throws InterruptedException {
        Thread.sleep(1000);
        click(views().getBotFragment().requireView(), R.id.btnMore);
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        findText(more.getContentView(), item).performClick();
        idle();
    }

    private List<String> noticeChecks() {
        List<String> checks = new ArrayList<>();
        for (Map<String, String> form : server.received("community/liveClass-liveNotice")) {
            checks.add(form.get("check"));
        }
        return checks;
    }

    @Test
    public void fansAreNotifiedInTwoStepsOnceInHalfAnHour() throws InterruptedException {
        open();
        startLive();
        await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        await(() -> noticeChecks().size() == 2);
        Dialog asked = ShadowDialog.getLatestDialog();

        more("通知粉丝");
        await(() -> noticeChecks().size() == 3);
        idle();
        assertEquals(List.of("1", "0", "1"), noticeChecks());
        assertEquals(asked, ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuOpensRedEnvelopeMutedListAndTheRoomsPages() throws InterruptedException {
        open();
        more("红包");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("RedEnvelopeConfigDialog"));
        more("禁言名单");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("MuteUserListDialog"));
        for (String[] page : new String[][]{{"数据统计", room.getStatistic_url()}, {"订单", room.getOrder_top_url()},
                {"联盟", server.baseUrl() + "union/" + room.getId()}}) {
            more(page[0]);
            assertEquals(page[1], nextStarted().getStringExtra("URL"));
        }
    }

    @Test
    public void screenCaptureLiveStartsFromTheMenu() throws InterruptedException {
        open();
        more("录屏直播");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        await(() -> LiveDataHolder.INSTANCE.isLiving());
        assertTrue(LiveDataHolder.INSTANCE.isScreenCapture());
        assertEquals(room.getId(), server.received("live/startLive").get(0).get("live_id"));
        assertEquals(View.GONE, views().getBotFragment().requireView().findViewById(R.id.tvInfoTip).getVisibility());
    }
}
