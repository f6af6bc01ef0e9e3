/*
 * Builds protobuf requests for three paged doctor lists (my doctors, recommended doctors and all
 * doctors) and for one doctor's profile, hands each request to HYBusiness, and registers a
 * callback through senderService to handle the reply. Each list request sends the size of the
 * matching in-memory cache list as its offset, so repeated calls ask for the next page and the
 * callback appends it. After a non-empty page, the whole accumulated list is rewritten into a
 * local SQL table through the shared static SQLOperateImpl, replacing the earlier rows. A nonzero
 * status or an empty page is reported through errorTitle, errorInfo and errNo on the task's
 * response entity.
 */
package com.j1.wireless.sender;

import android.content.Context;

import com.j1.healthcare.doctor.business.SQLOperateImpl;
import com.j1.healthcare.doctor.utils.AppContextObject;
import com.j1.healthcare.doctor.utils.Constants;
import com.j1.pb.model.HYDoctor;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.viewcache.HYAllDoctorCacheBean;
import com.j1.wireless.viewcache.HYDoctorInfoCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;

public class HYDoctorSender extends HYSender {

	/**
	 * Shared by every callback and save helper below; it is assigned once, in the static block.
	 */
	private static SQLOperateImpl sqlOperation;
	static{
		// shareInstance is called before appContext is read, so the SQL helper is built with the
		// context that field holds after that call.
		AppContextObject.shareInstance();
		Context appContext=AppContextObject.appContext;
		sqlOperation=new SQLOperateImpl(appContext);
	}
	
	/**
	 * Returns the result model as soon as the callback is registered; the cache list and the table
	 * change only when senderSuccess runs.
	 */
	public static HYSenderResultModel SenderPrivateDoc(
			final HYUserSessionCacheBean cacheBean, int userId) {

		int cacheCount = cacheBean.myDoctorList.size();

		HYDoctor.PrivateDocRequest.Builder requestBuilder = HYDoctor.PrivateDocRequest
				.newBuilder();

		requestBuilder.setUserId(userId);
		// The offset is the number of doctors already cached. With 20 entries in myDoctorList, the
		// server is asked for entries from position 20 onward.
		requestBuilder.setOffset(cacheCount);

		HYDoctor.PrivateDocRequest priDocRequest = requestBuilder.build();

		HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(
				priDocRequest);

		HYSenderResultModel resultModel = createSenderRequestModel(entity);

		HYSenderCallBack callBack = new HYSenderCallBack() {

			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				HYDoctor.PrivateDocResponse priDocResponse = (HYDoctor.PrivateDocResponse) task.responseEntity.entity;

				// A nonzero status is a server-side error. Its message becomes errorInfo, and the
				// callback reports failure without touching the cache or the table.
				if (priDocResponse.getStatus() != 0) {
					task.responseEntity.errorTitle = "提示";

					task.responseEntity.errorInfo = priDocResponse.getMsg();
					return false;
				} else if (priDocResponse.getDoctorCount() == 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = "没有找到我的医生";
					// errNo -2 marks an empty page. If earlier pages are cached, the list and
					// table stay as they are and the callback returns false; an empty first page
					// clears the table and returns true.
					task.responseEntity.errNo = -2;

					// Nothing cached yet: clear the stale local copy
					if (cacheBean.myDoctorList.size() == 0){
						sqlOperation.delete(SQLOperateImpl.DELETE_MYDOCTOR_SQL);
						return true;
					}else{
						return false;
					}
				} else {

					// Appends after the cached entries, which matches the offset sent in the
					// request.
					cacheBean.myDoctorList.addAll(priDocResponse.getDoctorList());

				}
				// Saves the whole accumulated list, not only the new page, because saveMyDoctor
				// clears the table before inserting.
				saveMyDoctor(cacheBean.myDoctorList);
				return true;

			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {

				return false;
			}
		};

		senderService(resultModel, callBack, entity);

		return resultModel;
	}
	
	
	/**
	 * Replaces the my-doctor table contents with the given list. A null list or a null helper only
	 * logs a warning and leaves the table unchanged.
	 */
	private static void saveMyDoctor(List<HYDoctor.Doctor> doctorList){
		if (sqlOperation == null || doctorList==null ){
	    	LogUtils.w("没有成功缓存mydoctor数据");
	    }else{
	    	// Deleting first stops rows from earlier saves from piling up, since the full list is
	    	// written again after every page.
	    	sqlOperation.delete(SQLOperateImpl.DELETE_MYDOCTOR_SQL);
	    	int i=0;
	       	// Each row stores the doctor id and the serialized protobuf bytes. The loop also stops
	       	// once the index reaches Constants.PAGE_SIZE, so a long cached list is only partly
	       	// persisted.
	       	while (i < doctorList.size() && i<Constants.PAGE_SIZE) {
	       		HYDoctor.Doctor doctor=doctorList.get(i);
	       		byte[] byteValue=doctor.toByteArray();
	       		Object[] objects=new Object[]{doctor.getId(),byteValue};
	       		sqlOperation.insert(SQLOperateImpl.INSERT_MYDOCTOR_SQL, objects);
	       		i++;
	     	}
	    }
	}

