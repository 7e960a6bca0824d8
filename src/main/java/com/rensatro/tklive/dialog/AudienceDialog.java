/*
 * A bottom sheet holding two child fragments in one container; getHeightRatio hands 0.6 to the
 * base class. Once added, each fragment stays in pages, so switching tabs only hides one and shows
 * the other, and each list keeps its state. setVip must be called before the view is created to
 * choose the first tab.
 */
package com.rensatro.tklive.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.rensatro.tklive.databinding.ToolsDialogTabsBinding;
import com.rensatro.tklive.fragment.AudienceCommonFragment;
import com.rensatro.tklive.fragment.AudienceVipFragment;

/**
 * The room's audience (AudienceCommonFragment) and VIP viewers (AudienceVipFragment) under two
 * tabs; setVip picks the tab it opens on. Each list is created on its first visit and then kept.
 */
public class AudienceDialog extends BaseBottomSheetDialogFragment {
    private ToolsDialogTabsBinding binding;
    private boolean vip;
    private final Fragment[] pages = new Fragment[2];

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    @Override
    protected float getHeightRatio() {
        return 0.6f;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, @Nullable ViewGroup container) {
        binding = ToolsDialogTabsBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.tab0.setText("观众");
        binding.tab1.setText("贵宾");
        binding.tab0.setOnClickListener(v -> showPage(0));
        binding.tab1.setOnClickListener(v -> showPage(1));
        showPage(vip ? 1 : 0);
    }

    private void showPage(int index) {
        binding.tab0.setSelected(index == 0);
        binding.tab1.setSelected(index == 1);
        androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // 1 - index is the other tab: 0 gives 1, and 1 gives 0.
        if (pages[1 - index] != null) {
            transaction.hide(pages[1 - index]);
        }
        // The first visit adds the fragment; later visits show the one already added, so it is
        // never added twice.
        if (pages[index] == null) {
            pages[index] = index == 0 ? new AudienceCommonFragment() : new AudienceVipFragment();
            transaction.add(binding.fragmentContainer.getId(), pages[index]);
        } else {
            transaction.show(pages[index]);
        }
        // commit is asynchronous, so the switch appears once the fragment manager runs the
        // transaction.
        transaction.commit();
    }
}
