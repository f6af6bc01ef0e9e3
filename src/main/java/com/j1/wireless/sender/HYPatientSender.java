/*
 * Loads one page of a doctor's patients and appends it to HYPatientListCacheBean. getPatientList
 * sends the doctor id with an offset and wraps the request entity in a result model. It registers
 * a callback through senderService; the callback decides success from the response status and the
 * size of the returned list.
 */
package com.j1.wireless.sender;

import com.j1.pb.model.HYUser.PatientListRequest;
import com.j1.pb.model.HYUser.PatientListResponse;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.viewcache.HYPatientListCacheBean;

public class HYPatientSender extends HYSender {

	/**
	 * 得到患者列表
	 * @param cacheBean
	 * @param doctorId
	 * @return
	 */
	public static HYSenderResultModel getPatientList(final HYPatientListCacheBean cacheBean, Integer doctorId) {
		// Paging uses the cache size: with 15 patients already cached, the request asks for
		// patients from offset 15.
		final int offset = cacheBean.patientList.size();
		final PatientListRequest.Builder patientListBuilder = PatientListRequest.newBuilder();
		patientListBuilder.setDoctorId(doctorId);
		patientListBuilder.setOffset(offset);
		final PatientListRequest patientListRequest = patientListBuilder.build();
		
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(patientListRequest);
		final HYSenderResultModel resultModel = createSenderRequestModel(requestEntity);
		HYSenderCallBack senderCallBack = new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				boolean success = false;
				final PatientListResponse response = (PatientListResponse)task.responseEntity.entity;
				// Only a zero status with a non-empty list counts as success. An empty list sets
				// errNo to -2 and leaves the cache unchanged.
				if(response.getStatus() != 0){
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = response.getMsg();
				}else if(response.getPatientListCount() == 0){  //没有数据时进行处理
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = "没有找到患者信息";
					task.responseEntity.errNo = -2;
				}else{
					// The page is appended, not swapped in.
					cacheBean.patientList.addAll(response.getPatientListList());
					success = true;
				}
				return success;
			}
			
			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}
		};
		
		senderService(resultModel, senderCallBack, requestEntity);
		return resultModel;
	}
}
