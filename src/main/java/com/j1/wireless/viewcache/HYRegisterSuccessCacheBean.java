package com.j1.wireless.viewcache;

import com.j1.pb.model.HYUser;

/**
 * 注册请求缓存对象
 */
public class HYRegisterSuccessCacheBean extends HYViewCacheBean {
	/* 当前注册用户的信息 */
	public HYUser.User user;

}
