/*
 * Thin wrappers over android.util.Log: log passes the priority straight to Log.println, and debug
 * logs with an empty tag.
 */
package logging;

import android.util.Log;

/**
 * 日志工具，通过 android.util.Log 按优先级输出。
 */
public final class Logger {
    public static void log(String tag, int priority, String message) {
        Log.println(priority, tag, message);
    }

    public static void debug(String message) {
        Log.d("", message);
    }
}
