package com.rensatro.tklive.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.rensatro.tklive.DimenUtils;
import com.bumptech.glide.c_2;
import com.bumptech.glide.load.q.d.a0;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.wxbocai.live.R;

import f.b0.c.l;

import java.util.Collection;
import java.util.List;

/**
 * addTag is kept at index 0 of w() whenever it is present. Every method here reads position 0 as
 * the tile.
 */
public final class MaterialPublishImageAdapter
        extends BaseQuickAdapter<String, BaseViewHolder> {
    // placeholder item shown as the "add picture" tile at position 0
    private final String addTag = "ADD";

    private final void ensureAddItem() {
        // The contains check stops a second tile from being inserted.
        if (!w().contains(addTag)) {
            super.f(0, addTag);
        }
    }

    private final void removeAddItem() {
        if (w().contains(addTag)) {
            // This removes index 0, which relies on the tile always sitting first.
            super.b0(0);
        }
    }

    @Override
    public void b0(int position) {
        super.b0(position);
        // After a removal, the tile comes back once x() drops below 9.
        if (x() < 9 && !w().contains(addTag)) {
            ensureAddItem();
        }
    }

    @Override
    public void h(Collection newData) {
        l.e(newData, "newData");

        // For example, x() of 7 plus 3 new entries gives 10, so the tile is dropped before adding.
        if (x() + newData.size() > 9) {
            removeAddItem();
        }
        super.h(newData);
    }

    @Override
    protected void o(BaseViewHolder helper, String item) {
        l.e(helper, "holder");
        l.e(item, "item");

        if (l.a(item, addTag)) {
            helper.getView(R.id.ivDel).setVisibility(View.GONE);
            helper.setImageResource(R.id.ivPic, R.mipmap.img_add);
        } else {
            helper.getView(R.id.ivDel).setVisibility(View.VISIBLE);
            Context context = helper.itemView.getContext();
            l.d(c_2.t(context).w(item).q0(new com.bumptech.glide.load.q.d.i_2(),
                    new a0(DimenUtils.dp(8))).D0((ImageView) helper.getView(R.id.ivPic)),
                    "Glide.with(holder.itemVi…lder.getView(R.id.ivPic))");
        }

    }

    public final List<String> getPicsWithoutAdd() {
        if (w().contains(addTag)) {
            // The result is a subList view backed by w(), starting at 1 to skip the tile.
            return w().subList(1, w().size());
        }
        return w();
    }

    public final int getRealCount() {
        int c = x();
        if (w().contains(addTag)) {
            c--;
        }
        return c;
    }

    public final boolean isAddItem(String item) {
        l.e(item, "item");
        return l.a(item, addTag);
    }

    public MaterialPublishImageAdapter() {
        super(R.layout.adapter_material_image, null, 2, null);

        e(R.id.ivDel);
        // The tile is added in the constructor, so it exists before any data arrives.
        ensureAddItem();
    }

}
