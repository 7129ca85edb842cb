/*
 * Queues a task on the main looper through a new Handler on each call, so tasks run on the main
 * thread in the order posted.
 */
package threading;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程工具，把任务投递到主线程执行。
 */
public final class MainThread {
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
