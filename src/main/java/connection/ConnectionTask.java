package connection;

/**
 * 蓝牙连接任务实现 Runnable 接口，用于投递到主线程回调连接的监听器。
 * 通过 int 类型来指定具体的任务类型。
 */
public final class ConnectionTask implements Runnable {  // 实现 Runnable 接口
    public final int kind;  // 任务类型，用于区分不同的任务
    public final BluetoothConnection target;  // 关联的蓝牙连接实例

    public ConnectionTask(BluetoothConnection connection, int type) {  // 构造函数，初始化连接实例和任务类型
        this.kind = type;  // 设置任务类型
        this.target = connection;  // 设置目标蓝牙连接
    }

    @Override
    public final void run() {  // 实现 Runnable 的 run 方法，执行具体任务
        switch (this.kind) {  // 根据任务类型执行不同的操作
            case 0:
                this.target.listener.getClass();  // 检查监听器不为空
                return;  // 执行完毕后返回

            case 1:
                this.target.listener.getClass();  // 检查监听器不为空
                return;  // 执行完毕后返回

            case 2:  // 处理连接状态改变的任务类型
                this.target.listener.onStateChanged();  // 调用监听器的方法
                return;  // 执行完毕后返回

            case 3:  // 处理连接丢失通知的任务类型
                this.target.listener.getClass();  // 检查监听器不为空
                return;  // 执行完毕后返回

            default:  // 其他任务类型，例如发送失败
                this.target.listener.onError();  // 调用监听器的错误方法
        }
    }
}
