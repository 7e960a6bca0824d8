/*
 * A one-line text view that scrolls its text leftwards by moving its own scroll position once per
 * animation frame. startScroll posts the step after a delay, and each step re-posts itself until
 * stopScroll clears the flag and removes the pending callback. The offset wraps to the negative
 * view width once the text has fully passed, so the text re-enters from the right.
 */
package com.rensatro.tklive.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line text that scrolls from right to left, speed pixels (in dp) a frame, re-entering from
 * the right edge once it has left on the left.
 */
public class MarqueeView extends AppCompatTextView {
    /**
     * Density-independent pixels per frame; step multiplies by the screen density, so 0.5 at
     * density 2 moves 1 pixel a frame.
     */
    private float speed = 0.5f;
    private float offset;
    private boolean scrolling;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (!scrolling) return;
            float textWidth = getPaint().measureText(String.valueOf(getText()));
            offset += speed * getResources().getDisplayMetrics().density;
            // With a 300 px wide view and text 500 px long, the offset passes 500 and becomes
            // -300, so scrollTo(-300) puts the first letter at the right edge.
            if (offset > textWidth) {
                offset = -getWidth();
            }
            scrollTo((int) offset, 0);
            postOnAnimation(this);
        }
    };

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setHorizontallyScrolling(true);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void startScroll(long delayMillis) {
        // Stopping first drops any pending step, so repeated starts never run two chains of frames
        // at once.
        stopScroll();
        scrolling = true;
        // Starting from the current scroll position resumes where a stopped scroll left off.
        offset = getScrollX();
        postDelayed(step, delayMillis);
    }

    public void stopScroll() {
        scrolling = false;
        removeCallbacks(step);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the self-posting step so no frames keep running for a view that is off the
        // window.
        stopScroll();
        super.onDetachedFromWindow();
    }
}
