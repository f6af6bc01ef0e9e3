/*
 * Listener record for one service code in HYServiceController; sendCallback calls the callback's
 * no-argument success, so no response data reaches the listener through it, and does nothing when
 * no callback is set.
 */
package com.j1.wireless.Business;

import com.j1.wireless.sender.HYReceiveCallback;
import com.j1.wireless.sender.HYReceiveResultModel;

public class HYServiceReceiveQueueFlags {

	public HYReceiveCallback receiveCallback;
	public HYReceiveResultModel resultModel;
	public int serviceCode;
	public Class<?> cls;

	public HYServiceReceiveQueueFlags() {
		super();
	}

	public void sendCallback() {
		if (receiveCallback != null) {
			receiveCallback.success();
		}
	}

}
