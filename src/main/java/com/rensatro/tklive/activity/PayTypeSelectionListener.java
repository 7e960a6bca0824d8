/*
 * Handles a choice in the pay-type bottom sheet: an index other than -1 stores that Label's value
 * as the activity's pay type. In every case the pay-type views are then refreshed with scrolling
 * allowed and the sheet is dismissed.
 */
package com.rensatro.tklive.activity;

import com.rensatro.tklive.dialog.BottomActionSheet;
import com.rensatro.tklive.model.Label;

import java.util.List;

final class PayTypeSelectionListener implements BottomActionSheet.OnItemSelectedListener {
    final List<Label> items;
    final PlaybackDetailActivity activity;

    @Override
    public final void onItemSelected(BottomActionSheet sheet, int index) {
        if (index != -1) {
            PlaybackDetailActivity.setPayType(this.activity, this.items.get(index).getValue());
        }

        PlaybackDetailActivity.refreshPayTypeViews(this.activity, false);
        sheet.dismiss();
    }

    PayTypeSelectionListener(List<Label> items, PlaybackDetailActivity activity) {
        this.items = items;
        this.activity = activity;
    }
}
