/*
 * Integer status codes a connection holds: idle, in use, keep-alive or awaiting reply, trash.
 */
package com.j1.wireless.sender.network;

/**
* 代表连接状态
* 0.空闲可用，1.使用中，2.正在使用保活或者等待响应，3.垃圾
*/
public class HYConnectStatus {
	public static int idle = 0;
	public static int runing = 1;
	public static int runingKeepAlive = 2;
	public static int trash = 3;
}
