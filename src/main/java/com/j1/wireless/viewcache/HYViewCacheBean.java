package com.j1.wireless.viewcache;

/**
 * view层对象基类
 */
public class HYViewCacheBean {

}
