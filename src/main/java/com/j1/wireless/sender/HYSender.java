/*
 * Static helpers that create request tokens and wire a request to a sender task and its paired
 * receive task; HYTradeSender builds its service calls on them.
 */
package com.j1.wireless.sender;

import com.j1.wireless.Business.HYBusinessController;
import com.j1.wireless.Business.HYRequestEntity;

public abstract class HYSender {
    /**
     * Returns a random token from 100000000 to 888888888. Math.random() is in [0,1), and times
     * 788888889 it truncates to 0..788888888; for example, 0.5 gives 394444444, so the token is
     * 494444444.
     */
    static public int createRequestToken(){
        return 100000000 + (int)(Math.random() * 788888889);
    }

    /**
     * Stamps the same token on the request entity and on the returned model.
     */
    static public HYSenderResultModel createSenderRequestModel(HYRequestEntity request){
        HYSenderResultModel model = new HYSenderResultModel();
        model.token = HYSender.createRequestToken();

        request.setToken(model.token);

        return model;
    }

    /**
     * Builds the task pair with a shared token and callback, registers the receive task with the
     * controller and stores the sender task on the model. Nothing is submitted to a pool here.
     */
    static public void senderService(HYSenderResultModel model,HYSenderCallBack callBack,HYRequestEntity request){
        HYSenderTask task = new HYSenderTask();
        task.setCallBack(callBack);
        task.setRequestEntity(request);
        task.setToken(model.token);


        HYReceiveTask receiveTask = new HYReceiveTask();
        receiveTask.callback = callBack;
        receiveTask.token = model.token;

        task.setReceiveTask(receiveTask);

        HYBusinessController.shareInstance().setThreadTask(receiveTask);

        model.task = task;

    }
}
