package com.j1.wireless.viewcache;

/**
 * 首页缓存对象
 */
public class HYHomeCacheBean {

}
