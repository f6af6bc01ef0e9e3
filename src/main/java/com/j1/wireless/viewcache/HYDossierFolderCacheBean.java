/*
 * Keeps one shared cache of the patient's illness-history response: the constructor is private, so
 * each shareInstance call returns the same object built when the class loads.
 */
package com.j1.wireless.viewcache;

import com.j1.pb.model.HYDossier;

/**
 * 获取档案列表缓存对象
 */
public class HYDossierFolderCacheBean extends HYViewCacheBean {
	/* 档案列表缓存 */
	public HYDossier.IllHistoryResponse dossierFolderList;

	/* 档案夹列表缓存实例 */
	private static final HYDossierFolderCacheBean instance = new HYDossierFolderCacheBean();

	/* 构造器 */
	private HYDossierFolderCacheBean() {
	}

	/* 获取本地缓存实例 */
	public static HYDossierFolderCacheBean shareInstance() {
		return (instance != null) ? instance : new HYDossierFolderCacheBean();
	}
}
