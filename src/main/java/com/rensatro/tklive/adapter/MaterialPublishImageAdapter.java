package com.rensatro.tklive.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.rensatro.tklive.DimenUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.wxbocai.live.R;

import java.util.Collection;
import java.util.List;

/**
 * addTag is kept at index 0 of getData() whenever it is present. Every method here reads position 0 as
 * the tile.
 */
public final class MaterialPublishImageAdapter
        extends BaseQuickAdapter<String, BaseViewHolder> {
    // placeholder item shown as the "add picture" tile at position 0
    private final String addTag = "ADD";

    private final void ensureAddItem() {
        // The contains check stops a second tile from being inserted.
        if (!getData().contains(addTag)) {
            super.addData(0, addTag);
        }
    }

    private final void removeAddItem() {
        if (getData().contains(addTag)) {
            // This removes index 0, which relies on the tile always sitting first.
            super.removeAt(0);
        }
    }

    @Override
    public void removeAt(int position) {
        super.removeAt(position);
        // After a removal, the tile comes back once getDefItemCount() drops below 9.
        if (getDefItemCount() < 9 && !getData().contains(addTag)) {
            ensureAddItem();
        }
    }

    @Override
    public void addData(@NonNull Collection<? extends String> newData) {

        // For example, getDefItemCount() of 7 plus 3 new entries gives 10, so the tile is dropped before adding.
        if (getDefItemCount() + newData.size() > 9) {
            removeAddItem();
        }
        super.addData(newData);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, String item) {

        if (addTag.equals(item)) {
            helper.getView(R.id.ivDel).setVisibility(View.GONE);
            helper.setImageResource(R.id.ivPic, R.mipmap.img_add);
        } else {
            helper.getView(R.id.ivDel).setVisibility(View.VISIBLE);
            Context context = helper.itemView.getContext();
            Glide.with(context).load(item).transform(new CenterCrop(),
                    new RoundedCorners(DimenUtils.dp(8))).into((ImageView) helper.getView(R.id.ivPic));
        }

    }

    public final List<String> getPicsWithoutAdd() {
        if (getData().contains(addTag)) {
            // The result is a subList view backed by getData(), starting at 1 to skip the tile.
            return getData().subList(1, getData().size());
        }
        return getData();
    }

    public final int getRealCount() {
        int c = getDefItemCount();
        if (getData().contains(addTag)) {
            c--;
        }
        return c;
    }

    public final boolean isAddItem(String item) {
        return addTag.equals(item);
    }

    public MaterialPublishImageAdapter() {
        super(R.layout.adapter_material_image, null);

        addChildClickViewIds(R.id.ivDel);
        // The tile is added in the constructor, so it exists before any data arrives.
        ensureAddItem();
    }

}
