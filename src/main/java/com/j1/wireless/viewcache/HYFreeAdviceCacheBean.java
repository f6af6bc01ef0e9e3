package com.j1.wireless.viewcache;

/**
 * 免费咨询缓存对象
 */
public class HYFreeAdviceCacheBean {

}
