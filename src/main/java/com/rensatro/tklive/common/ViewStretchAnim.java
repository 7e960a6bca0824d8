/*
 * Wraps one ValueAnimator over integer widths set by setRange. On each frame, start writes the
 * value into the view's layout params and requests a layout, so the view is resized through the
 * layout pass. setRange and setDuration need to be called before start, and the view must already
 * have layout params.
 */
package com.rensatro.tklive.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

/** Animates a view's layout width from one value to another. */
public final class ViewStretchAnim {

    public interface StretchAnimListener {
        void onAnimationStart(Animator animation);

        void onAnimationEnd(Animator animation);
    }

    private final View view;
    private final ValueAnimator animator = new ValueAnimator();

    private ViewStretchAnim(View view) {
        this.view = view;
    }

    public static ViewStretchAnim create(View view) {
        return new ViewStretchAnim(view);
    }

    public void setRange(int fromWidth, int toWidth) {
        animator.setIntValues(fromWidth, toWidth);
    }

    public void setDuration(long ms) {
        animator.setDuration(ms);
    }

    public void setListener(StretchAnimListener listener) {
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd(animation);
            }
        });
    }

    public void start() {
        animator.addUpdateListener(a -> {
            // The animator produces boxed Integers from setIntValues; e.g. setRange(100, 300)
            // makes the width 100 at the start and 300 at the end.
            view.getLayoutParams().width = (int) a.getAnimatedValue();
            view.requestLayout();
        });
        animator.start();
    }
}
