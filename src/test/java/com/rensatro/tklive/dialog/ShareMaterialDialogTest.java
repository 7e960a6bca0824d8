/*
 * Drives the material share dialog against the test server. A posted material is read back from
 * the list call, given to the dialog with setMaterial before show, and the test then presses tabs,
 * the WeChat button and the image picker. It checks the clipboard, price, toasts, grid size and
 * the picture tag of a chosen slot. The helpers open, tab, picker and oneRow repeat those steps.
 * picker expects the picker to be the dialog's child fragment at index 1. The last test builds its
 * own activity so it can recreate it and check the restored dialog.
 */
package com.rensatro.tklive.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.flyco.tablayout.CommonTabLayout;
import com.rensatro.tklive.HomeTestBase;
import com.rensatro.tklive.fragment.ShareMaterialImagesFragment;
import com.rensatro.tklive.imagewatcher.ImageWatcher;
import com.rensatro.tklive.model.CommodityMaterial;
import com.wxbocai.live.R;

import io.reactivex.android.plugins.RxAndroidPlugins;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

public class ShareMaterialDialogTest extends HomeTestBase {

    @Test
    public void posterCopiesTextSharesAndSwapsImages() throws InterruptedException {
        loginAnchor();
        postMaterial(1, "share me", "101002");
        // The dialog gets the material as the server lists it, with its pictures and price, rather
        // than one built in the test.
        CommodityMaterial material = call(api().listMaterials(1, "101", "", 0)).getList().get(0);
        host(new androidx.fragment.app.Fragment());
        ShareMaterialDialog dialog = ShareMaterialDialog.companion.newInstance("101", "u101");
        // The material is set before show here, in open and in the recreation test alike.
        dialog.setMaterial(material);
        dialog.show(host.getSupportFragmentManager(), "share");
        run(1500);

        View root = dialog.requireView();
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only opening the dialog has happened so far, yet the material's text is already on the
        // clipboard.
        assertEquals("share me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The price shows with the yuan sign and no decimals, "￥20" for this material.
        assertEquals("￥20", ((TextView) root.findViewById(R.id.tvPrice)).getText().toString());

        // The Robolectric package manager has no WeChat installed at this point, so this share
        // ends in the not-installed toast.
        root.findViewById(R.id.btnWX).performClick();
        run(500);
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());

        // CommonTabLayout's first child holds the tab views, so child 3 of it is the fourth tab,
        // whose poster shows a grid of two pictures here.
        CommonTabLayout tabs = root.findViewById(R.id.tabLayout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(3).performClick();
        run(500);
        RecyclerView grid = root.findViewById(R.id.recyclerView);
        assertEquals(2, grid.getAdapter().getItemCount());
        root.findViewById(R.id.btnChangeImage).performClick();
        run(500);
        assertEquals("选择图片", ((TextView) root.findViewById(R.id.tvTitle)).getText().toString());
        // The picker opened by the change button is the dialog's second child fragment.
        ShareMaterialImagesFragment images = (ShareMaterialImagesFragment) dialog.getChildFragmentManager().getFragments().get(1);
        RecyclerView choices = images.requireView().findViewById(R.id.recyclerView);
        // After this tap on row 0's selector and the save, the grid drops from two pictures to one
        // and the title returns to the template prompt.
        row(choices, 0).findViewById(R.id.ivSelectorTag).performClick();
        images.requireView().findViewById(R.id.btnSave).performClick();
        run(1000);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("请选择转发模版", ((TextView) root.findViewById(R.id.tvTitle)).getText().toString());
        // Clearing the last toast lets the wait loop below tell a new not-installed toast from the
        // earlier one.
        ShadowToast.reset();
        // The saves finish on Glide's thread; the share then runs on the real main thread.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> scheduler);
        root.findViewById(R.id.btnWX).performClick();
        // The loop polls every 50 ms for up to 100 tries, about five seconds, instead of calling
        // run, because the work happens on other threads.
        for (int i = 0; i < 100 && !"您还没有安装微信".equals(toastText()); i++) {
            Thread.sleep(50);
        }
        assertEquals("您还没有安装微信", toastText());

        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        run(500);
        // The second tab's small slot reopens the same picker fragment, so the earlier choices
        // reference still points at its list.
        root.findViewById(R.id.btnSmallImage1Re).performClick();
        run(500);
        row(choices, 0).findViewById(R.id.ivSelectorTag).performClick();
        images.requireView().findViewById(R.id.btnSave).performClick();
        run(1000);
        // The slot's tag holds the chosen picture, here the material's first picture.
        assertEquals(material.getPictures().get(0), root.findViewById(R.id.ivSmallImage1).getTag());
    }

    /**
     * open repeats the first test's setup. It hosts an empty fragment so host exists, shows a new
     * dialog tagged "share" and waits 1500 before returning it.
     */
    private ShareMaterialDialog open(CommodityMaterial material) {
        host(new androidx.fragment.app.Fragment());
        ShareMaterialDialog dialog = ShareMaterialDialog.companion.newInstance("101", "u101");
        dialog.setMaterial(material);
        dialog.show(host.getSupportFragmentManager(), "share");
        run(1500);
        return dialog;
    }

    /**
     * tab clicks the tab view at index through the layout's first child, then waits 500.
     */
    private static void tab(View root, int index) {
        ((ViewGroup) ((CommonTabLayout) root.findViewById(R.id.tabLayout)).getChildAt(0)).getChildAt(index).performClick();
        run(500);
    }

    /**
     * Callers must open the picker first, or get(1) throws IndexOutOfBoundsException on a dialog
     * with one child fragment.
     */
    private static View picker(ShareMaterialDialog dialog) {
        return dialog.getChildFragmentManager().getFragments().get(1).requireView();
    }

    /** Lays the grid out one row high (four pictures), scrolled to the given position. */
    private static void oneRow(RecyclerView grid, int position) {
        // Scrolling before measure and layout makes the hand-made layout start at that position.
        // Only the rows that fit 110 pixels get view holders, so positions outside that row are
        // not bound.
        grid.scrollToPosition(position);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(110, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 110);
    }

    @Test
    public void pickerTracksAndPreviewsPicturesBelowTheFirstScreen() {
        loginAnchor();
        Map<String, String> form = new HashMap<>();
        form.put("wid", "101");
        form.put("type", "1");
        form.put("content", "many pictures");
        form.put("goods_id", "101002");
        String pic = call(api().getHotProducts(form)).getList().get(0).pic;
        // The loop builds a JSON array of nine strings from one product picture: pic, then pic?1
        // through pic?8.
        StringBuilder pictures = new StringBuilder("[\"" + pic + "\"");
        for (int i = 1; i < 9; i++) {
            pictures.append(",\"").append(pic).append("?").append(i).append("\"");
        }
        form.put("pictures", pictures.append("]").toString());
        call(api().postMaterial(form));
        ShareMaterialDialog dialog = open(call(api().listMaterials(1, "101", "", 0)).getList().get(0));
        View root = dialog.requireView();
        // Tab index 2 is the third tab, whose container holds one big picture per child.
        tab(root, 2);
        // The fifth big picture's change button: the picker opens with picture 4 chosen, below its first row.
        ((ViewGroup) ((ViewGroup) root.findViewById(R.id.llBigImageContainer)).getChildAt(4)).getChildAt(1).performClick();
        // Running pending transactions now creates the picker fragment, so picker(dialog) finds it
        // without waiting.
        dialog.getChildFragmentManager().executePendingTransactions();
        RecyclerView choices = picker(dialog).findViewById(R.id.recyclerView);
        oneRow(choices, 0);
        choices.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivSelectorTag).performClick();
        // Picture 4 started selected outside the laid-out row, and choosing picture 0 must clear
        // it, so row 4 reads as unselected.
        assertFalse(row(choices, 4).findViewById(R.id.ivSelectorTag).isSelected());

        oneRow(choices, 8);
        // Clicking the item itself, not its selector, opens a preview of the picture at position
        // 8, the last one.
        choices.findViewHolderForAdapterPosition(8).itemView.performClick();
        ViewGroup content = host.findViewById(android.R.id.content);
        // The preview is an ImageWatcher added as the last child of the activity's content view.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ImageWatcher);
    }

