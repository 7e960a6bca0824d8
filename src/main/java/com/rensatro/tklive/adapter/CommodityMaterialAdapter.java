/*
 * BaseQuickAdapter binding CommodityMaterial rows: convert fills each row from one item. Clicks on
 * the registered child views go to the adapter's child-click listener, while picture taps go to
 * the separate image listener.
 */
package com.rensatro.tklive.adapter;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lzy.ninegrid.ImageInfo;
import com.lzy.ninegrid.NineGridView;
import com.lzy.ninegrid.NineGridViewAdapter;
import com.rensatro.tklive.model.CommodityMaterial;
import com.wxbocai.live.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Material rows: author, text and pictures. A material with a product shows the product and a
 * share button; one without shows save-pictures and copy-text buttons. The manage button shows
 * only when editable, and a user's home page leaves out the author.
 */
public final class CommodityMaterialAdapter extends BaseQuickAdapter<CommodityMaterial, BaseViewHolder> {

    public interface OnImageClickListener {
        void onImageClick(Context context, NineGridView nineGrid, int index, List<ImageInfo> imageInfo);
    }

    private final boolean editable;
    private final boolean isUserHome;
    private OnImageClickListener imageClickListener;

    public CommodityMaterialAdapter(boolean editable, boolean isUserHome) {
        // Starts with no data; items are supplied later.
        super(R.layout.adapter_commodity_material, null);
        this.editable = editable;
        this.isUserHome = isUserHome;
        // Only these ids report to the child-click listener, so a button added to the layout needs
        // its id here too.
        addChildClickViewIds(R.id.ivAvatar, R.id.tvName, R.id.btnManager, R.id.btnShare, R.id.btnDownload, R.id.btnCopyText);
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        imageClickListener = listener;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, CommodityMaterial item) {
        Glide.with(holder.itemView).load(item.getLogo()).placeholder(R.mipmap.default_avatar).circleCrop()
                .into((android.widget.ImageView) holder.getView(R.id.ivAvatar));
        holder.setText(R.id.tvName, item.getName());
        // Visibility is set both ways on every bind, so a reused row never keeps the state from
        // another item or mode.
        holder.setGone(R.id.ivAvatar, isUserHome);
        holder.setGone(R.id.tvName, isUserHome);
        holder.setText(R.id.tvTime, item.getCreated_at());
        holder.setGone(R.id.btnManager, !editable);
        holder.setText(R.id.tvContent, item.getContent());
        // TextUtils.isEmpty also treats null as empty, so missing content hides the text view
        // instead of leaving a blank gap.
        holder.setGone(R.id.tvContent, TextUtils.isEmpty(item.getContent()));

        List<ImageInfo> infos = new ArrayList<>();
        // Each picture url serves as both thumbnail and full image; an empty list gives an empty
        // grid.
        for (String url : item.getPictures()) {
            ImageInfo info = new ImageInfo();
            info.thumbnailUrl = url;
            info.bigImageUrl = url;
            infos.add(info);
        }
        NineGridView nineGrid = holder.getView(R.id.nineGrid);
        // A new grid adapter is set on each bind so the grid shows this item's pictures. A tap is
        // forwarded only once an image listener has been set.
        nineGrid.setAdapter(new NineGridViewAdapter(getContext(), infos) {
            @Override
            protected void onImageItemClick(Context context, NineGridView nineGridView, int index, List<ImageInfo> imageInfo) {
                if (imageClickListener != null) {
                    imageClickListener.onImageClick(context, nineGridView, index, imageInfo);
                }
            }
        });

        // All four visibilities are set for both cases on every bind, which corrects a reused row
        // from the other case. Product fields are written only when a product exists; otherwise
        // their views are hidden.
        boolean hasProduct = item.getProduct() != null;
        holder.setGone(R.id.viewProduct, !hasProduct);
        holder.setGone(R.id.btnShare, !hasProduct);
        holder.setGone(R.id.btnDownload, hasProduct);
        holder.setGone(R.id.btnCopyText, hasProduct);
        if (hasProduct) {
            Glide.with(holder.itemView).load(item.getProduct().pic).placeholder(R.drawable.default_image)
                    .into((android.widget.ImageView) holder.getView(R.id.ivProduct));
            holder.setText(R.id.tvProductName, item.getProduct().name);
            holder.setText(R.id.tvProductPrice, "￥" + item.getProduct().price);
        }
    }
}
