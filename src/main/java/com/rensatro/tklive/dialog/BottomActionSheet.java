/*
 * Action sheet built through its Builder. The builder fills the items and the listener on a fresh
 * sheet, and createContentView turns each item into a row when the view is made. Every exit path
 * (a row tap, the Cancel button, a system cancel) goes through report. The builder starts the
 * sheet as not cancelable, so back and outside taps do nothing unless setCancelable(true) is
 * called.
 */
package com.rensatro.tklive.dialog;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.rensatro.tklive.databinding.DialogActionSheetBinding;
import com.wxbocai.live.R;

/**
 * A list of actions above a Cancel button. A tap on an action reports its position; Cancel, and
 * back or a tap outside when the sheet is cancelable, report -1. The listener dismisses the sheet.
 */
public class BottomActionSheet extends BaseBottomSheetDialogFragment {
    public interface ItemClickListener {
        void onItemClick(@NonNull BottomActionSheet sheet, int position);
    }

    /**
     * Has the same shape as ItemClickListener; the builder adapts it with a method reference.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(BottomActionSheet sheet, int position);
    }

    /**
     * Empty by default, so a sheet built without setItems shows only the Cancel button.
     */
    private CharSequence[] items = new CharSequence[0];
    private ItemClickListener listener;

    /**
     * With a listener set, the sheet stays open until the listener closes it; without one, the tap
     * just closes the sheet.
     */
    private void report(int position) {
        if (listener != null) {
            listener.onItemClick(this, position);
        } else {
            dismiss();
        }
    }

    public void show(FragmentManager manager) {
        show(manager, "BottomActionSheet");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, @Nullable ViewGroup container) {
        DialogActionSheetBinding binding = DialogActionSheetBinding.inflate(inflater, container, false);
        for (int i = 0; i < items.length; i++) {
            // A per-iteration copy of the index, since the click lambda needs an effectively final
            // value.
            final int position = i;
            TextView item = (TextView) inflater.inflate(R.layout.item_action_sheet, binding.llItems, false);
            item.setText(items[i]);
            item.setOnClickListener(v -> report(position));
            binding.llItems.addView(item);
        }
        binding.btnCancel.setOnClickListener(v -> report(-1));
        return binding.getRoot();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        report(-1);
    }

    public static class Builder {
        private final BottomActionSheet sheet = new BottomActionSheet();

        /**
         * A DialogFragment is cancelable by default; the builder turns this off, so it must be
         * turned on explicitly.
         */
        public Builder() {
            sheet.setCancelable(false);
        }

        public Builder setItems(CharSequence... items) {
            // Keeps the varargs array itself. It is read only when the view is created, so it must
            // be set before the sheet is shown.
            sheet.items = items;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            sheet.setCancelable(cancelable);
            return this;
        }

        public Builder setOnItemClickListener(ItemClickListener listener) {
            sheet.listener = listener;
            return this;
        }

        public Builder setOnItemSelectedListener(OnItemSelectedListener listener) {
            // The method reference forwards the sheet and the position unchanged.
            return setOnItemClickListener(listener::onItemSelected);
        }

        public BottomActionSheet build() {
            return sheet;
        }
    }
}
