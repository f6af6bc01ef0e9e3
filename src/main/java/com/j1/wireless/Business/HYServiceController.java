/*
 * Per-screen bridge between finished network tasks and the thread that built the controller. Each
 * instance registers itself with HYBusinessController and keeps request flags by token (from
 * addRequest) and receive listeners by service code (from addListener).
 * HYBusinessController.receiveTask offers every task to every controller, and sendMessageWithTask
 * posts it to the handler only if this controller knows the token or code. For local tasks the
 * handler hides the loading dialog, may show an error toast, and calls success or failure; for
 * other types it fires the receive listener. clean unregisters the controller, and finalize also
 * calls it.
 */
package com.j1.wireless.Business;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.j1.healthcare.doctor.view.MyLoadingDialog;
import com.j1.wireless.sender.HYReceiveCallback;
import com.j1.wireless.sender.HYReceiveResultModel;
import com.j1.wireless.sender.HYReceiveTask;
import com.j1.wireless.sender.HYReceiveTaskType;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderQueue;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.lidroid.xutils.util.LogUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("UseSparseArrays")
public class HYServiceController {

	/**
	 * Keyed by request token; an entry lives from addRequest until its result is delivered or the
	 * request is cancelled.
	 */
	public ConcurrentHashMap<Integer, HYServiceQueueFlags> tasks = new ConcurrentHashMap<Integer, HYServiceQueueFlags>();
	/**
	 * Keyed by service code, so there is one listener per code per controller; a second
	 * addListener for the same code replaces the first.
	 */
	public ConcurrentHashMap<Integer, HYServiceReceiveQueueFlags> receiveQueueHashMap = new ConcurrentHashMap<Integer, HYServiceReceiveQueueFlags>();

	private Context context;
	private MyLoadingDialog loadingDialog;
	private Handler mainHandler = null;

