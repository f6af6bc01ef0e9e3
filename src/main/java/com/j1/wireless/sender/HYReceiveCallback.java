/*
 * Listener hook that HYSenderManager.receiveService registers together with a
 * HYReceiveResultModel.
 */
package com.j1.wireless.sender;

public abstract class HYReceiveCallback {
    public abstract void success();
}
