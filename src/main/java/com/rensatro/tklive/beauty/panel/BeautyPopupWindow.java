/*
 * Builds the beauty panel in code when constructed. Each entry of KEYS gets one row: a label from
 * the pusher_beauty_names array and a SeekBar bound to its own BeautyItem. Moving a bar writes the
 * new level into that item, then calls onBeautyItemChanged with it, and
 * beautyLevels.currBeautyLevel holds those same item objects. showWindow places the panel at the
 * bottom of the activity's window.
 */
package com.rensatro.tklive.beauty.panel;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rensatro.tklive.beauty.BeautyItem;
import com.wxbocai.live.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The beauty panel: one slider (0 to 9) for each beauty key the pusher knows. Each change is
 * passed on as it happens; the whole current list stays readable in beautyLevels.
 */
public class BeautyPopupWindow extends PopupWindow {
    /**
     * Index i pairs with the i-th string of pusher_beauty_names, so that array needs at least as
     * many entries as there are keys.
     */
    private static final String[] KEYS = {"beautySmooth", "beautyWhitening", "beautyRuddy", "beautyThinFace",
            "beautyVFace", "beautyShortFace", "beautyFaceBeauty", "beautyEyeDistance", "beautyNosePosition",
            "beautyBigEye", "beautyLightenEye", "beautyLittleNose", "beautyNoseWing", "beautyMouthShape",
            "beautyLipsThickness", "beautyJaw", "beautyForehead", "beautyRemoveWrinkle", "beautyRemovePounch",
            "beautyRemoveSmileLines", "beautyWhitenTooth"};

    public interface BeautyListener {
        void onBeautyItemChanged(BeautyItem item);

        void onBeautyListChanged(BeautyItemList list);
    }

    public static class BeautyLevels {
        public BeautyItemList currBeautyLevel;
    }

    public final BeautyLevels beautyLevels = new BeautyLevels();
    private final Activity activity;
    private BeautyListener listener;

    public BeautyPopupWindow(Context context) {
        super(context);
        // The cast throws ClassCastException unless the context is an Activity; showWindow needs
        // it for the decor view.
        activity = (Activity) context;
        String[] names = context.getResources().getStringArray(R.array.pusher_beauty_names);
        List<BeautyItem> items = new ArrayList<>();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        list.setPadding(pad, pad, pad, pad);
        for (int i = 0; i < KEYS.length; i++) {
            // Starting levels are 3 for the first two keys, 2 for the third and 0 for all the
            // rest.
            final BeautyItem item = new BeautyItem(KEYS[i], i == 0 || i == 1 ? 3 : i == 2 ? 2 : 0);
            items.add(item);
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = new TextView(context);
            name.setText(names[i]);
            name.setTextColor(0xFFFFFFFF);
            name.setMinEms(4);
            SeekBar bar = new SeekBar(context);
            bar.setMax(9);
            // The progress is set before the change listener is attached, so building the rows
            // sends no change callbacks.
            bar.setProgress(item.getLevel());
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    item.setLevel(progress);
                    // listener is read at change time, so one set after construction still gets
                    // every later change; with none set, the level is still stored.
                    if (listener != null) listener.onBeautyItemChanged(item);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            row.addView(name);
            row.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            list.addView(row);
        }
        beautyLevels.currBeautyLevel = new BeautyItemList(items);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        setContentView(scroll);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // The panel is a third of the screen height in pixels, and the ScrollView lets the rows
        // scroll within it.
        setHeight(context.getResources().getDisplayMetrics().heightPixels / 3);
        setBackgroundDrawable(new ColorDrawable(0xCC000000));
        // Focusable and outside-touchable together let a tap outside the panel dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setOnBeautyChangedListener(BeautyListener listener) {
        this.listener = listener;
    }

    public void showWindow() {
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
