/*
 * Builds a scrollable column of check boxes, one for each product fetched from the server when the
 * view is created. The list given to setData is used only to carry each product's is_show flag
 * over to the fetched product with the same id. After the reply arrives, the fetched list replaces
 * the field. Each box then writes its tick into its product and reports it to the listener.
 */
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

import com.landalin.xlib.http.HttpManager;
import com.rensatro.tklive.common.LiveDataHolder;
import com.rensatro.tklive.http.Api;
import com.rensatro.tklive.http.ToastResultCallback;
import com.rensatro.tklive.model.Commodity;
import com.rensatro.tklive.model.ListModel;

import java.util.List;

/**
 * The commodity column's tab of the ad dialog: one switch per product of the room; each change
 * updates the column and saves the list.
 */
public class CommodityADFragment extends Fragment {

    /**
     * The fragment calls addCommodity first, with the product and its place among the shown
     * products. It then calls onCommodityListChanged with the whole list and sendInfo true.
     */
    public interface CommodityAdListener {
        void onCommodityListChanged(List<? extends Commodity> commodities, boolean sendInfo);

        void addCommodity(Commodity commodity, int index);

        void removeCommodity(Commodity commodity);
    }

    /**
     * Holds the caller's list until the product reply arrives, then the fetched list. It stays
     * null if setData was never called.
     */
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
        // The request is asynchronous, so the empty column is returned at once and the boxes are
        // added only when the reply arrives.
        HttpManager.getInstance().create(Api.class).getProductList(LiveDataHolder.getCommonParams())
                .compose(HttpManager.applySchedulers())
                .subscribe(new ToastResultCallback<ListModel<Commodity>>() {
                    @Override
                    protected void onSuccess(@NonNull ListModel<Commodity> data) {
                        // the room's products; those already in the column keep their state
                        for (Commodity commodity : data.getList()) {
                            // The flag is reset first, so a product missing from the old list
                            // starts unticked. A match by id then copies the old flag; with
                            // duplicate ids, the last match wins.
                            commodity.is_show = false;
                            for (int i = 0; commodities != null && i < commodities.size(); i++) {
                                if (commodities.get(i).id.equals(commodity.id)) {
                                    commodity.is_show = commodities.get(i).is_show;
                                }
                            }
                        }
                        // From here on, the boxes and every place count use the fetched products,
                        // not the caller's list.
                        commodities = data.getList();
                        addBoxes(list);
                    }
                });
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(list);
        return scroll;
    }

    private void addBoxes(LinearLayout list) {
        if (commodities != null) {
            for (int i = 0; i < commodities.size(); i++) {
                final Commodity commodity = commodities.get(i);
                final int index = i;
                CheckBox box = new CheckBox(requireContext());
                box.setText(commodity.name);
                box.setChecked(commodity.is_show);
                box.setOnCheckedChangeListener((v, checked) -> {
                    commodity.is_show = checked;
                    // The column holds shown products only: the place counts those shown above.
                    int place = 0;
                    // For example, with index 3 and products 0 and 2 shown, place is 2, so the
                    // product goes after those two.
                    for (int j = 0; j < index; j++) {
                        if (commodities.get(j).is_show) {
                            place++;
                        }
                    }
                    listener.addCommodity(commodity, place);
                    // The full list is passed, including unticked products, so the listener can
                    // tell what is shown from each is_show.
                    listener.onCommodityListChanged(commodities, true);
                });
                list.addView(box);
            }
        }
    }
}
