/*
 * Handles dragging for any view it is set on as the touch listener. Positions use raw screen
 * coordinates, so moving the view does not shift the next step. Movement counts as a drag only
 * once it passes the touch slop from the down point. After that, each move shifts the view by the
 * finger's step, clamped to the parent. Returning true for every event keeps the whole gesture
 * with this listener.
 */
package com.rensatro.tklive.common;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Lets the user drag the view inside its parent. A touch without movement is a tap and clicks the
 * view. Subclasses override the hooks they need: press (onDragStart, onPress), move (onDragMove,
 * onMove with the step, onDragging with the new position), release (onDragEnd, onRelease) and tap.
 */
public abstract class BaseTouchListener implements View.OnTouchListener {

    private float downX, downY, lastX, lastY;
    private boolean dragging;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getRawX(), y = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                onDragStart(v);
                onPress(v);
                break;
            case MotionEvent.ACTION_MOVE:
                // Before a drag starts, moves within the slop distance are ignored, so small
                // jitter still ends as a tap; once dragging, no slop check is made.
                if (!dragging && Math.hypot(x - downX, y - downY) < ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
                    break;
                }
                dragging = true;
                float dx = x - lastX, dy = y - lastY;
                lastX = x;
                lastY = y;
                ViewGroup parent = (ViewGroup) v.getParent();
                // The position is clamped to 0 through parent width minus view width; e.g. parent
                // 1080, view 200 and x 950 plus a step of 100 give 880.
                v.setX(Math.max(0, Math.min(v.getX() + dx, parent.getWidth() - v.getWidth())));
                v.setY(Math.max(0, Math.min(v.getY() + dy, parent.getHeight() - v.getHeight())));
                onDragMove(v, dx, dy);
                onMove(v, dx, dy);
                onDragging(v, v.getX(), v.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel, or a release after a drag, skips the tap; the end hooks run in every
                // case.
                if (!dragging && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    onTap(v);
                    v.performClick();
                }
                onDragEnd(v);
                onDragEnd(v, v.getX(), v.getY());
                onRelease(v);
                break;
            default:
                break;
        }
        return true;
    }

    protected void onDragStart(View v) {
    }

    protected void onPress(View v) {
    }

    protected void onDragMove(View v, float dx, float dy) {
    }

    protected void onMove(View v, float dx, float dy) {
    }

    protected void onDragging(View v, float x, float y) {
    }

    protected void onTap(View v) {
    }

    protected void onDragEnd(View v) {
    }

    protected void onDragEnd(View v, float x, float y) {
    }

    protected void onRelease(View v) {
    }
}