	/**
	 * Follows the same paging flow as SenderPrivateDoc for recommended doctors. The show condition
	 * is set only when it is non-null; otherwise that field is left unset in the request.
	 */
	public static HYSenderResultModel senderRecommendDoc(
			final HYUserSessionCacheBean cacheBean, String condition) {

		int cacheCount = cacheBean.recommendDoctorList.size();

		HYDoctor.RecommendedDocRequest.Builder recommendDocBuilder = HYDoctor.RecommendedDocRequest
				.newBuilder();

		if (condition != null) {
			recommendDocBuilder.setShowCondition(condition);
		}
		recommendDocBuilder.setOffset(cacheCount);

		HYDoctor.RecommendedDocRequest recommendDocRequest = recommendDocBuilder
				.build();

		HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(
				recommendDocRequest);

		HYSenderResultModel resultModel = createSenderRequestModel(entity);

		HYSenderCallBack callBack = new HYSenderCallBack() {

			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				HYDoctor.RecommendedDocResponse recommendDocResponse = (HYDoctor.RecommendedDocResponse) task.responseEntity.entity;

				if (recommendDocResponse.getStatus() != 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = recommendDocResponse
							.getMsg();
					return false;
				} else if (recommendDocResponse.getDoctorCount() == 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = "数据已经加载完毕.";
					// The empty-page handling matches the private-doctor case, except that the
					// recommended table is cleared when nothing is cached.
					task.responseEntity.errNo = -2;

					if (cacheBean.recommendDoctorList.size() == 0){
						sqlOperation.delete(SQLOperateImpl.DELETE_RECOMMEND_DOCTOR_SQL);
						return true;
					}else{
						return false;
					}
				} else {

					cacheBean.recommendDoctorList.addAll(recommendDocResponse
							.getDoctorList());

				}
				// The full list is written each time because saveRecommendDoctor deletes all rows
				// first.
				saveRecommendDoctor(cacheBean.recommendDoctorList);
				return true;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}
		};

		senderService(resultModel, callBack, entity);

