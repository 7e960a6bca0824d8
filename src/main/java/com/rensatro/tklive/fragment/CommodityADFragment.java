package com.rensatro.tklive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.rensatro.tklive.model.Commodity;

import java.util.List;

/**
 * The commodity column's tab of the ad dialog: one switch per commodity; each change updates the
 * column and saves the list.
 */
public class CommodityADFragment extends Fragment {

    public interface CommodityAdListener {
        void onCommodityListChanged(List<? extends Commodity> commodities, boolean sendInfo);

        void addCommodity(Commodity commodity, int index);

        void removeCommodity(Commodity commodity);
    }

    private List<Commodity> commodities;
    private CommodityAdListener listener;

    public void setData(List<Commodity> commodities, CommodityAdListener listener) {
        this.commodities = commodities;
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);
        if (commodities != null) {
            for (int i = 0; i < commodities.size(); i++) {
                final Commodity commodity = commodities.get(i);
                final int index = i;
                CheckBox box = new CheckBox(requireContext());
                box.setText(commodity.name);
                box.setChecked(commodity.is_show);
                box.setOnCheckedChangeListener((v, checked) -> {
                    commodity.is_show = checked;
                    listener.addCommodity(commodity, index);
                    listener.onCommodityListChanged(commodities, true);
                });
                list.addView(box);
            }
        }
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(list);
        return scroll;
    }
}
