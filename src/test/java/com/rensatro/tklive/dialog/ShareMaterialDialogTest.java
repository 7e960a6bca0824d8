package com.rensatro.tklive.dialog;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.flyco.tablayout.CommonTabLayout;
import com.rensatro.tklive.HomeTestBase;
import com.rensatro.tklive.fragment.ShareMaterialImagesFragment;
import com.rensatro.tklive.model.CommodityMaterial;
import com.wxbocai.live.R;

import io.reactivex.android.plugins.RxAndroidPlugins;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ShareMaterialDialogTest extends HomeTestBase {

    @Test
    public void posterCopiesTextSharesAndSwapsImages() throws InterruptedException {
        loginAnchor();
        postMaterial(1, "share me", "101002");
        CommodityMaterial material = call(api().listMaterials(1, "101", "", 0)).getList().get(0);
        host(new androidx.fragment.app.Fragment());
        ShareMaterialDialog dialog = ShareMaterialDialog.companion.newInstance("101", "u101");
        dialog.setMaterial(material);
        dialog.show(host.getSupportFragmentManager(), "share");
        run(1500);

        View root = dialog.requireView();
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("share me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("￥20", ((TextView) root.findViewById(R.id.tvPrice)).getText().toString());

        root.findViewById(R.id.btnWX).performClick();
        run(500);
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());

        CommonTabLayout tabs = root.findViewById(R.id.tabLayout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(3).performClick();
        run(500);
        RecyclerView grid = root.findViewById(R.id.recyclerView);
        assertEquals(2, grid.getAdapter().getItemCount());
        root.findViewById(R.id.btnChangeImage).performClick();
        run(500);
        assertEquals("选择图片", ((TextView) root.findViewById(R.id.tvTitle)).getText().toString());
        ShareMaterialImagesFragment images = (ShareMaterialImagesFragment) dialog.getChildFragmentManager().getFragments().get(1);
        RecyclerView choices = images.requireView().findViewById(R.id.recyclerView);
        row(choices, 0).findViewById(R.id.ivSelectorTag).performClick();
        images.requireView().findViewById(R.id.btnSave).performClick();
        run(1000);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("请选择转发模版", ((TextView) root.findViewById(R.id.tvTitle)).getText().toString());
        ShadowToast.reset();
        // The saves finish on Glide's thread; the share then runs on the real main thread.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> scheduler);
        root.findViewById(R.id.btnWX).performClick();
        for (int i = 0; i < 100 && !"您还没有安装微信".equals(toastText()); i++) {
            Thread.sleep(50);
        }
        assertEquals("您还没有安装微信", toastText());

        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        run(500);
        root.findViewById(R.id.btnSmallImage1Re).performClick();
        run(500);
        row(choices, 0).findViewById(R.id.ivSelectorTag).performClick();
        images.requireView().findViewById(R.id.btnSave).performClick();
        run(1000);
        assertEquals(material.getPictures().get(0), root.findViewById(R.id.ivSmallImage1).getTag());
    }
}
