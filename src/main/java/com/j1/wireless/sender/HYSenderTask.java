/*
 * Sends one request over a pooled connection and retries on failure. HYSender builds it with a
 * token, a callback, a request entity and the paired HYReceiveTask, and it runs on HYSenderQueue.
 * run borrows a HYConnect, attaches itself to it, writes the serialized request and returns the
 * connection to idle. Reading the reply is left to the receive task. If there is no connection or
 * a send error occurs, errorResponse waits and resubmits the same task until its retries run out,
 * and then reports failure through the receive task.
 */
package com.j1.wireless.sender;

import com.j1.wireless.Business.HYBusinessController;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.sender.network.HYConnect;
import com.j1.wireless.sender.network.HYConnectPool;
import com.j1.wireless.sender.network.HYConnectStatus;
import com.lidroid.xutils.util.LogUtils;

public class HYSenderTask implements Runnable {
    private int              token;
    private HYSenderCallBack     callBack;
    private HYRequestEntity  requestEntity;
    private HYReceiveTask    receiveTask;
    /**
     * Retries left; starting at 3 allows up to four attempts, the first plus three resubmissions.
     */
    private int              reconnect = 3;

    public HYReceiveTask getReceiveTask() {
        return receiveTask;
    }

    public void setReceiveTask(HYReceiveTask receiveTask) {
        this.receiveTask = receiveTask;
    }

    public int getToken() {
        return token;
    }

    public void setToken(int token) {
        this.token = token;
    }

    public HYRequestEntity getRequestEntity() {
        return requestEntity;
    }

    public void setRequestEntity(HYRequestEntity requestEntity) {
        this.requestEntity = requestEntity;
    }

    public HYSenderCallBack getCallBack() {
        return callBack;
    }

    public void setCallBack(HYSenderCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Asks the controller whether this token was cancelled, whereas errorResponse reads the
     * receive task's own flag.
     */
    public boolean isTaskCancel() {
        return HYBusinessController.shareInstance().isThreadCancel(this.token);
    }

    /**
     * Does nothing without a receive task. Trace from reconnect 3: each uncancelled failure sleeps
     * 3 s on the pool thread, decrements to 2, 1 and 0, and resubmits. The failure at 0 sets the
     * connection error texts and stores !senderFailure() as isError. Unless cancelled, it then
     * passes the receive task to the controller.
     */
    private void errorResponse() {
        if (receiveTask != null) {

            if (reconnect <= 0) {
                if (receiveTask != null) {
                    receiveTask.responseEntity.errorTitle = "网络连接";
                    receiveTask.responseEntity.errorInfo = "连接服务器失败，请重试";
                    receiveTask.responseEntity.isError = !receiveTask.senderFailure();
                }

                if (receiveTask.isTaskCancel) {
                } else {
                    HYBusinessController.shareInstance().receiveTask(receiveTask);
                }

            } else {  //等待三秒
                // A cancelled task gets its failure callback once and is neither retried nor
                // handed to the controller.
                if (receiveTask.isTaskCancel) {
                    receiveTask.senderFailure();
                } else {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                    
                    reconnect--;
                    HYSenderQueue.shareInstance().executeSenderTask(this);

                }

            }

        }
    }

    @Override
    public void run() {
        if (requestEntity.entity == null) {
            LogUtils.d(String.format("PreStart Sender Entity Not is Empty"));
        }

        if (requestEntity.packet.serviceCode == 0) {
            LogUtils.d(String.format("SENDER ServiceCode == 0 -------------------------------------"));
        }

        LogUtils.d(String.format("PreStart Data token: %d request: %s serviceCode: %d class: %s", token, requestEntity.entity, requestEntity.packet.serviceCode, requestEntity.entity.getClass().getName()));

        HYConnect connect = null;
        try {
            // A failed pool lookup leaves connect null, so the catch marks nothing as trash and
            // the error path below runs.
            connect = HYConnectPool.shareInstance().getObject(this);
        } catch (Exception e) {
            e.printStackTrace();
            if (connect != null) {
                connect.setStatus(HYConnectStatus.trash);
            }
        }

        if (connect == null) {
            this.errorResponse();
        } else {

            // When cancelled, the request is not sent and the connection keeps its current status.
            if (this.isTaskCancel()) {
                // 终止全部的请求

            } else {
                try {

                    connect.addTask(this);

                    byte[] buf = this.requestEntity.data();
                    if (buf.length == 16) {
                        LogUtils.d("SENDER ERROR");

                    }
                    connect.send(buf);
                    LogUtils.d("PreStart Data Success");
                } catch (Exception e) {
                    // A send failure disconnects the connection and marks it trash. The return
                    // skips the idle reset below, so the trash status stays.
                    connect.disconnect();
                    connect.setStatus(HYConnectStatus.trash);
                    this.errorResponse();
                    return;
                }

                // Only a successful send returns the connection to idle.
                connect.setStatus(HYConnectStatus.idle);

            }

        }
    }
}