		return resultModel;

	}
	
	private static void saveRecommendDoctor(List<HYDoctor.Doctor> doctorList){
		
		if (sqlOperation == null || doctorList==null ){
	    	LogUtils.w("没有成功缓存recommend doctor数据");
	    }else{
	    	
	    	// The value -1 is stored when the session has no user.
	    	int userId = -1;
			if(HYUserSessionCacheBean.shareInstance().user != null){
				userId=HYUserSessionCacheBean.shareInstance().user.getId(); 
			}
		
	    	sqlOperation.delete(SQLOperateImpl.DELETE_RECOMMEND_DOCTOR_SQL);
	       	// Unlike the other two save helpers, this loop has no PAGE_SIZE limit, so every cached
	       	// recommended doctor is written.
	       	for(int i=0;i<doctorList.size();i++) {
	       		HYDoctor.Doctor doctor=doctorList.get(i);
	       		byte[] byteValue=doctor.toByteArray();
	       		// Rows take the session user id as their first value rather than the doctor id, so
	       		// all rows from one call share that value.
	       		Object[] objects=new Object[]{userId,byteValue};
	       		sqlOperation.insert(SQLOperateImpl.INSERT_RECOMMEND_DOCTOR_SQL, objects);
	     	}
	    }
	}

	/**
	 * Pages through the full doctor list, which is held in HYAllDoctorCacheBean instead of the
	 * session cache.
	 */
	public static HYSenderResultModel senderAllDoc(
			final HYAllDoctorCacheBean cacheBean, String condition) {

		int cacheCount = cacheBean.doctorList.size();

		HYDoctor.AllDocRequest.Builder allDocBuilder = HYDoctor.AllDocRequest
				.newBuilder();

		if (condition != null) {
			allDocBuilder.setShowCondition(condition);
			LogUtils.e("condition:" + condition);
		}
		allDocBuilder.setOffset(cacheCount);

		HYDoctor.AllDocRequest allDocRequest = allDocBuilder.build();

		HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(
				allDocRequest);

		HYSenderResultModel resultModel = createSenderRequestModel(entity);

		HYSenderCallBack callBack = new HYSenderCallBack() {

			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				HYDoctor.AllDocResponse allDocResponse = (HYDoctor.AllDocResponse) task.responseEntity.entity;

				if (allDocResponse.getStatus() != 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = allDocResponse.getMsg();
					return false;
				} else if (allDocResponse.getDoctorCount() == 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = "没有找到符合条件的医生";
					task.responseEntity.errNo = -2;

					if (cacheBean.doctorList.size() == 0){
						sqlOperation.delete(SQLOperateImpl.DELETE_DOCTOR_SQL);
						return true;
					}else{
						return false;
					}
				} else {

					cacheBean.doctorList.addAll(allDocResponse.getDoctorList());

				}
				// The whole cached list is persisted again, subject to the PAGE_SIZE cap in
				// saveAllDoctorToDb.
				saveAllDoctorToDb(cacheBean.doctorList);
				return true;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}
		};

		senderService(resultModel, callBack, entity);

		return resultModel;

	}
	
	/**
	 * Writes at most Constants.PAGE_SIZE doctors after clearing the table; each row holds the
	 * doctor id, the serialized bytes and the relation type.
	 */
	private static void saveAllDoctorToDb(List<HYDoctor.Doctor> doctorList){
		
		if (sqlOperation == null || doctorList==null ){
	    	LogUtils.w("没有成功缓存doctor数据");
	    }else{
	    	sqlOperation.delete(SQLOperateImpl.DELETE_DOCTOR_SQL);
	       	for(int j=0;j<doctorList.size() && j<Constants.PAGE_SIZE;j++) {
	       		HYDoctor.Doctor doctor=doctorList.get(j);
	       		byte[] byteValue=doctor.toByteArray();
	       		Object[] objects=new Object[]{doctor.getId(),byteValue,doctor.getRelationType()};
	       		sqlOperation.insert(SQLOperateImpl.INSERT_DOCTOR_SQL, objects);
	     	}
	    }
	}

	/**
	 * Fetches a single doctor's profile; no offset, cache list or SQL table is involved.
	 */
	public static HYSenderResultModel senderDoctorInfo(
			final HYDoctorInfoCacheBean cacheBean, int doctorId) {
		HYDoctor.GetDoctorInfoRequest.Builder docInfoBuilder = HYDoctor.GetDoctorInfoRequest
				.newBuilder();

		docInfoBuilder.setDoctorId(doctorId);

		HYDoctor.GetDoctorInfoRequest docInfoRequest = docInfoBuilder.build();

		HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(
				docInfoRequest);

		HYSenderResultModel resultModel = createSenderRequestModel(entity);

		HYSenderCallBack callBack = new HYSenderCallBack() {

			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				HYDoctor.GetDoctorInfoResponse docInfoResponse = (HYDoctor.GetDoctorInfoResponse) task.responseEntity.entity;
				if (docInfoResponse.getStatus() != 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = docInfoResponse.getMsg();
					return false;
				} else {
					cacheBean.doctor = docInfoResponse.getDoctor();
					// The same profile is also stored on the session singleton, so on success both
					// cacheBean.doctor and doctorProfile hold the latest response.
					HYUserSessionCacheBean.shareInstance().doctorProfile=docInfoResponse.getDoctor();
				}

				return true;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}
		};

		senderService(resultModel, callBack, entity);

		return resultModel;

	}

}
