/*
 * Keeps one HYServiceController for each Android Context in a static map and forwards request,
 * listener and cancel calls to it. senderService and receiveService create the controller on first
 * use. The cancel methods act only when a controller already exists for the context, and never
 * create one. cancelAllReceiveAndRequest cancels requests, then listeners, and then removes the
 * entry, so the next call for that context builds a new controller.
 */
package com.j1.wireless.sender;

import android.content.Context;

import com.j1.wireless.Business.HYServiceController;

import java.util.HashMap;

public class HYSenderManager {
    /**
     * Each Context key is held until cancelAllReceiveAndRequest removes it.
     */
    static private HashMap<Context, HYServiceController> serviceControllers = new HashMap<Context, HYServiceController>();

    static public void senderService(HYSenderResultModel model, HYViewSenderCallback callback, Context context) {

        HYServiceController serviceController = getServiceController(context);
        serviceController.addRequest(model, callback);

    }

    /**
     * Creates and caches a controller on first use; later calls with the same context return the
     * same instance.
     */
    static public HYServiceController getServiceController(Context context) {
        HYServiceController serviceController = null;
        if (serviceControllers.containsKey(context)) {
            
            serviceController = serviceControllers.get(context);
            
        } else {
            serviceController = new HYServiceController(context);
            serviceControllers.put(context, serviceController);
        }
        
        return serviceController;
    }

    static public void receiveService(HYReceiveResultModel model, HYReceiveCallback callback, Context context) {
        HYServiceController serviceController = getServiceController(context);
        serviceController.addListener(model, callback);
    }

    /**
     * 取消这个 serviceCode 的侦听
     * 
     * @param model
     */
    static public void cancelReceive(Context context, HYReceiveResultModel model) {
        if (serviceControllers.containsKey(context)) {
            // The key is known to exist here, so this lookup never creates a controller.
            HYServiceController serviceController = getServiceController(context);
            serviceController.cancelReceive(model);
        }

    }

    /**
     * 取消所有serviceCode 的侦听
     */

    static public void cancelAllReceive(Context context) {
        if (serviceControllers.containsKey(context)) {
            HYServiceController serviceController = serviceControllers.get(context);
            serviceController.cancelAllReceive();
        }
    }

    /**
     * Order is requests first, then listeners, then the map entry; after this, a new call for the
     * context gets a new controller.
     */
    static public void cancelAllReceiveAndRequest(Context context) {

        cancelAllRequest(context);
        cancelAllReceive(context);
        serviceControllers.remove(context);
    }

    /**
     * 取消这个 token 的 请求
     * 
     * @param token
     */
    static public void cancelRequest(Context context, int token) {
        if (serviceControllers.containsKey(context)) {
            HYServiceController serviceController = serviceControllers.get(context);
            serviceController.cancelRequest(token);
        }

    }

    /**
     * 取消所有请求
     */
    static public void cancelAllRequest(Context context) {
        if (serviceControllers.containsKey(context)) {
            HYServiceController serviceController = serviceControllers.get(context);
            serviceController.cancelAllRequest();
        }
    }
}
