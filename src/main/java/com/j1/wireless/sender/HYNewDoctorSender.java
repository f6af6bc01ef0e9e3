/*
 * Sends two doctor requests, an edit carrying a full Doctor message and a lookup by doctor id, and
 * on a zero status stores the returned doctor in the given cache bean. Each method builds the
 * protobuf request, wraps it with executeRequest, and creates the result model that it returns to
 * the caller. It then hands the model, the request and a callback to HYDoctorSender.senderService;
 * the callback runs when the reply arrives. A nonzero status puts a notice title and the server's
 * message on the response entity and returns false, leaving the cache unchanged.
 */
package com.j1.wireless.sender;

import com.j1.healthcare.doctor.business.SQLOperateImpl;
import com.j1.healthcare.doctor.utils.AppContextObject;
import com.j1.pb.model.HYDoctor.Doctor;
import com.j1.pb.model.HYDoctor.EditDoctorInfoRequest;
import com.j1.pb.model.HYDoctor.EditDoctorInfoResponse;
import com.j1.pb.model.HYDoctor.GetDoctorInfoRequest;
import com.j1.pb.model.HYDoctor.GetDoctorInfoResponse;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.viewcache.HYDoctorInfoCacheBean;

public class HYNewDoctorSender extends HYSender
{
	/**
	 * Not used in this class.
	 */
	private static SQLOperateImpl sqlOperation = new SQLOperateImpl(AppContextObject.shareInstance().appContext);
	/**
	 * 编辑医生信息
	 * @param cacheBean
	 * @param doctor
	 * @return
	 */
	public static HYSenderResultModel sendEditDoctor(final HYDoctorInfoCacheBean cacheBean, Doctor doctor)
	{
		EditDoctorInfoRequest.Builder builder = EditDoctorInfoRequest.newBuilder();
		builder.setDoctor(doctor);
		
		EditDoctorInfoRequest editDoctorRequest = builder.build();
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(editDoctorRequest);
		
		HYSenderResultModel resultModel = createSenderRequestModel(requestEntity);
		
		HYSenderCallBack senderCallBack = new HYSenderCallBack()
		{			
			public boolean senderSuccess(HYReceiveTask receive)
			{
				EditDoctorInfoResponse response = (EditDoctorInfoResponse)receive.responseEntity.entity;
				
				if (response.getStatus() != 0) {
					receive.responseEntity.errorTitle = "提示";
					receive.responseEntity.errorInfo = response.getMsg();
					return false;
				}
				
				// The cache takes the doctor returned by the server, not the argument that was
				// sent, so any values the server changes appear in the cache.
				cacheBean.doctor = response.getDoctor();
				
				return true;
			}
			
			public boolean senderFailure(HYReceiveTask receive)
			{
				return false;
			}
		};
		
		HYDoctorSender.senderService(resultModel, senderCallBack, requestEntity);

		return resultModel;
	}

		
	public static HYSenderResultModel senderDoctorInfo(final HYDoctorInfoCacheBean cacheBean,int doctorId){
		
		GetDoctorInfoRequest.Builder builder = GetDoctorInfoRequest.newBuilder();
		builder.setDoctorId(doctorId);	
		GetDoctorInfoRequest doctorRequest = builder.build();
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(doctorRequest);
		
		// Unlike sendEditDoctor, this method calls createSenderRequestModel through
		// HYDoctorSender.
		HYSenderResultModel resultModel = HYDoctorSender.createSenderRequestModel(requestEntity);
		
		HYSenderCallBack senderCallBack = new HYSenderCallBack()
		{			

			public boolean senderSuccess(HYReceiveTask receive)
			{
				GetDoctorInfoResponse response = (GetDoctorInfoResponse)receive.responseEntity.entity;
				
				if (response.getStatus() != 0) {
					receive.responseEntity.errorTitle = "提示";
					receive.responseEntity.errorInfo = response.getMsg();
					return false;
				}
				
				// The lookup overwrites the same cache field as the edit, so whichever reply
				// arrives last decides the cached doctor.
				cacheBean.doctor = response.getDoctor();
				
				return true;
			}
			
			public boolean senderFailure(HYReceiveTask receive)
			{
				return false;
			}
		};
		
		HYDoctorSender.senderService(resultModel, senderCallBack, requestEntity);
		return resultModel;	
	}
}
