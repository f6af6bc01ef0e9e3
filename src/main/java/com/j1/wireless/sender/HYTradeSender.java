/*
 * Builds and wires the request that pages a user's consult orders into
 * cacheBean.myConsultOrderList. The offset is the list's current size, so each call asks for the
 * orders after those already cached. The callback decides success from the response status and
 * order count, and appends any new orders. The returned model carries the sender task, which is
 * not yet submitted.
 */
package com.j1.wireless.sender;

import com.j1.pb.model.HYTrade;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

public class HYTradeSender extends HYSender {
    static public HYSenderResultModel sendMyConsultOrder(final HYUserSessionCacheBean cacheBean, int userID) {
        
        HYTrade.AllMyConsultOrdersRequest.Builder builder = HYTrade.AllMyConsultOrdersRequest.newBuilder();
        builder.setUserId(userID);
        // For example, 20 cached orders give offset 20, and an empty cache starts at 0.
        builder.setOffset(cacheBean.myConsultOrderList.size());
        
        
        HYTrade.AllMyConsultOrdersRequest request = builder.build();
        
        HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
        HYSenderResultModel model = HYSender.createSenderRequestModel(entity);

        HYSenderCallBack callBack = new HYSenderCallBack() {
            
            @Override
            public boolean senderSuccess(HYReceiveTask task) {
                // Returns the success verdict, which the receive task stores negated as isError.
                boolean result = false;
                
                HYTrade.AllMyConsultOrdersResponse response = (HYTrade.AllMyConsultOrdersResponse) task.responseEntity.entity;
                // With a non-zero status, the server message becomes the error text and the result
                // stays false.
                if (response.getStatus()!= 0) {
                    task.responseEntity.errorTitle = "提示";
                    task.responseEntity.errorInfo = response.getMsg();
                } else if(response.getOrdersCount() == 0){
                    task.responseEntity.errorTitle = "提示";
                    task.responseEntity.errorInfo = "没有找到咨询订单";
                    task.responseEntity.errNo = -2;

                    if(cacheBean.myConsultOrderList.size() == 0){
                        result = true;
                    }
                    
                }else{
                    // Orders are appended rather than replacing the cache, which keeps the
                    // size-based offset correct.
                    cacheBean.myConsultOrderList.addAll(response.getOrdersList());
                    result = true;
                }
                
                return result;
            }

            @Override
            public boolean senderFailure(HYReceiveTask receiveTask) {
                
                // Always false, so transport failures set isError to true.
                return false;
            }
        };

        senderService(model, callBack, entity);
        
        return model;
    }
}
