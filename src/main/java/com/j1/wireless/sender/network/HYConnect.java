/*
 * Manages one non-blocking TCP connection that has its own Selector. connect blocks on the
 * selector until the connection completes or the timeout passes, then registers the channel for
 * reads. A readable key passed to executeSelectKey stamps the use times and hands the channel to
 * the callback. send writes a whole byte array, looping over partial writes. Tasks queued in
 * taskList are failed with a network error through HYBusinessController on disconnect, and setting
 * the status to trash triggers that disconnect.
 */
package com.j1.wireless.sender.network;

import com.j1.healthcare.doctor.utils.Constants;
import com.j1.wireless.Business.HYBusinessController;
import com.j1.wireless.sender.HYKeepAliveManager;
import com.j1.wireless.sender.HYReceiveTask;
import com.j1.wireless.sender.HYSenderTask;
import com.lidroid.xutils.util.LogUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class HYConnect {

    /**
     * Written directly by disconnect and under statusLock by setStatus; being volatile, a write
     * from either path is seen by other threads.
     */
    public volatile int status = HYConnectStatus.idle;
    public volatile int statusRead = HYConnectStatus.idle;
    private String ipString = "";
    private int port = 0;
    /**
     * In milliseconds; used as the select timeout while waiting for the connection to complete.
     */
    public long timeout = Constants.CONNECTION_CREATE_TIME_OUT.intValue();
    public long createTime = 0L;
    /**
     * Refreshed on connect, on every readable key, and before and after each send.
     */
    public long lastUseTime = 0L;
    public long receiveUseTime = 0L;


    /**
     * Changed only through the synchronized add, remove and clean methods, which all lock this
     * object.
     */
    public List<HYSenderTask> taskList = new ArrayList<>();
    public Selector sel = null;
    public SocketChannel socketChannel = null;


    /**
     * Guards status and statusRead in their getters and setters. setStatus holds this lock while
     * calling disconnect, which then takes the object's monitor, so keep that lock order.
     */
    private Object statusLock = new Object();


    public HYConnectCallback callback = null;


    public HYConnect() {
        this.createTime = System.currentTimeMillis();
        this.lastUseTime = System.currentTimeMillis();
        this.receiveUseTime = System.currentTimeMillis();
    }


    /**
     * 断开连接
     */
    public synchronized void disconnect() {
        LogUtils.d(String.format("SENDER disconnect %s", this));
        // Close errors are only printed; status still becomes trash and pending tasks are still
        // failed.
        if (socketChannel != null) {
            try {
                socketChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (sel != null) {
            try {
                sel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        status = HYConnectStatus.trash;
        cleanTask();
    }

    /**
     * 新建连接
     */
    public void connect(String ipString, int port) throws HYConnectException, IOException {
        this.ipString = ipString;
        this.port = port;
        internalConnect();
    }


    public void executeSelectKey(SelectionKey key) {
        // Only readable keys are handled; other ready operations on the key are ignored.
        if (key.isReadable()) {
            //表示读取消息的时间
            receiveUseTime = System.currentTimeMillis();
            SocketChannel channel = (SocketChannel) key.channel();
            lastUseTime = System.currentTimeMillis();
            if (callback != null) {
                callback.didReadData(this, channel);
            }
        }
    }


    private void internalConnect() throws HYConnectException, IOException {
        SocketAddress socketAddress = new InetSocketAddress(ipString, port);
        // Each connect opens a new channel and selector and overwrites both fields.
        socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(false);

        sel = Selector.open();

        // Registered for OP_CONNECT before connect is called, so the selector reports when the
        // non-blocking connect finishes.
        socketChannel.register(sel, SelectionKey.OP_CONNECT);
        socketChannel.connect(socketAddress);

        // 等待连接完成，超时未就绪则抛出异常
        while (true) {
            int result = sel.select(this.timeout);
            // select returns 0 when the timeout passes with nothing ready, which aborts the
            // connect with HYConnectException.
            if (result <= 0) {
                throw new HYConnectException("timeout");
            }
            Set<SelectionKey> keys = sel.selectedKeys();
            Iterator<SelectionKey> iter = keys.iterator();
            while (iter.hasNext()) {
                SelectionKey key = iter.next();
                // Removed from the selected set, otherwise the same key would be reported again on
                // the next select.
                iter.remove();
                if (key.isConnectable()) {
                    SocketChannel channel = (SocketChannel) key.channel();
                    if (channel.isConnectionPending()) {
                        channel.finishConnect();
                        // Registering again on the same selector replaces OP_CONNECT with OP_READ
                        // as the key's interest.
                        channel.register(sel, SelectionKey.OP_READ);
                        HYKeepAliveManager.shareInstance();
                        LogUtils.d(String.format("SENDER 连接成功 channel %s", socketChannel));
                        lastUseTime = System.currentTimeMillis();
                        return;
                    }
                }
            }
        }
    }


    public void sendNoLastUseTime(byte[] data) throws IOException, HYConnectException {
        // Example: 100 bytes, first write returns 60; the buffer is sliced to the 40 unwritten
        // bytes, total becomes 40 and writeLength 0; the next write returns 40, equal to total, so
        // the next pass returns. An empty array returns at once without checking the connection.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int total = 0;

        try {
            total = buffer.capacity();
        } catch (Exception e) {
            e.printStackTrace();
        }

        int writeLength = 0;
        do {
            if (total == writeLength) {
                return;
            }


            // Checked before every write, so a closed or unconnected channel fails with
            // HYConnectException instead of an exception from the channel.
            if (!socketChannel.isConnected() || !socketChannel.isOpen()) {
                throw new HYConnectException("send data error");
            }

            writeLength = socketChannel.write(buffer);
            if (writeLength != total) {
                // The slice starts at the current position, so the next pass measures only the
                // unwritten rest.
                buffer.position(writeLength);
                buffer = buffer.slice();
                total = buffer.capacity();
                writeLength = 0;
            }
        } while (writeLength >= 0);

        throw new HYConnectException("send data error");
    }

    /**
     * 发送数据,并更新最后使用时间
     */
    public void send(byte[] data) throws HYConnectException, IOException {
        // Stamped both before and after, so the time reflects the start of a long write as well as
        // its end.
        lastUseTime = System.currentTimeMillis();
        sendNoLastUseTime(data);
        lastUseTime = System.currentTimeMillis();
    }

    public void setStatus(int status) {
        synchronized (statusLock) {
            this.status = status;
            // Setting trash closes the socket and fails the pending tasks.
            if (status == HYConnectStatus.trash) {
                disconnect();
            }
        }
    }

    public void setReadStatus(int status) {
        synchronized (statusLock) {
            LogUtils.d(String.format("SENDER setReadStatus: %d socket: %s", status, socketChannel));
            this.statusRead = status;
        }
    }


    public int getReadStatus() {
        synchronized (statusLock) {
            return this.statusRead;
        }
    }

    public int getStatus() {
        synchronized (statusLock) {
            return status;
        }
    }


    private void sendErrorTask(HYSenderTask sendTask) {
        HYReceiveTask receiveTask = sendTask.getReceiveTask();
        // A missing or cancelled receive task gets no error callback.
        if (receiveTask == null || receiveTask.isTaskCancel) {
            return;
        }
        receiveTask.responseEntity.isError = true;
        receiveTask.responseEntity.errorTitle = "网络连接";
        receiveTask.responseEntity.errorInfo = "请求网络失败，请重试";
        HYBusinessController.shareInstance().receiveTask(sendTask.getReceiveTask());
    }


    /**
     * Each pending task is reported as failed before the list is emptied; the monitor is held
     * throughout, so add and remove wait until this finishes.
     */
    private synchronized void cleanTask() {
        int i = 0;
        while (i < taskList.size()) {
            HYSenderTask sendTask = taskList.get(i);
            this.sendErrorTask(sendTask);
            i++;
        }
        taskList.clear();
    }

    public synchronized void addTask(HYSenderTask task) {
        taskList.add(task);
    }

    public synchronized void removeTask(HYSenderTask task) {
        taskList.remove(task);
    }

    /**
     * Removes only the first task with a matching token; any later ones stay queued.
     */
    public synchronized void removeTaskForToken(int token) {
        for (int i = 0; i < taskList.size(); i++) {
            HYSenderTask task = taskList.get(i);
            if (task.getToken() == token) {
                removeTask(task);
                break;
            }
        }
    }
}
