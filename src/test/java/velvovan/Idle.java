package velvovan;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Waiting for the app's work under Robolectric's paused main looper (shared/BUILD.md, "Waiting in tests"). */
public final class Idle {

    private Idle() {
    }

    /** Runs the paused main looper until it and the background pools stay quiet for 0.5 s, or the deadline. */
    public static void untilQuiet(long maxMillis) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + maxMillis, quietSince = 0;
        while (System.currentTimeMillis() < deadline) {
            main.idle();
            main.idleFor(Duration.ofMillis(16));
            Thread.sleep(5);
            long now = System.currentTimeMillis();
            if (!main.isIdle() || backgroundBusy()) quietSince = 0;
            else if (quietSince == 0) quietSince = now;
            else if (now - quietSince > 500) return;
        }
    }

    /**
     * A pool thread (Rx, Glide, AsyncTask) is busy unless it waits in getTask for work; Glide's
     * glide-active-resources thread waits on a ReferenceQueue for good, which is no work either.
     */
    private static boolean backgroundBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            String stack = Arrays.toString(entry.getValue());
            if (entry.getKey() != Thread.currentThread() && stack.contains("ThreadPoolExecutor$Worker.run")
                    && !stack.contains("ThreadPoolExecutor.getTask")
                    && !stack.contains("ReferenceQueue.remove")) return true;
        }
        return false;
    }

    /** Runs the main looper until the condition holds; false when the deadline passes first. */
    public static boolean until(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < deadline) {
            main.idle();
            if (condition.getAsBoolean()) return true;
            main.idleFor(Duration.ofMillis(16));
            Thread.sleep(5);
        }
        main.idle();
        return condition.getAsBoolean();
    }
}
