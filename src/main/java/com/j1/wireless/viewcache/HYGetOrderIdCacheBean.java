package com.j1.wireless.viewcache;

/**
 * 获得订单号缓存对象
 */
public class HYGetOrderIdCacheBean extends HYViewCacheBean {
	/* 订单编号 */
	public int orderId = -1;

}
