// Stand-in for iwgang's CountdownView (cn.iwgang.countdownview, not served on Maven Central): a text
// view that counts down to zero once a second, shows the time left as H:MM:SS and tells its
// listener when it ends.
package cn.iwgang.countdownview;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

public class CountdownView extends TextView {
    public interface OnCountdownEndListener {
        void onEnd(CountdownView cv);
    }

    private OnCountdownEndListener listener;
    private long endAt;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = Math.max(0, endAt - SystemClock.uptimeMillis());
            long s = (left + 999) / 1000;
            setText(String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
            if (left == 0) {
                if (listener != null) {
                    listener.onEnd(CountdownView.this);
                }
            } else {
                postDelayed(this, Math.min(left, 1000));
            }
        }
    };

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCountdownEndListener(OnCountdownEndListener listener) {
        this.listener = listener;
    }

    public void start(long millisecond) {
        removeCallbacks(tick);
        endAt = SystemClock.uptimeMillis() + millisecond;
        tick.run();
    }

    public void stop() {
        removeCallbacks(tick);
    }
}
