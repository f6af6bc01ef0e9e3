/*
 * Holds a received message with its packet header and error state; a new instance starts with no
 * error, errNo -1 and an empty errorInfo.
 */
package com.j1.wireless.Business;

import com.google.protobuf.GeneratedMessage;

public class HYResponseEntity {

	public GeneratedMessage entity;
	public HYPacket packet;
	public boolean isError = false;
	public String errorInfo = "";
	public String errorTitle = "提示";
	public int errNo = -1;

	public HYResponseEntity() {
		super();
		packet = new HYPacket();
	}

}
