/*
 * Bottom sheet at 70% of the screen height for picking products of the current room. newInstance
 * stores the product type in the arguments, and onViewCreated reads it, requests up to 100
 * products from offset 0 and hands them to the adapter. Each tap toggles a product's selected flag
 * in place. confirm groups the selected products by product_type in first-seen order and posts
 * them on the event bus. The sheet closes after posting only if setNoticeMode(true) was called
 * first.
 */
package com.rensatro.tklive.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.landalin.xlib.eventbus.EventBus;
import com.landalin.xlib.http.HttpManager;
import com.rensatro.tklive.AppConstants;
import com.rensatro.tklive.adapter.CommodityAdapter;
import com.rensatro.tklive.common.LiveDataHolder;
import com.rensatro.tklive.databinding.DialogCommodityManagerBinding;
import com.rensatro.tklive.http.Api;
import com.rensatro.tklive.http.ToastErrorCallback;
import com.rensatro.tklive.model.Commodity;
import com.rensatro.tklive.model.ListModel;
import com.rensatro.tklive.model.SelectedCommodities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks products of the room in LiveDataHolder. Confirm posts EVENT_COMMODITIES_SELECTED with the
 * picks grouped by product type; in notice mode the sheet then closes.
 */
public final class CommodityManagerDialog extends BaseBottomSheetDialogFragment {
    private DialogCommodityManagerBinding binding;
    /**
     * The adapter holds the product objects themselves, so selection state lives on each
     * Commodity, and confirm reads it from there.
     */
    private final CommodityAdapter adapter = new CommodityAdapter(0);
    private boolean noticeMode;

    /**
     * The type travels in the arguments Bundle, so it survives when the fragment is recreated.
     */
    public static CommodityManagerDialog newInstance(int type) {
        CommodityManagerDialog dialog = new CommodityManagerDialog();
        Bundle args = new Bundle();
        args.putInt("type", type);
        dialog.setArguments(args);
        return dialog;
    }

    public void setNoticeMode(boolean noticeMode) {
        this.noticeMode = noticeMode;
    }

    @Override
    protected float getHeightRatio() {
        return 0.7F;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, @Nullable ViewGroup container) {
        binding = DialogCommodityManagerBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        binding.recyclerView.setAdapter(adapter);
        adapter.setSelectable(true, 0);
        adapter.setOnItemClickListener((item, position) -> {
            // Flips the flag on the model and redraws only that row.
            item.setSelected(!item.isSelected());
            adapter.notifyItemChanged(position);
        });
        binding.btnConfirm.setOnClickListener(v -> confirm());

        Map<String, String> params = new LinkedHashMap<>();
        params.put("live_id", LiveDataHolder.liveId);
        params.put("wid", LiveDataHolder.wid);
        params.put("group_id", LiveDataHolder.groupId);
        params.put("unid", LiveDataHolder.unid);
        // requireArguments throws if the dialog was created without newInstance, since no
        // arguments are set then.
        params.put("type", String.valueOf(requireArguments().getInt("type")));
        params.put("offset", "0");
        // A single request for 100 items from offset 0; products after the first 100 are not
        // loaded.
        params.put("size", "100");
        HttpManager.getInstance().create(Api.class).getProductList(params)
                .compose(HttpManager.applySchedulers())
                .compose(getLifecycleProvider().bindToLifecycle())
                .subscribe(new ToastErrorCallback<ListModel<Commodity>>() {
                    @Override
                    protected void onSuccess(@NonNull ListModel<Commodity> result) {
                        adapter.replaceAll(result.getList());
                    }
                });
    }

    private void confirm() {
        // The LinkedHashMap keeps groups in the order their first selected product appears. For
        // example, selected products of types 2, 1, 2 give the groups 2 (two items) and then 1
        // (one item).
        Map<Integer, List<Commodity>> groups = new LinkedHashMap<>();
        for (Commodity c : adapter.getItems()) {
            if (c.isSelected()) {
                // product_type is boxed to serve as the key, so equal type values share one group.
                List<Commodity> group = groups.get(c.product_type);
                if (group == null) {
                    group = new ArrayList<>();
                    groups.put(c.product_type, group);
                }
                group.add(c);
            }
        }
        List<SelectedCommodities> selected = new ArrayList<>();
        for (Map.Entry<Integer, List<Commodity>> e : groups.entrySet()) {
            selected.add(new SelectedCommodities(e.getKey(), e.getValue()));
        }
        // The event is posted even when nothing is selected, with an empty list.
        EventBus.post(AppConstants.EVENT_COMMODITIES_SELECTED).setValues(selected).post();
        // Outside notice mode, the sheet stays open after posting.
        if (noticeMode) {
            dismiss();
        }
    }
}
