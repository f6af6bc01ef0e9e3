package com.j1.wireless.viewcache;

import com.j1.pb.model.HYTrade;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取信息单缓存对象
 */
public class HYMyConsultOrderCacheBean extends HYViewCacheBean {
	/* 所有信息单 */
	public List<HYTrade.ConsultOrder> consultList = new ArrayList<HYTrade.ConsultOrder>();

}
