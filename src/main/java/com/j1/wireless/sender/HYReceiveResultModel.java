/*
 * Identifies a listener registration by its entity class, the service code HYBusiness maps that
 * class to, and a new random token from HYSender.
 */
package com.j1.wireless.sender;

import com.j1.wireless.Business.HYBusiness;

public class HYReceiveResultModel {
    public int         token;
    /**
     * Defaults to 1 and is not read in this class.
     */
    public int         receiveNumber = 1;

    public Class<?>    entityClass;
    public int         serviceCode;

    public HYReceiveResultModel(Class<?> clazz) {
        this.entityClass = clazz;
        this.serviceCode = HYBusiness.shareInstance().serviceCodeWithClass(clazz);
        this.token = HYSender.createRequestToken();
    }

}
