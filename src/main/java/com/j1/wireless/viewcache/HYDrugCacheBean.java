package com.j1.wireless.viewcache;

/**
 * 药品信息单缓存对象
 */
public class HYDrugCacheBean extends HYViewCacheBean {
	/* 药品名称 */
	public String drugName;
	/* 药品单价 */
	public String drugPrice;
	/* 药品数量 */
	public String drugAmount;
	/* 图片路径(这里是否应该保存图片) */
	public String imgUrl;

}
