/*
 * Opens the live room's list dialogs on the shared activity from ToolsTestBase and checks what
 * each one shows and sends to the test server: audience, fans group, contest, gift, invitation and
 * task. The list helper reads the adapter of a view's recyclerView. The row helper lays that list
 * out first so it can read text from a row. The contest test installs a main-looper scheduler so
 * replies arrive after the dialog's fragment is added. Two other tests check the save button when
 * the name changes again during its fade, and check for a single match page after the activity is
 * recreated.
 */
package com.rensatro.tklive.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.rensatro.tklive.activity.web.CommonWebActivity;
import com.rensatro.tklive.dialog.AudienceDialog;
import com.rensatro.tklive.dialog.FansGroupDialog;
import com.rensatro.tklive.dialog.GiftRankDialog;
import com.rensatro.tklive.dialog.InvitationRankDialog;
import com.rensatro.tklive.dialog.LiveMatchDialog;
import com.rensatro.tklive.dialog.TaskDialog;
import com.rensatro.tklive.fragment.LiveMatchFragment;
import com.rensatro.tklive.model.FansGroup;
import com.rensatro.tklive.common.LiveDataHolder;
import com.wxbocai.live.R;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.android.schedulers.AndroidSchedulers;

import androidx.appcompat.app.AppCompatActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class AudienceAndRanksTest extends ToolsTestBase {

    /**
     * The cast is unchecked, so it succeeds for any BaseQuickAdapter whatever its item type. A
     * different adapter class fails with ClassCastException.
     */
    private static BaseQuickAdapter<Object, BaseViewHolder> list(View root) {
        return (BaseQuickAdapter<Object, BaseViewHolder>) ((RecyclerView) root.findViewById(R.id.recyclerView)).getAdapter();
    }

    /** The text a row of the list shows in the view. */
    private static String row(View root, int position, int view) {
        RecyclerView recycler = root.findViewById(R.id.recyclerView);
        // Measuring and laying out at a fixed 1080x1920 binds view holders for the visible rows.
        // Without this step, findViewHolderForAdapterPosition returns null and the text lookup
        // throws.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return ((TextView) recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(view)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void audienceIsListedPageByPageAndVipTabOpensItsPage() {
        AudienceDialog dialog = new AudienceDialog();
        dialog.setVip(false);
        View root = show(dialog).requireView();
        assertEquals("今日累计观众：12", text(root, R.id.tvCount));
        // The first page shows 10 of the 12 viewers, and triggering load-more adds the last 2. The
        // second request carries offset "1" after 10 rows, so the offset counts pages, not rows.
        assertEquals(10, list(root).getData().size());
        list(root).getLoadMoreModule().loadMoreToLoading();
        idle();
        assertEquals(12, list(root).getData().size());
        assertEquals("1", server.received("live/live-onlineUser").get(1).get("offset"));

        root.findViewById(R.id.tab1).performClick();
        idle();
        // The VIP tab's page is the dialog's second child fragment, at index 1, once the tab click
        // has been idled.
        View vip = dialog.getChildFragmentManager().getFragments().get(1).requireView();
        assertEquals(4, list(vip).getData().size());
        vip.findViewById(R.id.btn).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName(), page.getComponent().getClassName());
        // The button opens CommonWebActivity with a URL ending in "vip/" followed by the current
        // live id.
        assertTrue(page.getStringExtra("URL").endsWith("vip/" + LiveDataHolder.liveId));
    }

    @Test
    public void fansGroupIsRenamedOnlyWithAName() {
        FansGroupDialog dialog = new FansGroupDialog();
        // The member count 6 given here reappears in the tab label after renaming.
        dialog.setFansGroup(new FansGroup("My fans", 6));
        show(dialog);
        View save = dialog.getSaveButton();
        EditText name = dialog.requireView().findViewById(R.id.et);
        // A name made only of spaces is refused with a toast, and no rename request is sent.
        name.setText("   ");
        save.performClick();
        assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("live/live-setGangName").isEmpty());

        name.setText(" Stars ");
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        idle();
        // The name is sent trimmed: " Stars " becomes "Stars". The tab then shows it followed by
        // the member count.
        assertEquals("Stars", server.received("live/live-setGangName").get(0).get("name"));
        assertEquals("Stars（6人）", text(dialog.requireView(), R.id.tab0));
    }

    @Test
    public void contestShowsOwnRankPodiumAndTheRestFromFourth() throws Exception {
        // Three rooms are posted to the server before the contest dialog opens.
        for (int i = 0; i < 3; i++) {
            post("community/liveClass-postLive", "wid", "102", "title", "Room " + i);
        }
        // Replies come after the dialog's fragment is added, as on a device.
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> AndroidSchedulers.from(Looper.getMainLooper()));
        LiveMatchDialog dialog = show(LiveMatchDialog.newInstance("c1", "url"));
        View root = null;
        for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
            // Keeps the last LiveMatchFragment among the dialog's children. If there is none, root
            // stays null and the reads below throw.
            root = f instanceof LiveMatchFragment ? f.requireView() : root;
        }
        assertEquals("第4名", text(root, R.id.tvRankSelf));
        assertEquals("16 votes", text(root, R.id.tvNumFirst));
        assertEquals(View.VISIBLE, root.findViewById(R.id.recyclerView).getVisibility());
        // Only two rows are listed, ranked 4 and 5, while the top places are shown in the views
        // above the list.
        assertEquals(2, list(root).getData().size());
        assertEquals("4", row(root, 0, R.id.tvRank));
        assertEquals("5", row(root, 1, R.id.tvRank));
        root.findViewById(R.id.btnMore).performClick();
        idle();
        // The "more" button opens the exact url passed to newInstance.
        assertEquals("url", shadowOf(activity).getNextStartedActivity().getStringExtra("URL"));
    }

    @Test
    public void giftInvitationAndTaskListsShowTheirTotals() {
        View gifts = show(GiftRankDialog.newInstance()).requireView();
        assertEquals("共780coins", text(gifts, R.id.tvTitleRight));
        assertEquals(10, list(gifts).getData().size());
        assertEquals("1", row(gifts, 0, R.id.tvRank));
        // The first gift row is ranked "1" and shows "120coins", within the total of 780 shown in
        // the title.
        assertEquals("120coins", row(gifts, 0, R.id.tvValue));

        // Recording one share through the API is what makes the invitation dialog report one
        // invitee.
        call(api.shareLive(Map.of("live_id", LiveDataHolder.liveId, "type", "1")));
        View invitations = show(InvitationRankDialog.newInstance()).requireView();
        assertEquals("我邀请了1人", text(invitations, R.id.tvTitleRight));
        assertEquals("邀请1人", row(invitations, 0, R.id.tvValue));

        View tasks = show(new TaskDialog()).requireView();
        // The task dialog's title shows level 1 with 0 of 20 points, and the list has three tasks.
        assertEquals("Lv.1  0/20星光", text(tasks, R.id.tvTitleRight));
        assertEquals(3, list(tasks).getData().size());
    }

    @Test
    public void fansGroupSaveButtonStaysForANameChangedAgainWhileItFades() {
        FansGroupDialog dialog = new FansGroupDialog();
        dialog.setFansGroup(new FansGroup("My fans", 6));
        show(dialog);
        idleFor(500);
        View save = dialog.getSaveButton();
        EditText name = dialog.requireView().findViewById(R.id.et);
        name.setText("Stars");
        idleFor(500);
        // Going back to the original name and straight to "Stars" again changes the text while the
        // button reacts to the first change. After 500 more it must be visible at full alpha.
        name.setText("My fans");
        name.setText("Stars");
        idleFor(500);
        assertEquals(View.VISIBLE, save.getVisibility());
        assertEquals(1f, save.getAlpha(), 0f);
    }

    @Test
    public void recreatedContestDialogKeepsOneMatchPage() {
        // The test's own controller replaces the shared activity, so show uses an activity that
        // can be recreated.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        show(LiveMatchDialog.newInstance("c1", "url"));
        controller.recreate();
        idle();
        // After recreation the dialog is looked up by its tag in the new activity's manager. Its
        // child fragments must include exactly one LiveMatchFragment.
        LiveMatchDialog dialog = (LiveMatchDialog) controller.get().getSupportFragmentManager().findFragmentByTag("LiveMatchDialog");
        int pages = 0;
        for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
            pages += f instanceof LiveMatchFragment ? 1 : 0;
        }
        assertEquals(1, pages);
    }
}
