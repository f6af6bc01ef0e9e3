/*
 * Returned to the caller of a send. It holds the request token, the built sender task, three flags
 * defaulting to true and two texts.
 */
package com.j1.wireless.sender;

public class HYSenderResultModel {

    public int            token;
    public HYSenderTask   task;

    public boolean        isShowError   = true;
    public boolean        isShowCancel  = true;
    public boolean        isShowLoadding= true;
    
    public String         textLoadding  = "正在加载中..";
    public String         textLoaddingTitle = "";
}
