/*
 * start posts the first run at once. Each run then posts itself again, one second later, on the
 * same main-looper handler until the count is spent. cancel removes the queued run.
 */
package util;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts seconds down on the main looper: onTick(seconds left) at once and each second, down to
 * 0, then onFinish().
 */
public class CountdownTimer implements Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TimerListener listener;
    private int secondsLeft;

    private CountdownTimer(int seconds, TimerListener listener) {
        this.secondsLeft = seconds;
        this.listener = listener;
    }

    public static CountdownTimer start(int seconds, TimerListener listener) {
        CountdownTimer timer = new CountdownTimer(seconds, listener);
        timer.handler.post(timer);
        return timer;
    }

    @Override
    public void run() {
        listener.onTick(secondsLeft);
        // The post-decrement tests the old value. start(2) ticks 2 at once, 1 after one second and
        // 0 after two seconds, with onFinish in that last run. start(0) ticks 0 and finishes at
        // once.
        if (secondsLeft-- > 0) {
            handler.postDelayed(this, 1000);
        } else {
            listener.onFinish();
        }
    }

    public void cancel() {
        // Removes the queued run; called between runs, it stops any later tick and onFinish.
        handler.removeCallbacks(this);
    }

    public interface TimerListener {
        void onTick(int second);

        void onFinish();
    }
}
