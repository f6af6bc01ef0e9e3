/*
 * Serializable value object describing an in-app web page to open: a title, a target URL, two
 * optional display flags and a free-form extras string, next to a set of page URL constants. The
 * constants are all derived from one host prefix, and the instance fields are plain get/set pairs
 * with no validation.
 */
package com.j1.healthcare.doctor.model;

import java.io.Serializable;

public class H5Request implements Serializable {
	
	/**
	 * Kept fixed so that previously serialized instances still deserialize after fields are added.
	 */
	private static final long serialVersionUID = 5299453460320603455L;

	/**
	 * Each page constant below is this prefix plus a page path, so changing the prefix moves every
	 * page at once.
	 */
	public static final String URL_HOST = "http://app.clinic.example/native/";
	
	//我的钱包
	public static final String URL_MY_WALLET = URL_HOST + "/walletlist.html";

	//聊天搜索
	public static final String URL_TALK_SEARCH = URL_HOST + "/talk_search.html";
	
	//新患者接待
	public static final String URL_PATIENT_DRUG = URL_HOST + "/patientDrug.html";
	
	//个人资料
	public static final String URL_SELF_DATA = URL_HOST + "/selfData.html";
	
	//修改密码页
	public static final String URL_SET_NEW_PWD = URL_HOST + "/setNewPwd.html";
	
	//关于我们申明页面
	public static final String URL_ABOUT = URL_HOST + "/about.html";
	
	//聊天设置
	public static final String URL_CHAT_SETTING = URL_HOST + "/moreset.html";
	
	//意见反馈
	public static final String URL_FEEDBACK = URL_HOST + "/feedback.html";
	
	public static final String URL_RATE = URL_HOST + "/rate.html";
	
	public static final String URL_FORGETPWD = URL_HOST + "/forgetpwd.html";
	
	public static final String URL_QUAN = URL_HOST + "/quan.html";
	
	public static final String URL_SMREG = URL_HOST + "/smreg.html";
	
	public static final String URL_SMREG_DONE = URL_HOST + "/smreg_done.html";
	
	public static final String URL_TERMS = URL_HOST + "/terms.html";
	
	public static final String URL_TOUSU = URL_HOST + "/tousu.html";
	
	public static final String URL_TOUSU_SUS = URL_HOST + "/tousu_sus.html";
	
	public static final String URL_BANK_CARD = URL_HOST + "/bankCard.html";
	
	public static final String URL_UPDATE = URL_HOST + "/update.html";
	
	private String title;
	private String url;
	/**
	 * Boxed Boolean rather than boolean: null means the flag was never set, and auto-unboxing a
	 * null value throws NullPointerException.
	 */
	private Boolean isBackable;
	/**
	 * Stored as an opaque string; this class neither parses nor checks its format.
	 */
	private String extras;
	/**
	 * Same tri-state rule as isBackable: check for null before treating it as true or false.
	 */
	private Boolean isShowActionBar;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public Boolean getIsBackable() {
		return isBackable;
	}
	public void setIsBackable(Boolean isBackable) {
		this.isBackable = isBackable;
	}
	public String getExtras() {
		return extras;
	}
	public void setExtras(String extras) {
		this.extras = extras;
	}
	public Boolean getIsShowActionBar() {
		return isShowActionBar;
	}
	public void setIsShowActionBar(Boolean isShowActionBar) {
		this.isShowActionBar = isShowActionBar;
	}
	
}
