/*
 * Request outcome hooks; callers store the negated return value as isError.
 */
package com.j1.wireless.sender;

public abstract class HYSenderCallBack {

    public abstract boolean senderFailure(HYReceiveTask receiveTask);

    public abstract boolean senderSuccess(HYReceiveTask receiveTask);
}
