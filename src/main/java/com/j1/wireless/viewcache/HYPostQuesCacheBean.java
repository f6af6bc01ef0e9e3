package com.j1.wireless.viewcache;

/**
 * 提交问题缓存对象
 */
public class HYPostQuesCacheBean extends HYViewCacheBean {
	/* 用户性别 */
	public String sex;
	/* 用户年龄 */
	public int age = -1;
	/* 疾病描述 */
	public String quesInfo;
	/* 科室 */
	public String department;
	/* 图片路径(这里是否应该保存图片) */
	public String quesImg;

}
