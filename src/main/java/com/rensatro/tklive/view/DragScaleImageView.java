/*
 * An image view that one finger drags and two fingers resize. Each touch goes to a
 * ScaleGestureDetector first, and drags are tracked in raw screen coordinates past the touch slop.
 * Once a pinch starts, the rest of that gesture makes no drag and no click. Pinches write width
 * and height into the layout params, floored at minScale times the size found at the first pinch.
 * setInitialBounds defers positioning until the next layout pass, and a listener adapter reports
 * drag and scale start and end.
 */
package com.rensatro.tklive.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image the user drags with one finger and resizes with two. Resizing changes the layout size
 * (not the view scale), never below the minimum scale of the size it first had.
 */
public class DragScaleImageView extends AppCompatImageView {

    /**
     * Empty defaults, so a listener overrides only the events it needs.
     */
    public static class DragScaleListenerAdapter {
        public void onDragStart(DragScaleImageView view) {
        }

        public void onDragEnd(DragScaleImageView view) {
        }

        public void onScaleStart(DragScaleImageView view) {
        }

        public void onScaleEnd(DragScaleImageView view) {
        }
    }

    private DragScaleListenerAdapter listener;
    /**
     * Zero by default, which makes the floor 0 and so sets no lower limit.
     */
    private float minScaleX = 0f, minScaleY = 0f;
    /**
     * Filled at the first onScale and never reset, so the floor always refers to the size the view
     * had then.
     */
    private int baseWidth, baseHeight;
    private int initLeft, initTop;
    /**
     * True means no pending move; setInitialBounds sets it false to make the next onLayout place
     * the view.
     */
    private boolean placed = true;
    private float lastX, lastY;
    private boolean dragging, scaling;
    private final int touchSlop;
    private final ScaleGestureDetector scaleDetector;

    public DragScaleImageView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                if (listener != null) listener.onScaleStart(DragScaleImageView.this);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                ViewGroup.LayoutParams lp = getLayoutParams();
                if (baseWidth == 0) {
                    baseWidth = getWidth();
                    baseHeight = getHeight();
                }
                float f = detector.getScaleFactor();
                // The detector's factor is relative to the previous scale event, so it scales the
                // current size. For example, width 200 with factor 0.5 gives 100, but base 300
                // with minScaleX 0.5 floors it at 150.
                lp.width = Math.max((int) (getWidth() * f), (int) (baseWidth * minScaleX));
                lp.height = Math.max((int) (getHeight() * f), (int) (baseHeight * minScaleY));
                setLayoutParams(lp);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (listener != null) listener.onScaleEnd(DragScaleImageView.this);
            }
        });
    }

    public void setMinScale(float minScaleX, float minScaleY) {
        this.minScaleX = minScaleX;
        this.minScaleY = minScaleY;
    }

    public void setOnDragScaleListener(DragScaleListenerAdapter listener) {
        this.listener = listener;
    }

    /**
     * Places the view at left/top once it is laid out; empty bounds keep the layout's own place.
     */
    public void setInitialBounds(int left, int top, int right, int bottom) {
        initLeft = left;
        initTop = top;
        // Only the sign of the size matters here. Zero or negative width or height leaves placed
        // true, so onLayout does not move the view.
        placed = right - left <= 0 || bottom - top <= 0;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs once per setInitialBounds, after super has laid the view out, so setX and setY are
        // not overridden by that layout.
        if (!placed) {
            placed = true;
            setX(initLeft);
            setY(initTop);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first so onScaleBegin can set scaling before ACTION_MOVE checks it.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are used because the view moves under the finger, which would
                // shift view-relative coordinates.
                lastX = event.getRawX();
                lastY = event.getRawY();
                // Each gesture starts with neither flag set, so a previous pinch does not block
                // this gesture's drag or click.
                dragging = scaling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A second finger down or an active pinch stops drag handling for this move.
                if (scaling || event.getPointerCount() > 1) break;
                float dx = event.getRawX() - lastX, dy = event.getRawY() - lastY;
                // With a slop of 8, a move of dx 6 and dy 6 has length about 8.49, so the drag
                // starts, and that same move is applied.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    if (listener != null) listener.onDragStart(this);
                }
                if (dragging) {
                    setX(getX() + dx);
                    setY(getY() + dy);
                    // The reference point advances only while dragging, so small moves before the
                    // slop add up until they cross it.
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    if (listener != null) listener.onDragEnd(this);
                } else if (!scaling) {
                    performClick();
                }
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