	public HYServiceController(Context context) {
		super();
		this.context = context;

		HYBusinessController.shareInstance().serviceControllers.add(this);
		final HYServiceController controller = this;

		// A Handler built with no Looper argument is bound to the constructing thread's Looper, so
		// these callbacks run on that thread.
		mainHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				HYReceiveTask receiveTask = (HYReceiveTask) msg.obj;
				if (receiveTask.type == HYReceiveTaskType.ReceiveTypeLocal) {
					controller.uiThreadReceiveLocalRequest(msg);
				} else {
					controller.uiThreadReceiveRemoteRequest(msg);
				}

			}
		};

	}

	public void uiThreadReceiveRemoteRequest(Message msg) {
		HYReceiveTask receiveTask = (HYReceiveTask) msg.obj;
		HYServiceReceiveQueueFlags flags = this.receiveQueueHashMap.get(receiveTask.responseEntity.packet.serviceCode);
		if (flags != null) {
			flags.sendCallback();
		}
	}

	public void uiThreadReceiveLocalRequest(Message msg) {
		int token = msg.arg1;
		// The flags are missing if the request was cancelled in the meantime, and then the result
		// is dropped.
		HYServiceQueueFlags flags = tasks.get(token);
		if (flags != null) {

			HYReceiveTask receiveTask = (HYReceiveTask) msg.obj;
			HYResponseModel model = HYResponseModel.modelWithTask(receiveTask);

			if (flags.isShowLoading) {
				this.hideLoadding();

			}
			// The toast appears only when the request asked for errors and was not cancelled, but
			// the failure callback below still runs either way.
			if (receiveTask.responseEntity.isError && flags.isShowError && !receiveTask.isTaskCancel) {
				this.showError(model);
			}
			
			if (receiveTask.responseEntity.isError) {
				flags.sendFailure(model);
			} else {
				flags.sendSuccess(model);
			}
			// Removing the flags after delivery means a repeat message for the same token finds
			// nothing and is ignored.
			tasks.remove(token);

		}
	}

	public void clean() {
		if (HYBusinessController.shareInstance().serviceControllers.contains(this)) {
			HYBusinessController.shareInstance().serviceControllers.remove(this);
		}
	}

	@Override
	protected void finalize() {
		this.clean();
	}

	public void hideLoadding() {
		if (this.loadingDialog != null && this.loadingDialog.isShowing() == true) {
			this.loadingDialog.dismiss();
		}
	}

	public void showLoadding(final HYServiceQueueFlags flags) {
		if (flags.isShowLoading) {
			this.hideLoadding();
			loadingDialog = new MyLoadingDialog(context);
			// When isShowCancel is false, neither the back key nor an outside touch can dismiss
			// the dialog, so the wait ends only with a result or an explicit cancel.
			loadingDialog.setCancelable(flags.isShowCancel);
			loadingDialog.setCanceledOnTouchOutside(flags.isShowCancel);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					LogUtils.d("load dialog is canceled !");
					// Cancelling the dialog also cancels the request it was shown for.
					cancelRequest(flags.token);
				}
			});

			LogUtils.d("Loadding");

			loadingDialog.showDialog();
		}
	}

	public void showError(HYResponseModel model) {
		Toast.makeText(context, model.errorInfo, Toast.LENGTH_SHORT).show();
	}

	public void addListener(HYReceiveResultModel receiveResultModel, HYReceiveCallback callback) {
		HYServiceReceiveQueueFlags flags = new HYServiceReceiveQueueFlags();
		flags.serviceCode = receiveResultModel.serviceCode;
		flags.receiveCallback = callback;
		flags.resultModel = receiveResultModel;
		receiveQueueHashMap.put(receiveResultModel.serviceCode, flags);
	}

	public void addRequest(HYSenderResultModel model, HYViewSenderCallback callback) {
		HYServiceQueueFlags flags = new HYServiceQueueFlags();
		flags.token = model.token;
		flags.callback = callback;
		flags.isShowCancel = model.isShowCancel;
		flags.isShowError = model.isShowError;
		flags.isShowLoading = model.isShowLoadding;
		if (flags.isShowLoading) {
			this.showLoadding(flags);
		}
		// The flags are stored before the task is queued, so a fast reply already finds its token
		// in sendMessageWithTask.
		tasks.put(model.token, flags);
		HYSenderQueue.shareInstance().executeSenderTask(model.task);
	}

	public void cancelAllRequestAndReceive() {
		cancelAllRequest();
		cancelAllReceive();
	}

	public void cancelAllReceive() {
		Set<Map.Entry<Integer, HYServiceReceiveQueueFlags>> entries = receiveQueueHashMap.entrySet();
		Iterator<Map.Entry<Integer, HYServiceReceiveQueueFlags>> iterator = entries.iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, HYServiceReceiveQueueFlags> entry = iterator.next();
			// Removing entries inside this loop is allowed, because ConcurrentHashMap iterators
			// are weakly consistent and do not throw.
			cancelReceive(entry.getValue().resultModel);
		}
	}

	public void cancelAllRequest() {
		Set<Map.Entry<Integer, HYServiceQueueFlags>> entries = tasks.entrySet();

		Iterator<Map.Entry<Integer, HYServiceQueueFlags>> iterator = entries.iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, HYServiceQueueFlags> entry = iterator.next();
			cancelRequest(entry.getKey());
		}

	}

	public void cancelReceive(HYReceiveResultModel model) {
		// The listener is removed from the shared controller by its result model and from the
		// local map by its service code.
		HYBusinessController.shareInstance().removeReceiveServiceCode(model);
		receiveQueueHashMap.remove(model.serviceCode);
	}

	public void cancelRequest(int token) {

		if (this.loadingDialog != null && this.loadingDialog.isShowing() == true) {
			this.loadingDialog.dismiss();
		}
		// This marks the shared task cancelled, so isThreadCancel reports true for its token from
		// now on.
		HYBusinessController.shareInstance().setThreadCancel(token);
		this.hideLoadding();
		tasks.remove(token);

	}

	public void sendMessageWithTask(HYReceiveTask task) {

		if (task.type == HYReceiveTaskType.ReceiveTypeLocal) {
			// Every registered controller is offered every task, so tasks this controller did not
			// start or listen for are skipped here.
			if (!tasks.containsKey(task.token))
				return;
		} else {
			if (!receiveQueueHashMap.containsKey(task.responseEntity.packet.serviceCode))
				return;
		}

		Message msg = new Message();

		if (task.type == HYReceiveTaskType.ReceiveTypeLocal) {
			// For local tasks, arg1 carries the token that uiThreadReceiveLocalRequest uses to
			// find the request flags.
			msg.arg1 = task.token;
		}

		msg.obj = task;

		LogUtils.d(String.format("POST Message To UIMainThread"));

		mainHandler.sendMessage(msg);
	}

}
