/*
 * Checked error for connect timeouts and failed sends in HYConnect.
 */
package com.j1.wireless.sender.network;

public class HYConnectException extends Exception {
    private static final long serialVersionUID = 1L;

    public HYConnectException(String msg) {
        super(msg);
    }
}