    @Test
    public void reopenedPickerTakesItsNewSelection() {
        loginAnchor();
        postMaterial(1, "share me", "101002");
        CommodityMaterial material = call(api().listMaterials(1, "101", "", 0)).getList().get(0);
        ShareMaterialDialog dialog = open(material);
        View root = dialog.requireView();
        tab(root, 3);
        root.findViewById(R.id.btnChangeImage).performClick();
        run(500);
        RecyclerView choices = picker(dialog).findViewById(R.id.recyclerView);
        // This first save changes nothing. The point is that the picker, opened again below, must
        // still take a new selection.
        picker(dialog).findViewById(R.id.btnSave).performClick();
        run(500);

        tab(root, 1);
        root.findViewById(R.id.btnSmallImage1Re).performClick();
        run(500);
        // choices comes from the first opening, so the same picker list is reused by the
        // small-slot button.
        row(choices, 0).findViewById(R.id.ivSelectorTag).performClick();
        picker(dialog).findViewById(R.id.btnSave).performClick();
        run(1000);
        assertEquals(material.getPictures().get(0), root.findViewById(R.id.ivSmallImage1).getTag());
    }

    @Test
    public void recreatedDialogKeepsOneListWithItsMaterial() {
        loginAnchor();
        postMaterial(1, "share me", "101002");
        CommodityMaterial material = call(api().listMaterials(1, "101", "", 0)).getList().get(0);
        // The test builds its own activity instead of host so the controller can recreate it.
        ActivityController<AppCompatActivity> activity = Robolectric.buildActivity(AppCompatActivity.class).setup();
        ShareMaterialDialog dialog = ShareMaterialDialog.companion.newInstance("101", "u101");
        dialog.setMaterial(material);
        dialog.show(activity.get().getSupportFragmentManager(), "share");
        run(1500);
        tab(dialog.requireView(), 3);
        dialog.requireView().findViewById(R.id.btnChangeImage).performClick();
        run(500);

        // Recreation destroys and rebuilds the activity, and the dialog comes back through the
        // fragment manager under the tag "share".
        activity.recreate();
        run(1500);
        ShareMaterialDialog again = (ShareMaterialDialog) activity.get().getSupportFragmentManager().findFragmentByTag("share");
        // The picker opened before recreation leaves a single child fragment in the restored
        // dialog, not a second copy next to it.
        assertEquals(1, again.getChildFragmentManager().getFragments().size());
        // The restored dialog still shows the material's price, so its material survives
        // recreation.
        assertEquals("￥20", ((TextView) again.requireView().findViewById(R.id.tvPrice)).getText().toString());
        // The controller is taken down so the activity does not outlive the test.
        activity.pause().stop().destroy();
    }
}
