/*
 * Per-request options and view callback that HYServiceController holds from addRequest until the
 * reply is delivered; sendSuccess and sendFailure pass the response model on to the callback and
 * do nothing when it is null.
 */
package com.j1.wireless.Business;

import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYViewSenderCallback;

public class HYServiceQueueFlags {
	
	public HYViewSenderCallback callback;
	public int token;

	public boolean isShowLoading;
	public String textLoading;
	public boolean isShowError;
	public boolean isShowCancel;

	public HYServiceQueueFlags() {
		super();

	}

	public void sendSuccess(HYResponseModel model) {
		if (callback != null) {
			callback.success(model);
		}
	}

	public void sendFailure(HYResponseModel model) {
		if (callback != null) {
			callback.failure(model);
		}
	}

}
