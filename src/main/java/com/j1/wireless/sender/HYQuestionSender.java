/*
 * Sends the question-related requests: the general question feed, a user's own questions, a
 * patient's questions, question details with paged answers, departments, and posting of questions
 * and answers. Each public method builds a protobuf request and runs it through
 * HYBusiness.shareInstance().executeRequest. It then wraps the entity with
 * createSenderRequestModel and hands a callback to senderService. A callback returns true only for
 * a zero status and, for paged lists, either returned data or a still-empty cache. Pages are
 * appended to a cache bean whose size becomes the next offset. The private save helpers share one
 * static SQLOperateImpl, and each clears its table before inserting.
 */
package com.j1.wireless.sender;

import android.content.Context;

import com.j1.healthcare.doctor.business.SQLOperateImpl;
import com.j1.healthcare.doctor.utils.AppContextObject;
import com.j1.healthcare.doctor.utils.Constants;
import com.j1.healthcare.doctor.utils.StringUtils;
import com.j1.pb.model.HYDoctor.Doctor;
import com.j1.pb.model.HYQuestion.AllQuestionRequest;
import com.j1.pb.model.HYQuestion.AllQuestionResponse;
import com.j1.pb.model.HYQuestion.Department;
import com.j1.pb.model.HYQuestion.GetDepartmentRequest;
import com.j1.pb.model.HYQuestion.GetDepartmentResponse;
import com.j1.pb.model.HYQuestion.GetMyQuestionRequest;
import com.j1.pb.model.HYQuestion.GetMyQuestionResponse;
import com.j1.pb.model.HYQuestion.GetQuestionDetailRequest;
import com.j1.pb.model.HYQuestion.GetQuestionDetailResponse;
import com.j1.pb.model.HYQuestion.PostAnswerRequest;
import com.j1.pb.model.HYQuestion.PostAnswerResponse;
import com.j1.pb.model.HYQuestion.PostQuestionRequest;
import com.j1.pb.model.HYQuestion.PostQuestionResponse;
import com.j1.pb.model.HYQuestion.SingleAnswer;
import com.j1.pb.model.HYQuestion.SingleQuestion;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.viewcache.HYAllQuesCacheBean;
import com.j1.wireless.viewcache.HYPatientQuestionListCacheBean;
import com.j1.wireless.viewcache.HYPostQuesCacheBean;
import com.j1.wireless.viewcache.HYQuesDetailCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;

public class HYQuestionSender extends HYSender{

	/**
	 * Created once at class load from the application context. It is shared by the save helpers
	 * and by the empty-page branches that clear the my-question table; the helpers skip writing
	 * when it is null.
	 */
	private static SQLOperateImpl sqlOperation = null;
	static{
		AppContextObject.shareInstance();
		Context context = AppContextObject.appContext;
		sqlOperation = new SQLOperateImpl(context);
	}

