/*
 * Reads one response body from a socket channel, decodes it by service code, reports the outcome
 * to the request's callback and then hands the task to HYBusinessController. HYSender creates it
 * with a HYSenderTask that shares the same token and callback. run dereferences the packet header
 * in responseEntity, the channel and sockConnect, so these must be set before it runs. run fills a
 * buffer of exactly bodyLength bytes and parses it only if the buffer filled completely. It then
 * calls senderSuccess or senderFailure, and finally marks the task finished and releases the
 * connection for reading.
 */
package com.j1.wireless.sender;

import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYBusinessController;
import com.j1.wireless.Business.HYResponseEntity;
import com.j1.wireless.sender.network.HYConnect;
import com.j1.wireless.sender.network.HYConnectStatus;
import com.lidroid.xutils.util.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class HYReceiveTask implements Runnable {

    /**
     * Defaults to local, and run does not read it.
     */
    public HYReceiveTaskType  type         = HYReceiveTaskType.ReceiveTypeLocal;
    public SocketChannel      channel;
    public HYConnect          sockConnect;
    public int                token;
    public HYResponseEntity   responseEntity = new HYResponseEntity();
    public HYSenderCallBack   callback       = null;
    /**
     * When true, a decoded response is still reported, but through senderFailure instead of
     * senderSuccess.
     */
    public boolean            isTaskCancel;
    /**
     * Creation time in milliseconds, used by isTimeout.
     */
    public long               createTime     = System.currentTimeMillis();

    private HYTaskState       state;

    /**
     * The accessors are synchronized so that a state written by run on a pool thread is visible to
     * other threads that read it.
     */
    public synchronized HYTaskState getState() {
        return this.state;
    }

    public synchronized void setState(HYTaskState state) {
        this.state = state;
    }

    public void submitReceiveTask() {
        HYSenderQueue.shareInstance().executeReceiveTask(this);
    }

    /**
     * True once more than 45000 ms have passed since construction. For example, a task created at
     * 1000 and checked at 46001 gives 45001, which is true; exactly 45000 gives false.
     */
    public boolean isTimeout() {
        if ((System.currentTimeMillis() - createTime) > 45000) {

            return true;
        }
        return false;
    }

    public void run() {
        int bodyLength = responseEntity.packet.bodyLength;

        // A negative header length is clamped to 0. That skips the read loop and parsing, so the
        // task ends as a failure.
        if (bodyLength < 0) {
            bodyLength = 0;
        }

        ByteBuffer buf = ByteBuffer.allocate(bodyLength);
        int receiveNumber = 0;

        LogUtils.d(String.format("SENDER recieve serviceCode: %d token: %d bodyLength: %d task: %s", responseEntity.packet.serviceCode, token, bodyLength, this));

        // Loops until exactly bodyLength bytes have arrived, and a read of 0 bytes just retries.
        // It stops early on a trash connection, on end of stream (-1) or on an IOException,
        // leaving the buffer partly filled.
        while (receiveNumber != bodyLength) {
            try {
                int length = channel.read(buf);
                if (this.sockConnect.getStatus() == HYConnectStatus.trash) {

                    break;
                }
                if (length > 0) {
                    LogUtils.d(String.format("SENDER receiveLength: %d", length));
                } else if (length < 0) {
                    LogUtils.d(String.format("SENDER ERROR receiveLength: %d", length));
                    if (this.sockConnect != null) {
                        // At end of stream the connection is closed and dropped, so the finally
                        // block does not reset it to idle.
                        this.sockConnect.disconnect();
                        this.sockConnect = null;
                    }
                    break;
                }

                receiveNumber += length;

            } catch (IOException e) {
                e.printStackTrace();
                LogUtils.d("接收出现错误");
                break;
            }
        }

        try {
            // Parses only a complete, non-empty body; a short read leaves entity null and leads to
            // the failure branch.
            if (buf != null && buf.limit() > 0 && !buf.hasRemaining()) {
                try {
                    // Decoding exceptions are swallowed and leave entity null.
                    responseEntity.entity = HYBusiness.shareInstance().executeResponseWithServiceCode(responseEntity.packet.serviceCode, buf);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            if (responseEntity.entity != null) {

                LogUtils.i(String.format("receive serviceCode: %d class: %s", responseEntity.packet.serviceCode, responseEntity.entity.getClass().getName()));

                if (!isTaskCancel && responseEntity.entity != null) {
                    // isError holds the negation of the callback's verdict. With no callback, a
                    // success gives isError false and a failure gives isError true.
                    responseEntity.isError = !senderSuccess();
                } else {
                    responseEntity.isError = !senderFailure();
                }
            } else {
                // Sets a generic network-failure message for the empty-response case.
                responseEntity.errorInfo = "请求网络失败，请重试";
                responseEntity.isError = !senderFailure();
            }

            // Both outcomes are passed to the controller with the error fields already filled in.
            HYBusinessController.shareInstance().receiveTask(this);

        } catch (Exception e) {

            if (this.sockConnect != null) {
                this.sockConnect.disconnect();
            }

            e.printStackTrace();

        } finally {
            // Always runs: marks the task finished, sets a still-held connection back to idle for
            // reading, and drops the channel and connection references.
            setState(HYTaskState.TaskStateFinish);
            if (this.sockConnect != null) {
                this.sockConnect.setReadStatus(HYConnectStatus.idle);
                this.sockConnect = null;
            }
            channel = null;
            sockConnect = null;
        }

    }

    /**
     * Returns the callback's verdict, or false when there is no callback.
     */
    public boolean senderFailure() {
        if (this.callback != null) {
            return this.callback.senderFailure(this);
        }
        return false;
    }

    /**
     * Returns the callback's verdict, or true when there is no callback, so a decoded response
     * with no callback counts as a success.
     */
    public boolean senderSuccess() {
        if (this.callback != null) {
            return this.callback.senderSuccess(this);
        }

        return true;
    }
}
