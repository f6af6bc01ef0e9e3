/*
 * Process-wide registry that routes finished network tasks to their listeners. It keeps pending
 * tasks by request token, callbacks by service code, and every live HYServiceController in a list.
 * receiveTask is given a finished task. It calls each callback registered for the packet's service
 * code, hands the task to every service controller, and then drops the token. Cancelling sets the
 * task's isTaskCancel flag before removing it, so code still holding the task can see the
 * cancellation.
 */
package com.j1.wireless.Business;

import android.annotation.SuppressLint;

import com.j1.wireless.sender.HYReceiveResultModel;
import com.j1.wireless.sender.HYReceiveTask;
import com.j1.wireless.sender.HYSenderCallBack;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("UseSparseArrays")
public class HYBusinessController {

	private static HYBusinessController instance = null;

	public Map<Integer, HYReceiveTask> tasks = new ConcurrentHashMap<Integer, HYReceiveTask>();
	/**
	 * The outer key is the service code. The inner map allows several listeners per code, each
	 * identified by its result model.
	 */
	private Map<Integer, Map<HYReceiveResultModel, HYSenderCallBack>> listenerService = new ConcurrentHashMap<Integer, Map<HYReceiveResultModel, HYSenderCallBack>>();
	/**
	 * A copy-on-write list lets receiveTask iterate while controllers add or remove themselves.
	 */
	public List<HYServiceController> serviceControllers = new CopyOnWriteArrayList<HYServiceController>();

	public static HYBusinessController shareInstance() {
		if (instance != null) {
			return instance;
		} else {
			instance = new HYBusinessController();
		}

		return instance;
	}

	public void setThreadTask(HYReceiveTask task) {
		// A later task with the same token replaces the earlier one.
		tasks.put(task.token, task);
	}

	public synchronized void setThreadCancel(int token) {
		HYReceiveTask task = taskWithToken(token);
		if (task != null) {
			task.isTaskCancel = true;
			this.tasks.remove(token);
		}
	}

	public synchronized void removeThread(int token) {
		HYReceiveTask task = taskWithToken(token);
		if (task != null) {
			this.tasks.remove(token);
		}
	}

	public boolean isThreadCancel(int token) {
		HYReceiveTask task = taskWithToken(token);
		if (task != null) {
			return task.isTaskCancel;
		}
		// An unknown token counts as cancelled, so a task already removed by receiveTask or
		// setThreadCancel reads as cancelled.
		return true;
	}

	public HYReceiveTask taskWithToken(int token) {
		if (tasks.containsKey(token)) {
			return tasks.get(token);
		}
		return null;
	}

	public void addTask(HYReceiveTask receiveTask) {
		this.tasks.put(receiveTask.token, receiveTask);
	}

	public void removeReceiveServiceCode(HYReceiveResultModel receiveResultModel) {
		if (this.listenerService.containsKey(receiveResultModel.serviceCode)) {
			Map<HYReceiveResultModel, HYSenderCallBack> map = this.listenerService.get(receiveResultModel.serviceCode);
			if (map.containsKey(receiveResultModel)) {
				map.remove(receiveResultModel);
			}
		}
	}

	public void receiveTask(HYReceiveTask receiveTask) {

		Map<HYReceiveResultModel, HYSenderCallBack> map = this.listenerService.get(receiveTask.responseEntity.packet.serviceCode);

		if (map != null) {// 注册回调函数

			for (Map.Entry<HYReceiveResultModel, HYSenderCallBack> entry : map.entrySet()) {
				// If the response has no parsed message, no callback for this code runs, but the
				// task is still passed to the service controllers below.
				if (receiveTask.responseEntity.entity == null) {
					break;
				}
				entry.getValue().senderSuccess(receiveTask);
			}
		}

		if (serviceControllers != null) {
			for (HYServiceController controller : serviceControllers) {
				controller.sendMessageWithTask(receiveTask);
			}
		}

		// The token is dropped only after every callback and controller has been given the task.
		this.removeThread(receiveTask.token);
	}

	@SuppressLint("UseSparseArrays")
	public void addReceive(HYReceiveResultModel receiveResultModel, HYSenderCallBack callback) {

		Map<HYReceiveResultModel, HYSenderCallBack> map = this.listenerService.get(receiveResultModel.serviceCode);

		if (map == null) {
			map = new ConcurrentHashMap<HYReceiveResultModel, HYSenderCallBack>();
			this.listenerService.put(receiveResultModel.serviceCode, map);
		}

		// Registering the same result model again replaces its earlier callback.
		map.put(receiveResultModel, callback);
	}

	public void addReceiveWithResultModel(HYReceiveResultModel receiveResultModel, HYSenderCallBack callback) {
		this.addReceive(receiveResultModel, callback);
	}

}
