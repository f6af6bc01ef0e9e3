package com.j1.wireless.viewcache;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加病历缓存对象
 */
public class HYAddIllCacheBean extends HYViewCacheBean {
	/* 用户性别 */
	public String sex;
	/* 病人的真实姓名 */
	public String realname;
	/* 和病人关系 */
	public String illType;
	/* 用户年龄 */
	public int age = -1;
	/* 图片路径(这里是否需要保存图片) */
	public String imgUrl;
	/* 所患病种 */
	public String illness;
	/* 用户疾病记录Id */
	public int illId = -1;
	/* 发病时间 */
	public String startDate;
	/* 医院 */
	public String hospital;
	/* 科室 */
	public String department;
	/* 主治医生 */
	public String doctor;
	/* 完成时间 */
	public String endDate;
	/* 目前病情 */
	public String description;
	/* 治疗方案id */
	public int treatId = -1;
	/* 药品信息单 */
	public List<HYDrugCacheBean> drugList = new ArrayList<HYDrugCacheBean>();

}
