/*
 * Requests one page of the questions a doctor has already replied to and appends it to a view
 * cache. getMyRepliedQuestionList builds the request from the doctor id, an optional show
 * condition and an offset, and runs it through HYBusiness. It wraps the returned entity in a
 * result model and hands a callback to senderService, reached through HYQuestionSender. The
 * callback checks the response status and the question count before touching the cache.
 * saveAllQuestionToDb writes a capped slice of questions to the local database through a
 * SQLOperateImpl that is built statically.
 */
package com.j1.wireless.sender;

import android.content.Context;

import com.j1.healthcare.doctor.business.SQLOperateImpl;
import com.j1.healthcare.doctor.utils.AppContextObject;
import com.j1.healthcare.doctor.utils.Constants;
import com.j1.pb.model.HYDoctor.Doctor;
import com.j1.pb.model.HYQuestion.MyRepliedQuestionListRequest;
import com.j1.pb.model.HYQuestion.MyRepliedQuestionListResponse;
import com.j1.pb.model.HYQuestion.SingleQuestion;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.viewcache.HYRepliedQuestionCacheBean;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;

public class HYNewQuestionSender extends HYSender{
	
	private static SQLOperateImpl sqlOperation = null;
	static{
		// Built once when the class loads, from the application context; the save helper writes
		// nothing when it is null.
		AppContextObject.shareInstance();
		Context context = AppContextObject.appContext;
		sqlOperation = new SQLOperateImpl(context);
	}

	/**
	 * 得到我已经回复的问题列表
	 * @param cacheBean
	 * @param doctorId
	 * @param showCondition
	 * @return
	 */
	public static HYSenderResultModel getMyRepliedQuestionList(final HYRepliedQuestionCacheBean cacheBean, int doctorId,String showCondition) {
		// The offset is the number of questions already cached, so each call continues where the
		// last page ended: with 20 cached questions the request asks for questions from offset 20.
		final int cacheListSize = cacheBean.questionList.size();
		final MyRepliedQuestionListRequest.Builder repliedBuilder = MyRepliedQuestionListRequest.newBuilder();
		if(showCondition != null){
			repliedBuilder.setShowCondition(showCondition);
		}
		repliedBuilder.setDoctorId(doctorId);
		repliedBuilder.setOffset(cacheListSize);
		final MyRepliedQuestionListRequest repliedRequest = repliedBuilder.build();
		
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(repliedRequest);
		final HYSenderResultModel resultModel = createSenderRequestModel(requestEntity);
		HYSenderCallBack senderCallBack = new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				boolean success = false;
				final MyRepliedQuestionListResponse response = (MyRepliedQuestionListResponse)task.responseEntity.entity;
				// A non-zero status copies the server message into the error and returns false
				// without touching the cache. An empty page also returns false, but sets errNo to
				// -2, which the status branch does not set.
				if(response.getStatus() != 0){
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = response.getMsg();
				}else if(response.getQuestionListCount() == 0){  //没有数据时进行处理
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = "数据已经加载完毕.";
					task.responseEntity.errNo = -2;
				}else{
					cacheBean.questionList.addAll(response.getQuestionListList());
					success = true;
				}
				return success;
			}
			
			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}
		};
		
		HYQuestionSender.senderService(resultModel, senderCallBack, requestEntity);
		return resultModel;
	}
	
	/**
	 * 缓存all question到数据库
	 * @param questionList
	 * @param doctor
	 */
	private static void saveAllQuestionToDb(List<SingleQuestion> questionList, Doctor doctor){
		// Only a non-empty list replaces the stored rows, because the table is cleared before
		// inserting. A null or empty list logs a warning and keeps the old rows.
		if(sqlOperation != null && questionList != null && questionList.size() != 0){
			//删除全部已经存在的问题.
			sqlOperation.delete(SQLOperateImpl.DELETE_QUESTIONS_SQL);
			// Because of the i <= PAGE_SIZE bound, at most PAGE_SIZE + 1 questions from the head
			// of the list are stored. Each row holds the question id, the serialized question and
			// the serialized doctor, or null bytes when there is no doctor.
			for (int i = 0; i < questionList.size() && i <= Constants.PAGE_SIZE.intValue(); i++) {
				SingleQuestion question = questionList.get(i);
				byte[] questionValue = question.toByteArray();
				byte[] doctorValue = null;
				if(doctor == null){
					doctorValue = null;
				}else{
					doctorValue = doctor.toByteArray();
				}
				Object[] objects = {question.getId(), questionValue, doctorValue};
				sqlOperation.insert(SQLOperateImpl.INSERT_QUESTION_SQL, objects);
			}
		}else{
			LogUtils.w("没有成功缓存all question数据");
		}
		
	}
}
