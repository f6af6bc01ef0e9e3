/*
 * Holds a payment check's user, order, amount and method; amount and checkType start at -1,
 * outside the three method codes declared here.
 */
package com.j1.wireless.viewcache;

/**
 * 发送验证缓存对象
 */
public class HYCheckCacheBean extends HYViewCacheBean {
	public static final int ALIPAY = 0, UNIONPAY = 1, WEICHAT = 2;
	/* 用户交易ID */
	public int useId;
	/* 用户交易的订单ID */
	public String orderId;
	/* 用户交易的金额 */
	public float amount = -1;
	/* 用户交易的方式 */
	public int checkType = -1;

}
