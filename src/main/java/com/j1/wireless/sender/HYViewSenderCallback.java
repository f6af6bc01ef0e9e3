package com.j1.wireless.sender;

/**
 * These are view-side hooks for a send. One runs on success and one on failure, and each receives
 * the response model.
 */
public abstract class HYViewSenderCallback {
    
    /**
     * 发送成功时回调
     * @param model
     */
    public abstract void success(HYResponseModel  model);

    
    /**
     * 发送失败时回调
     * @param model
     */
    public abstract void failure(HYResponseModel  model);
}
