/*
 * Carries reader-thread events onto the main thread: kind 0 clears the thread's running flag, and
 * any other kind resets the StreamConnection state to 0 through setState, which also posts a
 * listener notice.
 */
package connection;

/**
 * 读线程事件任务：kind 0 流已结束，停止读线程；kind 1 读线程已结束，连接状态置 0。
 */
public final class ReaderEventTask implements Runnable {
    public final IoThread thread;
    public final int kind;

    public ReaderEventTask(IoThread thread, int kind) {
        this.thread = thread;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.kind == 0) {
            this.thread.running = false;
        } else {
            ((StreamConnection) this.thread.connection).setState(0);
        }
    }
}
