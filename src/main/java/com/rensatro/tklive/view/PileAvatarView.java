/*
 * Builds a row of overlapping avatar views from a list of URLs. The adapter makes each ImageView
 * and loads its image, so without an adapter the row is only cleared. Each call rebuilds the row
 * from scratch.
 */
package com.rensatro.tklive.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

/**
 * A row of round avatars, each overlapping the one before it by a third of its size.
 */
public class PileAvatarView extends FrameLayout {

    public interface Adapter {
        ImageView createView(ViewGroup parent);

        void displayImage(View view, String url);
    }

    private Adapter adapter;

    public PileAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    public void setAvatars(List<String> urls) {
        removeAllViews();
        // The old avatars are removed even when there is no adapter, so a null adapter leaves the
        // row empty.
        if (adapter == null) return;
        // The side of each square avatar is the layout's fixed height when one is set; otherwise
        // it is 24dp.
        int size = getLayoutParams() != null && getLayoutParams().height > 0
                ? getLayoutParams().height : (int) (24 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < urls.size(); i++) {
            ImageView view = adapter.createView(this);
            LayoutParams lp = new LayoutParams(size, size);
            // Multiplying before dividing keeps the integer maths exact: at size 48 the margins
            // are 0, 32 and 64, so each avatar covers the last 16 pixels of the one before it.
            lp.leftMargin = i * size * 2 / 3;
            addView(view, lp);
            // The image is requested only after the view is in the layout.
            adapter.displayImage(view, urls.get(i));
        }
    }
}
