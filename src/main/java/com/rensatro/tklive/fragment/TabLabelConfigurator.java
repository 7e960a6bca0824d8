/*
 * Names each TabLayout tab with the label text of the list entry at the same position, the same
 * list CommunityFragment passes to its pager adapter.
 */
package com.rensatro.tklive.fragment;

import androidx.annotation.NonNull;

import com.rensatro.tklive.model.UserMaterial;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.List;

final class TabLabelConfigurator implements TabLayoutMediator.TabConfigurationStrategy {
    final List labels;

    @Override
    public final void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
        tab.setText(((UserMaterial.Label) labels.get(position)).getLabel());
    }

    TabLabelConfigurator(List labels) {
        this.labels = labels;
    }
}