	// 获得全部问题
	public static HYSenderResultModel senderAllQues(final HYAllQuesCacheBean cacheBean, final boolean filter) {
		final int cacheListSize = cacheBean.questionList.size();
		final AllQuestionRequest.Builder allquesBuilder = AllQuestionRequest.newBuilder();
		// The department filter is added only when filter is true and the session holds a doctor
		// profile with a non-blank department. Otherwise the request is unfiltered, yet the
		// empty-result message below still follows the filter flag.
		if(filter==true && 
			HYUserSessionCacheBean.shareInstance().doctorProfile!=null &&
			StringUtils.isNotBlank(HYUserSessionCacheBean.shareInstance().doctorProfile.getDepartment())){
			allquesBuilder.setDepartment(HYUserSessionCacheBean.shareInstance().doctorProfile.getDepartment());
		}

		// The offset equals the cached question count, so repeated calls page forward through the
		// feed.
		allquesBuilder.setOffset(cacheListSize);
		final AllQuestionRequest allQuesRequest = allquesBuilder.build();
		
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(allQuesRequest);
		final HYSenderResultModel resultModel = createSenderRequestModel(requestEntity);
		HYSenderCallBack senderCallBack = new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				boolean success = false;
				
				final AllQuestionResponse allquesResponse = (AllQuestionResponse)task.responseEntity.entity;
				// Status is checked before the count, so an error response never reaches the cache
				// or the database.
				if(allquesResponse.getStatus() != 0){
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = allquesResponse.getMsg();
				}else if(allquesResponse.getQuestionCount() == 0){  //没有数据时进行处理
					task.responseEntity.errorTitle = "提示";
					if(filter){
						task.responseEntity.errorInfo = "没有找到我的科室相关问题";
					}else{
						task.responseEntity.errorInfo = "没有找到问题";
					}
					
					task.responseEntity.errNo = -2;
					//重置医生信息
					if(cacheBean.questionList.size() == 0){
						cacheBean.myDoctor = allquesResponse.getDoctor();
						saveAllQuestionToDb(cacheBean.questionList, cacheBean.myDoctor);
						success = true;
					}
					
				}else{
					// The page is appended before saving, so the database is rewritten from the
					// start of the whole cached list, not just this page.
					cacheBean.questionList.addAll(allquesResponse.getQuestionList());
					cacheBean.myDoctor = allquesResponse.getDoctor();
					saveAllQuestionToDb(cacheBean.questionList, cacheBean.myDoctor);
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
	
	/**
	 * 缓存allquestion到本地数据库
	 * @param questionList
	 * @param doctor
	 */
	private static void saveAllQuestionToDb(List<SingleQuestion> questionList, Doctor doctor){
		// Only null is rejected here. An empty list passes, so the table is cleared and left
		// empty, which is what the first-load branch above relies on.
		if(sqlOperation != null && questionList != null){
			sqlOperation.delete(SQLOperateImpl.DELETE_QUESTIONS_SQL);
			// The i <= PAGE_SIZE bound keeps at most PAGE_SIZE + 1 questions from the head of the
			// list. If PAGE_SIZE were 10 and 35 questions were cached, entries 0 through 10 would
			// be written.
			for (int i = 0; i < questionList.size()&&i<= Constants.PAGE_SIZE.intValue(); i++) {
				SingleQuestion question = questionList.get(i);
				byte[] questionValue = question.toByteArray();
				// The doctor is serialized inside the loop, so every row carries its own copy of
				// the doctor bytes, or null when there is no doctor.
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

	/**
	 * 发布问题
	 * @param cacheBean
	 * @return
	 */
	public static HYSenderResultModel senderPostQuestion(final HYPostQuesCacheBean cacheBean){
		// Each optional field is copied only when set. Null strings, an age of -1 and a null cache
		// bean all leave the matching request fields unset.
		final PostQuestionRequest.Builder postquesBuilder = PostQuestionRequest.newBuilder();
		if(cacheBean != null){
			if(cacheBean.quesInfo != null){
				postquesBuilder.setQuestionInfo(cacheBean.quesInfo);
			}
			if(cacheBean.sex != null){
				postquesBuilder.setSex(cacheBean.sex);
			}
			if(cacheBean.age != -1){
				postquesBuilder.setAge(cacheBean.age);
			}
			if(cacheBean.department != null){
				postquesBuilder.setDepartment(cacheBean.department);
			}
			if (cacheBean.quesImg != null) {
				postquesBuilder.setQuestionImg(cacheBean.quesImg);
			}
		}
		
		final PostQuestionRequest postquesRequest = postquesBuilder.build();
		
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(postquesRequest);
		final HYSenderResultModel resultModel = createSenderRequestModel(requestEntity);
		HYSenderCallBack senderCallBack = new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				boolean success = false;
				
				final PostQuestionResponse postquesResponse = (PostQuestionResponse)task.responseEntity.entity;
				// Posting changes no cache. Success reflects only a zero status, and a non-zero
				// status surfaces the server message.
				if(postquesResponse.getStatus() != 0){
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = postquesResponse.getMsg();
				}else{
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
	
	/**
	 * 获得个人问题
	 * @param cacheBean
	 * @return
	 */
	public static HYSenderResultModel senderMyQues(final HYUserSessionCacheBean cacheBean, int userId, String condition){
		// The user's own questions are paged by the size of myQuestionList held in the session
		// cache.
		final int cacheListSize = cacheBean.myQuestionList.size();
		final GetMyQuestionRequest.Builder myQuesReBuilder = GetMyQuestionRequest.newBuilder();
		myQuesReBuilder.setUserId(userId);
		if(condition != null){
			myQuesReBuilder.setShowCondition(condition);
		}
		myQuesReBuilder.setOffset(cacheListSize);
		
		final GetMyQuestionRequest myQuesRequest = myQuesReBuilder.build();
		
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(myQuesRequest);
		final HYSenderResultModel resultModel = createSenderRequestModel(requestEntity);
		HYSenderCallBack senderCallBack = new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				boolean success = false;
				
				final GetMyQuestionResponse myQuesResponse = (GetMyQuestionResponse)task.responseEntity.entity;
				if(myQuesResponse.getStatus() != 0){
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = myQuesResponse.getMsg();
				}else if(myQuesResponse.getQuestionCount() == 0){  //没有数据时进行处理
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = "数据已经加载完毕.";
					task.responseEntity.errNo = -2;
					// When nothing is cached yet, the stored my-question rows are deleted and the
					// empty result counts as success. A later empty page returns false and leaves
					// the database as it is.
					if(cacheBean.myQuestionList.size() == 0){
						sqlOperation.delete(SQLOperateImpl.DELETE_MYQUESTION_SQL);
						success = true;
					}

				}else{
					// After appending, the whole list is written back through saveMyQuestionToDb,
					// which caps the rows at PAGE_SIZE + 1.
					cacheBean.myQuestionList.addAll(myQuesResponse.getQuestionList());
					saveMyQuestionToDb(cacheBean.myQuestionList);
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
	
	
	/**
	 * Sends the same GetMyQuestionRequest as senderMyQues for the given user id, but pages through
	 * HYPatientQuestionListCacheBean instead of the session cache.
	 */
	public static HYSenderResultModel senderPatientQuestionList(final HYPatientQuestionListCacheBean cacheBean, int userId, String condition){
		final int cacheListSize = cacheBean.questionList.size();
		final GetMyQuestionRequest.Builder myQuesReBuilder = GetMyQuestionRequest.newBuilder();
		myQuesReBuilder.setUserId(userId);
		if(condition != null){
			myQuesReBuilder.setShowCondition(condition);
		}
		myQuesReBuilder.setOffset(cacheListSize);
		
		final GetMyQuestionRequest myQuesRequest = myQuesReBuilder.build();
		
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(myQuesRequest);
		final HYSenderResultModel resultModel = createSenderRequestModel(requestEntity);
		HYSenderCallBack senderCallBack = new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				boolean success = false;
				
				final GetMyQuestionResponse myQuesResponse = (GetMyQuestionResponse)task.responseEntity.entity;
				if(myQuesResponse.getStatus() != 0){
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = myQuesResponse.getMsg();
				}else if(myQuesResponse.getQuestionCount() == 0){  //没有数据时进行处理
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = "数据已经加载完毕.";
					task.responseEntity.errNo = -2;
					// An empty first page deletes the shared my-question table that senderMyQues
					// fills. Non-empty pages below are kept only in memory and are not written to
					// it.
					if(cacheBean.questionList.size() == 0){
						sqlOperation.delete(SQLOperateImpl.DELETE_MYQUESTION_SQL);
						success = true;
					}

				}else{
					cacheBean.questionList.addAll(myQuesResponse.getQuestionList());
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
	
	
	/**
	 * 保存myquestion 到数据库
	 * @param questionList
	 */
	private static void saveMyQuestionToDb(List<SingleQuestion> questionList){
		// Rows hold only the question id and the serialized question. A null list or a missing
		// SQLOperateImpl logs a warning and leaves the existing rows.
		if(sqlOperation != null && questionList != null){
			//先删除数据里面的问题.
			sqlOperation.delete(SQLOperateImpl.DELETE_MYQUESTION_SQL);
			for (int i = 0; i < questionList.size() && i <= Constants.PAGE_SIZE.intValue(); i++) {
				SingleQuestion question = questionList.get(i);
				byte[] questionByte = question.toByteArray();
				sqlOperation.insert(SQLOperateImpl.INSERT_MYQUESTION_SQL, new Object[]{question.getId(), questionByte});
			}
		}else{
			LogUtils.w("没有成功缓存 my question数据");
		}
	}
	
	/**
	 * 获得问题详情
	 * @param cacheBean
	 * @param questionId
	 * @return
	 */
	public static HYSenderResultModel senderQuesDetail(final HYQuesDetailCacheBean cacheBean, int questionId){
		// Paging here counts answers, not questions: with 5 answers cached, the request asks for
		// answers of the given question from offset 5.
		final int cacheListSize = cacheBean.answerList.size();
		final GetQuestionDetailRequest.Builder  quesDetailBuilder= GetQuestionDetailRequest.newBuilder();
		quesDetailBuilder.setQuestionId(questionId);
        quesDetailBuilder.setOffset(cacheListSize);
		final GetQuestionDetailRequest quesDetailRequest = quesDetailBuilder.build();
		
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(quesDetailRequest);
		final HYSenderResultModel resultModel = createSenderRequestModel(requestEntity);
		HYSenderCallBack senderCallBack = new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				boolean success = false;
				
				final GetQuestionDetailResponse quesDetailResponse = (GetQuestionDetailResponse)task.responseEntity.entity;
				if(quesDetailResponse.getStatus() != 0){
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = quesDetailResponse.getMsg();
				}else if(quesDetailResponse.getAnswerCount() == 0){  //没有数据时进行处理
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = "数据已经加载完毕.";
					task.responseEntity.errNo = -2;
					// On a first load with no answers, the question is still stored in the cache
					// bean and the detail table is cleared. saveAllAnswerToDb inserts one row per
					// answer, so it writes none.
					if(cacheBean.answerList.size() == 0){
						cacheBean.singleQuestion = quesDetailResponse.getQuestion();
						saveAllAnswerToDb(cacheBean.answerList, cacheBean.singleQuestion);
						success = true;
					}
					
				}else{
					cacheBean.answerList.addAll(quesDetailResponse.getAnswerList());
					// The question is replaced on each non-empty page, so the cache holds the copy
					// from the latest response.
					cacheBean.singleQuestion = quesDetailResponse.getQuestion();
					saveAllAnswerToDb(cacheBean.answerList, cacheBean.singleQuestion);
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
	
	/**
	 * 缓存问题详情 question 和 answer
	 * @param answerList
	 * @param question
	 */
	private static void saveAllAnswerToDb(List<SingleAnswer> answerList, SingleQuestion question){
		// The delete statement runs before the inserts and takes no question id as a parameter.
		// Rows are written only when both the list and the question are non-null.
		if(sqlOperation != null && answerList != null && question != null){
			//先删除已经缓存的问题详情数据
			sqlOperation.delete(SQLOperateImpl.DELETE_QUESTION_DETAIL_SQL);
			// Writes one row per answer, at most PAGE_SIZE + 1 rows. Each row repeats the question
			// id and the serialized question beside the answer bytes, and the question is
			// reserialized on every iteration.
			for (int i = 0; i < answerList.size() && i <= Constants.PAGE_SIZE.intValue(); i++) {
				SingleAnswer answer = answerList.get(i);
				byte[] answerByte = answer.toByteArray(); //答案详情
				byte[] questionByte = question.toByteArray();  //问题详情
				int questionId = question.getId();  //问题id
				Object[] objects = {questionId, questionByte, answerByte};
				sqlOperation.insert(SQLOperateImpl.INSERT_QUESTION_DETAIL_SQL, objects);
			}
		}else{
			LogUtils.w("没有成功缓存 single question数据");
		}
	}
	
	/**
	 * Requests the department list without offset or paging, and appends the response to the
	 * session's department list.
	 */
	public static HYSenderResultModel senderDepartment(final HYUserSessionCacheBean cacheBean){
		final GetDepartmentRequest.Builder departmentBuilder = GetDepartmentRequest.newBuilder();
		final GetDepartmentRequest departmentRequest = departmentBuilder.build();
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(departmentRequest);
		final HYSenderResultModel resultModel = createSenderRequestModel(requestEntity);
		HYSenderCallBack senderCallBack = new HYSenderCallBack(){
			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				boolean succ = false;
				final GetDepartmentResponse departmentResponse=(GetDepartmentResponse) task.responseEntity.entity;
				if(departmentResponse.getStatus() != 0){
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = departmentResponse.getMsg();
				}else {
					// There is no empty-result branch: a zero status with no departments still
					// counts as success and rewrites the table from the cached list.
					cacheBean.departmentList.addAll(departmentResponse.getDepartmentListList());
					saveDepartmentToDb(cacheBean.departmentList);
					succ = true;
				}
				return succ;
			}
			
			@Override
			public boolean senderFailure(HYReceiveTask task){return false;}
		};
		senderService(resultModel, senderCallBack, requestEntity);
		return resultModel;
	}
	
	/**
	 * 缓存科室到数据库
	 * @param departmentList
	 */
	private static void saveDepartmentToDb(List<Department> departmentList){
		// Departments are saved without a PAGE_SIZE cap, one row per department holding only its
		// serialized bytes.
		if(sqlOperation != null && departmentList != null){
			//清空掉全部科室
			sqlOperation.delete(SQLOperateImpl.DELETE_DEPARTMENT_SQL);
			for (Department department : departmentList) {
				byte[] departmentByte = department.toByteArray();
				sqlOperation.insert(SQLOperateImpl.INSERT_DEPARTMENT_SQL, new Object[]{departmentByte});
			}
		}else{
			LogUtils.w("没有成功缓存 department数据");
		}
	}
	
	/**
	 * 发布回答
	 * @param cacheBean
	 * @return
	 */
	public static HYSenderResultModel postAnswerRequest(final HYQuesDetailCacheBean cacheBean){
		final PostAnswerRequest.Builder requestBuilder = PostAnswerRequest.newBuilder();
		if(cacheBean != null){
			// A non-null cacheBean must carry a non-null answerInfo whose msgId parses as a
			// decimal int. Otherwise Integer.valueOf throws NumberFormatException before any
			// request is sent.
			requestBuilder.setAnswer(cacheBean.answerInfo);
			//这里将MsgId偷换为QuestionId
			requestBuilder.setQuestionId(Integer.valueOf(cacheBean.answerInfo.getMsgId()));
		}
		
		final PostAnswerRequest postAnswerRequest = requestBuilder.build();
		
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(postAnswerRequest);
		final HYSenderResultModel resultModel = createSenderRequestModel(requestEntity);
		HYSenderCallBack senderCallBack = new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				boolean success = false;
				
				final PostAnswerResponse postAnswerResponse = (PostAnswerResponse)task.responseEntity.entity;
				// Success reflects only a zero status; the posted answer is not added to
				// answerList or the database here.
				if(postAnswerResponse.getStatus() != 0){
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = postAnswerResponse.getMsg();
				}else{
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
