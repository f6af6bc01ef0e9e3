package com.j1.wireless.viewcache;

import com.j1.pb.model.HYChat;

/**
 * 摇一摇返回缓存类
 */
public class HYShakeCacheBean {
	/* 摇一摇返回类 */
	public HYChat.Bonus bonus;
}
