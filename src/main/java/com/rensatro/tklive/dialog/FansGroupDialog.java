/*
 * Bottom sheet that reuses the tools tab layout with the second tab hidden. The first tab shows
 * the group's name and member count, and an edit fragment fills the container. setFansGroup must
 * be called before the view is created, because showTitle and the edit fragment read the group
 * there. The save button hands off to the edit fragment's submitName.
 */
package com.rensatro.tklive.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.ToastUtils;
import com.rensatro.tklive.databinding.ToolsDialogTabsBinding;
import com.rensatro.tklive.fragment.FansGroupEditFragment;
import com.rensatro.tklive.model.FansGroup;

/**
 * The anchor's fans group: its name and size, and FansGroupEditFragment to rename it. The save
 * button shows while the edited name differs from the saved one.
 */
public class FansGroupDialog extends BaseBottomSheetDialogFragment {
    private ToolsDialogTabsBinding binding;
    private FansGroup fansGroup;
    private FansGroupEditFragment editFragment;

    public void setFansGroup(FansGroup fansGroup) {
        this.fansGroup = fansGroup;
    }

    /**
     * Valid only once the view exists, since binding is assigned in createContentView.
     */
    public View getSaveButton() {
        return binding.btnSave;
    }

    /** The edit fragment saved a new name. */
    public void onGroupNameChanged() {
        // Re-reads the name from the same FansGroup object, so the new name must already be
        // written into it.
        showTitle();
        ToastUtils.showShort("粉丝团名称已修改");
    }

    private void showTitle() {
        // For example, name X with a total of 12 shows as X（12人）, with full-width brackets.
        binding.tab0.setText(fansGroup.gang_name + "（" + fansGroup.gang_total + "人）");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, @Nullable ViewGroup container) {
        binding = ToolsDialogTabsBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.tab1.setVisibility(View.GONE);
        showTitle();
        // editFragment is assigned on the next line; the lambda reads it at click time, after it
        // is set.
        binding.btnSave.setOnClickListener(v -> editFragment.submitName());
        editFragment = new FansGroupEditFragment();
        editFragment.setGroup(fansGroup);
        // Adding by container id requires fragmentContainer to have an id in the layout.
        getChildFragmentManager().beginTransaction().add(binding.fragmentContainer.getId(), editFragment).commit();
    }
}
