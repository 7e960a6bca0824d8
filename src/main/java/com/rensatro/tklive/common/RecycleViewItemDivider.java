/*
 * Reserves space after each item in getItemOffsets: below it in a vertical list, to its right
 * otherwise. onDraw paints a rectangle into that space. Both use hasDivider, so the last item's
 * gap and line go away together after setShowLastDivider(false). The margins shorten the line
 * across the list, not the gap. setDrawLastDivider, setMargins and setOffsets only forward to the
 * other setters.
 */
package com.rensatro.tklive.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** A solid divider of the given thickness (px) and colour between list items. */
public class RecycleViewItemDivider extends RecyclerView.ItemDecoration {

    private final int orientation;
    private final int size;
    private final Paint paint = new Paint();
    private boolean showLastDivider = true;
    private int marginStart, marginEnd;

    public RecycleViewItemDivider(Context context, int orientation, int size, int color) {
        this.orientation = orientation;
        this.size = size;
        paint.setColor(color);
    }

    public void setShowLastDivider(boolean show) {
        showLastDivider = show;
    }

    public void setDrawLastDivider(boolean show) {
        setShowLastDivider(show);
    }

    /** Insets of the divider line from the list's start and end edges. */
    public void setMargin(int start, int end) {
        marginStart = start;
        marginEnd = end;
    }

    public void setMargins(int start, int end) {
        setMargin(start, end);
    }

    public void setOffsets(int start, int end) {
        setMargin(start, end);
    }

    private boolean hasDivider(View child, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(child);
        // A child with no adapter position (-1, such as one being removed) counts as not last and
        // gets a divider.
        return showLastDivider || position < parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (!hasDivider(view, parent)) {
            outRect.setEmpty();
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            // The gap is size px under the item; any orientation value other than VERTICAL is
            // treated as horizontal.
            outRect.set(0, 0, 0, size);
        } else {
            outRect.set(0, 0, size, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent)) {
                continue;
            }
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Translation is added so the line follows the item while item animations move it.
                float top = child.getBottom() + child.getTranslationY();
                c.drawRect(parent.getPaddingLeft() + marginStart, top,
                        parent.getWidth() - parent.getPaddingRight() - marginEnd, top + size, paint);
            } else {
                float left = child.getRight() + child.getTranslationX();
                c.drawRect(left, parent.getPaddingTop() + marginStart, left + size,
                        parent.getHeight() - parent.getPaddingBottom() - marginEnd, paint);
            }
        }
    }
}
