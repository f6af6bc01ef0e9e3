/*
 * Snapshot of a finished receive task's outcome. modelWithTask copies the cancel flag, the error
 * title, the error text and isError; isSuccess is not set there and stays false.
 */
package com.j1.wireless.sender;

public class HYResponseModel {
    public boolean isCancel;
    public boolean isSuccess;
    public boolean isError;
    public String  errorInfo;
    public String  errorTitle        ;

    static public HYResponseModel modelWithTask(HYReceiveTask task) {
        HYResponseModel model = new HYResponseModel();
        model.isCancel = task.isTaskCancel;
        model.errorInfo = task.responseEntity.errorInfo;
        model.errorTitle = task.responseEntity.errorTitle;
        model.isError = task.responseEntity.isError;

        return model;
    }
}
