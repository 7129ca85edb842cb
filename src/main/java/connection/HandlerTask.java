package connection;

/**
 * 连接处理任务实现 Runnable 接口，用于投递到主线程回调流连接的监听器。
 * 该类通过指定任务类型来处理不同的连接事件。
 */
public final class HandlerTask implements Runnable {  // 实现 Runnable 接口

    public final int kind;  // 任务类型，用于区分不同的任务
    public final StreamConnection target;  // 目标连接对象，操作将应用于此对象

    public HandlerTask(StreamConnection target, int kind) {  // 构造函数，初始化连接对象和任务类型
        this.kind = kind;  // 设置任务类型
        this.target = target;  // 设置目标连接
    }

    @Override
    public final void run() {  // 实现 Runnable 的 run 方法
        switch (this.kind) {  // 根据任务类型进行不同的处理
            case 0:
                this.target.listener.getClass();  // 检查监听器不为空
                break;  // 退出 switch
            case 1:
                this.target.listener.getClass();  // 检查监听器不为空
                break;  // 退出 switch
            case 2:
                this.target.listener.onStateChanged();  // 调用监听器的状态更新处理方法
                break;  // 退出 switch
            case 3:
                this.target.listener.getClass();  // 检查监听器不为空
                break;  // 退出 switch
            default:
                this.target.listener.onError();  // 默认调用监听器的错误方法
        }
    }
}
