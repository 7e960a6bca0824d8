// Stand-in for NineGridView (com.lzy.ninegrid): lays out up to nine pictures in a grid (one picture
// alone at two thirds of the width, four in two columns, otherwise three columns) and draws them
// through the app-wide image loader.
package com.lzy.ninegrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.view.ViewGroup;

import java.util.List;

public class NineGridView extends ViewGroup {
    public interface ImageLoader {
        void onDisplayImage(Context context, ImageView imageView, String url);

        default Bitmap getCacheImage(String url) {
            return null;
        }
    }

    private static ImageLoader imageLoader;
    private final int spacing;
    private int columns = 3;

    public NineGridView(Context context) {
        this(context, null);
    }

    public NineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Spacing is fixed at 3dp and the attributes passed in are never read, unlike the
        // library's grid, which takes its spacing, single-picture size and ratio, maximum count
        // and mode from XML attributes.
        spacing = (int) (3 * context.getResources().getDisplayMetrics().density);
    }

    public static void setImageLoader(ImageLoader loader) {
        imageLoader = loader;
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setAdapter(NineGridViewAdapter adapter) {
        removeAllViews();
        List<ImageInfo> infos = adapter.getImageInfo();
        int count = infos == null ? 0 : Math.min(infos.size(), 9);
        columns = count == 1 ? 1 : count == 4 ? 2 : 3;
        for (int i = 0; i < count; i++) {
            final int index = i;
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setOnClickListener(v -> adapter.onImageItemClick(getContext(), this, index, infos));
            addView(iv);
            if (imageLoader != null) {
                imageLoader.onDisplayImage(getContext(), iv, infos.get(i).thumbnailUrl);
            }
        }
        setVisibility(count == 0 ? GONE : VISIBLE);
    }

    private int cellSize(int width) {
        return getChildCount() == 1 ? width * 2 / 3 : (width - spacing * 2) / 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cell = cellSize(width - getPaddingLeft() - getPaddingRight());
        int rows = (getChildCount() + columns - 1) / columns;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY));
        }
        int height = rows == 0 ? 0 : rows * cell + (rows - 1) * spacing + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = cellSize(r - l - getPaddingLeft() - getPaddingRight());
        for (int i = 0; i < getChildCount(); i++) {
            int x = getPaddingLeft() + (i % columns) * (cell + spacing);
            int y = getPaddingTop() + (i / columns) * (cell + spacing);
            getChildAt(i).layout(x, y, x + cell, y + cell);
        }
    }
}
