/*
 * Receives the channel when HYConnect finds its key readable.
 */
package com.j1.wireless.sender.network;

import java.nio.channels.SocketChannel;

public abstract class HYConnectCallback {
    public abstract void didReadData(HYConnect connect, SocketChannel channel);
}
