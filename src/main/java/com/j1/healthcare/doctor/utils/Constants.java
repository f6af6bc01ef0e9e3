package com.j1.healthcare.doctor.utils;

/**
 * 常量类
 */
public class Constants {
	
	/**
	 * SharedPreferences 文件名 - 用户配置文件
	 */
	public static final String SP_FILE_NAME_USER_PROFILE = "user_profile";
	
	/**
	 * BroadcastReceiver Action - 恢复通知
	 */
	public static final String BROADCAST_ACTION_RECOVERY = "action.recovery";
	
	/**
	 * BroadcastReceiver Action - 用户登录
	 */
	public static final String BROADCAST_ACTION_USER_LOGIN = "action.user.login";
	
	/**
	 * BroadcastReceiver Action - 用户登出
	 */
	public static final String BROADCAST_ACTION_USER_LOGOUT = "action.user.logout";
	
	/**
	 * BroadcastReceiver Action - 新课程添加
	 */
	public static final String BROADCAST_ACTION_ADD_NEW_COURSE = "action.add.new.course";
	
	/**
	 * BroadcastReceiver Action - 健康档案信息变更
	 */
	public static final String BROADCAST_ACTION_ADD_DOSSIER_FOLDER = "action.add.dossier.folder";
	
	/**
	 * Socket Server - 服务器地址
	 */
	public static final String SOCKET_SERVER_HOST = System.getProperty("socket.server.host", "203.0.113.5");
	
	/**
	 * Socket Server - 服务器端口
	 */
	public static final Integer SOCKET_SERVER_PORT = Integer.getInteger("socket.server.port", 443);
	
	/**
	 * Socket Server - 连接创建TIME OUT
	 */
	public static final Integer CONNECTION_CREATE_TIME_OUT = 6 * 1000;
	
	/**
	 * Socket Server - 连接空闲TIME OUT
	 */
	public static final Integer CONNECTION_IDLE_TIME_OUT = 6 * 60 * 1000;
	
	/**
	 * The timeouts above are 6 * 1000 = 6000 and 6 * 60 * 1000 = 360000, read as milliseconds 6 s
	 * and 6 min. The socket host and port use their defaults unless the system properties are set.
	 * Integer.getInteger also falls back to the default when the value is not a number.
	 */
	public static final Integer CONNECTION_MAX_CAPACITY = 6;
	
	/**
	 * 网络连接类型 - 2G连接
	 */
	public static final String NETWORK_CONNECTION_TYPE_2G = "2G";
	
	/**
	 * 网络连接类型 - 3G连接
	 */
	public static final String NETWORK_CONNECTION_TYPE_3G = "3G";
	
	/**
	 * 网络连接类型 - WIFI连接
	 */
	public static final String NETWORK_CONNECTION_TYPE_WIFI = "WIFI";
	
	/**
	 * 网络连接类型 - 无网络
	 */
	public static final String NETWORK_CONNECTION_TYPE_NONE = null;
	
	/**
	 * 静态变量 - 设备ID(UUID+MAC)
	 */
	public static String DEVICE_UUID = "";
	
	/**
	 * 静态变量 - APP版本ID
	 */
	public static Integer APP_VERSION_CODE = 1;
	
	/**
	 * 机型
	 */
	public static String DEVICE_MODEL = "";
	
	/**
	 * 系统版本
	 */
	public static String DEVICE_SYSTEM_VERSION = "";
	
	/**
	 * MAC地址
	 */
	public static String DEVICE_MAC = "";
	
	/**
	 * 静态变量 - 聊天音频文件路径
	 */
	public static String CHAT_AUDIO_FILE_PATH = "";
	
	/**
	 * APP图片文件夹
	 */
	public static final String APP_PICTURE_FOLDER = "J1/Picture/";
	
	/**
	 * 健康商城主页URL
	 */
	public static final String MALL_INDEX_URL = "http://app.clinic.example/mall/index.html";
	
	/**
	 * H5 请求URL前缀
	 */
	public static final String H5_HOST = "http://app.clinic.example/native/";
	
	/**
	 * 静态变量 - 一页数据条数
	 */
	public static final Integer PAGE_SIZE = 10;
	
	/**
	 * 上传资源服务器地址
	 */
	public static final String UPLOAD_RESOURCE_SERVER_HOST = "http://soa.app.clinic.example/upload";
	
	/**
	 * 上传资源服务器URL
	 */
	public static final String UPLOAD_RESOURCE_SERVER_URL = "http://soa.app.clinic.example/upload/upload";
	
	/**
	 * 下载资源服务器URL
	 */
	public static final String DOWNLOAD_RESOURCE_SERVER_URL = "http://soa.app.clinic.example/upload/read/";
}
