/*
 * Binds Commodity items into rows of picture, name, price and check mark. The mark follows each
 * item's isSelected, which is read on bind, so the listener must change the item and notify the
 * adapter for the mark to change.
 */
package com.rensatro.tklive.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rensatro.tklive.databinding.AdapterCommodityBinding;
import com.rensatro.tklive.model.Commodity;
import com.wxbocai.live.R;

/**
 * Product rows. When selectable, each row shows its check mark and a tap reports the item to the
 * select listener, which decides the new state.
 */
public final class CommodityAdapter extends RVBaseAdapter<CommodityAdapter.ViewHolder, Commodity> {

    public interface OnItemSelectListener {
        void onItemSelect(Commodity item, int position);
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        final AdapterCommodityBinding binding;

        ViewHolder(AdapterCommodityBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * Only swaps the icon; the item's selected flag is left as it is.
         */
        public void setChecked(boolean checked) {
            binding.ivChecker.setImageResource(checked ? R.mipmap.icon_checked : R.mipmap.icon_uncheck);
        }
    }

    private OnItemSelectListener selectListener;
    private boolean selectable;

    public CommodityAdapter(int type) {
    }

    public void setOnItemClickListener(OnItemSelectListener listener) {
        selectListener = listener;
    }

    public void setSelectable(boolean selectable, int maxCount) {
        this.selectable = selectable;
        // Rebinds every row so the check marks appear or hide at once.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(AdapterCommodityBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Commodity item = getItem(position);
        Glide.with(holder.itemView).load(item.pic).placeholder(R.drawable.default_image).centerCrop().into(holder.binding.ivPic);
        holder.binding.tvName.setText(item.name);
        // The price is shown after the yuan sign exactly as the item holds it, with no formatting.
        holder.binding.tvPrice.setText("￥" + item.price);
        // GONE rather than INVISIBLE, so a row that is not selectable takes no space for the mark.
        holder.binding.ivChecker.setVisibility(selectable ? View.VISIBLE : View.GONE);
        holder.setChecked(item.isSelected());
        // The position is read at click time rather than from the bound position, because rows can
        // move after binding. NO_POSITION occurs while a row is being removed or before layout,
        // and such clicks are ignored.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (selectable && selectListener != null && pos != RecyclerView.NO_POSITION) {
                selectListener.onItemSelect(getItem(pos), pos);
            }
        });
    }
}
