/*
 * Builds protobuf chat requests, submits each through HYBusiness.executeRequest and
 * HYSender.senderService, and returns the HYSenderResultModel straight away. The response is
 * handled in an anonymous HYSenderCallBack that copies results onto the caller's cache bean. A
 * non-zero status puts the server's message into errorInfo and returns false. The two paged calls,
 * sendChatRecord and sendMyConsult, use the bean's list size as the offset and keep the local
 * database in step through a shared static SQLOperateImpl. receiverMsg sends nothing: it registers
 * a listener for pushed SendMsgRequest messages.
 */
package com.j1.wireless.sender;

import android.content.Context;

import com.j1.healthcare.doctor.business.SQLOperateImpl;
import com.j1.healthcare.doctor.utils.AppContextObject;
import com.j1.healthcare.doctor.utils.Constants;
import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYDoctor;
import com.j1.pb.model.HYHome;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYBusinessController;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.viewcache.HYGetOrderIdCacheBean;
import com.j1.wireless.viewcache.HYMsgCacheBean;
import com.j1.wireless.viewcache.HYShakeCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.j1.wireless.viewcache.HYWaitDocWithIdCacheBean;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;

public class HYChatSender extends HYSender {

	/**
	 * One SQL helper is shared by every method and built once, when the class loads. The save
	 * helpers check it for null, but the empty-page branch in sendMyConsult calls it directly.
	 */
	private static SQLOperateImpl sqlOperation;
	static {
		// shareInstance() is called before the static appContext is read, and the helper is built
		// from whatever context is in place after that call.
		AppContextObject.shareInstance();
		Context appContext = AppContextObject.appContext;
		sqlOperation = new SQLOperateImpl(appContext);
	}

	/**
	 * Requests the next page of one conversation's history. The user, target and order ids are
	 * each left out of the request when they equal -1, which the code treats as unset.
	 */
	public static HYSenderResultModel sendChatRecord(final HYMsgCacheBean cacheBean) {
		HYChat.ChatRecordRequest.Builder builder = HYChat.ChatRecordRequest.newBuilder();
		// The id is derived only when none is cached and both user ids are set. It is kept on the
		// bean, so the callback below saves under this derived value too.
		String msgId = cacheBean.msgId;
		if (msgId == null) {
			if (cacheBean.userId != -1 && cacheBean.toId != -1) {
				msgId = cacheBean.msgId = getMsgId(cacheBean.userId, cacheBean.toId);
			}
		}
		if (msgId != null) {
			builder.setMsgId(msgId);
		}
		if (cacheBean.userId != -1) {
			builder.setFromId(cacheBean.userId);
		}
		if (cacheBean.toId != -1) {
			builder.setToId(cacheBean.toId);
		}
		if (cacheBean.orderId != -1) {
			builder.setOrderId(cacheBean.orderId);
		}
		// The offset is the number of records already held, so with 20 records cached the server
		// is asked for records from position 20 onward. The bean's list must therefore only ever
		// grow through this callback.
		builder.setOffset(cacheBean.msgList.size());
		HYChat.ChatRecordRequest request = builder.build();
		HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
		HYSenderResultModel resultModel = HYSender.createSenderRequestModel(entity);
		HYSenderCallBack callBack = new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask receiveTask) {
				boolean flag = false;
				HYChat.ChatRecordResponse response = (HYChat.ChatRecordResponse) receiveTask.responseEntity.entity;
				if (response.getStatus() != 0) {
					receiveTask.responseEntity.errorTitle = "提示";
					receiveTask.responseEntity.errorInfo = response.getMsg();
				}
				else if (response.getMsgListCount() == 0) {
					receiveTask.responseEntity.errorTitle = "提示";
					receiveTask.responseEntity.errorInfo = "数据已经加载完毕.";
					// 已经加载到最后一页数据
					receiveTask.responseEntity.errNo = -2;
					// 如果已经下拉到最后一页则存入数据库表
					if (cacheBean.msgList.size() == 0) {
						// This runs only when the very first page is empty. Saving the empty list
						// deletes the stored rows for this user and msgId and inserts none, which
						// leaves the table matching the server.
						cacheBean.doctor = response.getDoctor();
						saveChatRecordToDb(cacheBean.msgList, cacheBean.userId, cacheBean.msgId, cacheBean.orderId, cacheBean.doctor);
						flag = true;
					}
				}
				else {
					flag = true;
					// The page is appended before saving, and the whole list is then rewritten,
					// not just the new page.
					cacheBean.msgList.addAll(response.getMsgListList());
					cacheBean.doctor = response.getDoctor();
					// 成功获取到数据存入数据库
					saveChatRecordToDb(cacheBean.msgList, cacheBean.userId, cacheBean.msgId, cacheBean.orderId, cacheBean.doctor);
				}
				return flag;
			}

			@Override
			public boolean senderFailure(HYReceiveTask receiveTask) {
				return false;
			}
		};
		HYSender.senderService(resultModel, callBack, entity);
		return resultModel;
	}

	// ----------保存聊天记录到数据库------------------------------------
	private static void saveChatRecordToDb(List<HYChat.MessageRecord> msgRecords, int userId, String msgId, int orderId, HYDoctor.Doctor doctor) {
		// The method replaces the stored history for the pair of userId and msgId. It deletes
		// first, then inserts one row per record, each carrying the serialized doctor beside the
		// record bytes.
		if (sqlOperation == null || msgRecords == null) {
			LogUtils.w("没有成功缓存  chat record 数据");
			return;
		}
		
		sqlOperation.delete(SQLOperateImpl.DELETE_MYCHATRECORD, new Object[] { Integer.valueOf(userId), msgId });
		
		for (int i = 0; i < msgRecords.size(); i++) {
			// The test is i > PAGE_SIZE, not >=, so up to PAGE_SIZE + 1 records are written. If
			// PAGE_SIZE were 20, indexes 0 through 20 would give 21 rows. Anything past that is
			// kept only in memory.
			if (i > Constants.PAGE_SIZE.intValue()) {
				break;
			}
			HYChat.MessageRecord msgRecord = msgRecords.get(i);
			byte[] recordByte = msgRecord.toByteArray();
			Object[] objects = new Object[] { userId, orderId, msgId, doctor.toByteArray(), recordByte };
			sqlOperation.insert(SQLOperateImpl.INSERT_MYCHATRECORD, objects);
		}
	}

	/**
	 * Puts the smaller id first so that both sides of a conversation derive the same id. For
	 * example, (7, 3) and (3, 7) both give "3_7", and equal ids give "5_5".
	 */
	private static String getMsgId(int userId, int doctorId) {
		String msgId;
		if (userId > doctorId) {
			msgId = String.valueOf(doctorId) + "_" + userId;
		}
		else {
			msgId = String.valueOf(userId) + "_" + doctorId;
		}
		return msgId;
	}

	/**
	 * A null bean still sends a request, with no fields set. The callback reads cacheBean, so in
	 * practice callers pass a bean.
	 */
	public static HYSenderResultModel sendMsg(final HYMsgCacheBean cacheBean) {
		HYChat.SendMsgRequest.Builder builder = HYChat.SendMsgRequest.newBuilder();
		if (cacheBean != null) {
			if (cacheBean.toId != -1) {
				builder.setToId(cacheBean.toId);
			}
			if (cacheBean.userId != -1) {
				builder.setFromId(cacheBean.userId);
			}
			if (cacheBean.sendMsg != null) {
				builder.setMsg(cacheBean.sendMsg);
			}
		}
		HYChat.SendMsgRequest request = builder.build();
		HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
		HYSenderResultModel resultModel = HYSender.createSenderRequestModel(entity);
		HYSenderCallBack callBack = new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask receiveTask) {
				boolean flag = false;
				HYChat.SendMsgResponse response = (HYChat.SendMsgResponse) receiveTask.responseEntity.entity;
				if (response.getStatus() != 0) {
					receiveTask.responseEntity.errorTitle = "提示";
					receiveTask.responseEntity.errorInfo = response.getMsg();
				}
				else {
					flag = true;
					// 成功發送消息後再更新自己的消息首頁
					saveMsgToHomeSessionDb(cacheBean.sendMsg, cacheBean.patientName, cacheBean.patientIcon);
				}
				return flag;
			}

			@Override
			public boolean senderFailure(HYReceiveTask receiveTask) {
				return false;
			}
		};
		HYSender.senderService(resultModel, callBack, entity);
		return resultModel;
	}

	// ------------保存消息首页---------------------------------------------
	private static void saveMsgToHomeSessionDb(HYChat.MessageInfo msg, String title, String patientIcon) {
		if (sqlOperation == null || msg == null) {
			LogUtils.w("没有成功缓存 msg数据到Homesession 数据库");
			return;
		}

		HYHome.HomeSession.Builder consultBuilder = HYHome.HomeSession.newBuilder();
		consultBuilder.setAction(HYHome.HomeSessionType.Consult);

		if (title != null)
			consultBuilder.setTitle(title);

		// 设置内容
		int msgType = msg.getMsgType().getNumber();
		switch (msgType) {
			case HYChat.MsgType.text_VALUE:
				consultBuilder.setContent(msg.getMsgValue());
				break;
			case HYChat.MsgType.image_VALUE:
				consultBuilder.setContent("[图片]");
				break;
			case HYChat.MsgType.voice_VALUE:
				consultBuilder.setContent("[语音]");
				break;
			default:
				consultBuilder.setContent("");
				break;
		}

		consultBuilder.setTimeStamp(msg.getCreateDate());
		if (patientIcon != null)
			consultBuilder.setIconUrl(patientIcon);
		consultBuilder.setMsgId(msg.getMsgId());
		// The order id is stored as its decimal string in businessId.
		consultBuilder.setBusinessId(String.valueOf(msg.getOrderId()));
		HYHome.HomeSession consultSession = consultBuilder.build();

		// 删除原先旧数据
		sqlOperation.delete(SQLOperateImpl.DELETE_HOME_WITH_ID_TYPE_SQL, new String[] { consultSession.getMsgId(), String.valueOf(consultSession.getAction().getNumber()) });
		
		// 插入一条新数据
		Object[] objects = new Object[] {HYUserSessionCacheBean.shareInstance().user.getId(), consultSession.getMsgId(), consultSession.toByteArray(), consultSession.getAction().getNumber(), 1, 0 };
		
		sqlOperation.insert(SQLOperateImpl.INSERT_HOME_SQL, objects);
	}

	/**
	 * Registers with HYBusinessController instead of sending a request. Each pushed SendMsgRequest
	 * is checked, and only a message for this bean's conversation is stored in receiveMsg and
	 * reported as true.
	 */
	public static HYReceiveResultModel receiverMsg(final HYMsgCacheBean msgCacheBean) {
		HYReceiveResultModel resultModel = new HYReceiveResultModel(HYChat.SendMsgRequest.class);
		HYBusinessController.shareInstance().addReceiveWithResultModel(resultModel, new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask receiveTask) {
				boolean flag = false;
				HYChat.SendMsgRequest sendMsgRequest = (HYChat.SendMsgRequest) receiveTask.responseEntity.entity;
				HYChat.MessageInfo msgInfo = sendMsgRequest.getMsg();
				String msgId = msgInfo.getMsgId();
				// Messages with malformed ids are dropped before the comparison, so they never
				// reach the bean.
				if (getValidMsgId(msgId) == false) {
					// 无效的msgid,直接丢弃
					LogUtils.w("inValid msgid,already thown away !");
					return flag;
				}

				// A message for another conversation leaves the bean unchanged and returns false.
				if (msgId.equals(msgCacheBean.msgId) == false) {
					// 本地不是要发送的msgid
				}
				else {
					flag = true;
					msgCacheBean.receiveMsg = sendMsgRequest.getMsg();
				}
				return flag;
			}

			@Override
			public boolean senderFailure(HYReceiveTask receiveTask) {
				return false;
			}
		});
		return resultModel;
	}

	/**
	 * Accepts the literal "1", or an id of at least three characters that splits on "_" into
	 * exactly two parts. "3_7" passes and "37" fails. "a__b" splits into three parts and fails.
	 * "_7" gives ["", "7"] and passes, because String.split keeps leading empty strings and drops
	 * only trailing ones.
	 */
	private static boolean getValidMsgId(String msgId) {
		boolean flag = false;
		if (msgId == null || msgId.length() == 0)
			return flag;

		if (msgId.equals("1")) {
			flag = true;
		}
		else {
			if (msgId.length() >= 3) {
				String[] ids = msgId.split("_");
				if (ids != null && ids.length == 2)
					flag = true;
			}
		}

		return flag;
	}

	/**
	 * Asks the server whether this patient may chat with this doctor. On success the returned
	 * order id is stored on the bean as an Integer.
	 */
	public static HYSenderResultModel chatVerify(final HYGetOrderIdCacheBean cacheBean, int patientId, int doctorId) {
		HYChat.ChatVerifyRequest.Builder builder = HYChat.ChatVerifyRequest.newBuilder();
		builder.setDoctorId(doctorId);
		builder.setPatientId(patientId);
		HYChat.ChatVerifyRequest request = builder.build();
		HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
		HYSenderResultModel resultModel = HYSender.createSenderRequestModel(entity);
		HYSenderCallBack callBack = new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask receiveTask) {
				boolean flag = false;
				HYChat.ChatVerifyResponse response = (HYChat.ChatVerifyResponse) receiveTask.responseEntity.entity;
				if (response.getStatus() != 0) {
					receiveTask.responseEntity.errorTitle = "提示";
					receiveTask.responseEntity.errorInfo = response.getMsg();
				}
				else {
					flag = true;
					cacheBean.orderId = Integer.valueOf(response.getOrderId());
				}
				return flag;
			}

			@Override
			public boolean senderFailure(HYReceiveTask receiveTask) {
				return false;
			}
		};
		HYSender.senderService(resultModel, callBack, entity);
		return resultModel;
	}

	/**
	 * Pages through the user's consult list, with condition as an optional filter. As with chat
	 * records, the offset is the number of consults already cached.
	 */
	public static HYSenderResultModel sendMyConsult(final HYUserSessionCacheBean cacheBean, int userId, String condition) {
		HYChat.GetMyConsultRequest.Builder builder = HYChat.GetMyConsultRequest.newBuilder();
		builder.setUserId(userId);
		if (condition != null)
			builder.setShowCondition(condition);
		builder.setOffset(cacheBean.myConsultList.size());
		HYChat.GetMyConsultRequest request = builder.build();
		HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
		HYSenderResultModel resultModel = HYSender.createSenderRequestModel(entity);
		HYSenderCallBack callBack = new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask receiveTask) {
				boolean flag = false;
				HYChat.GetMyConsultResponse response = (HYChat.GetMyConsultResponse) receiveTask.responseEntity.entity;
				if (response.getStatus() != 0) {
					receiveTask.responseEntity.errorTitle = "提示";
					receiveTask.responseEntity.errorInfo = response.getMsg();
				}
				else if (response.getConsultsCount() == 0) {
					receiveTask.responseEntity.errorTitle = "提示";
					receiveTask.responseEntity.errorInfo = "数据已经加载完毕.";
					// 已经加载到最后一页数据
					receiveTask.responseEntity.errNo = -2;
					// 如果第一页就没有数据则清空数据库表
					if (cacheBean.myConsultList.size() == 0) {
						sqlOperation.delete(SQLOperateImpl.DELETE_MYCONSULT, new Object[] { HYUserSessionCacheBean.shareInstance().user.getId() });
						flag = true;
					}
				}
				else {
					flag = true;
					// The page is appended, so the next offset is the number of consults held.
					cacheBean.myConsultList.addAll(response.getConsultsList());
					saveMyConsultToDb(cacheBean.myConsultList);
				}
				return flag;
			}

			@Override
			public boolean senderFailure(HYReceiveTask receiveTask) {
				return false;
			}
		};
		HYSender.senderService(resultModel, callBack, entity);
		return resultModel;
	}

	/**
	 * The method rewrites every stored consult for the logged-in user. It deletes them all, then
	 * inserts the cached list with the same PAGE_SIZE + 1 cap as chat records. Returning at the
	 * cap has the same effect as breaking out of the loop.
	 */
	private static void saveMyConsultToDb(List<HYChat.SingleConsult> consultList) {
		if (sqlOperation == null || consultList == null) {
			LogUtils.w("没有成功缓存 my consult 数据");
			return;
		}
		
		// 先删除历史记录
		sqlOperation.delete(SQLOperateImpl.DELETE_MYCONSULT, new Object[] { HYUserSessionCacheBean.shareInstance().user.getId() });
		
		for (int i = 0; i < consultList.size(); i++) {
			HYChat.SingleConsult singleConsult = consultList.get(i);
			if (i > Constants.PAGE_SIZE.intValue())
				return;
			byte[] consultByte = singleConsult.toByteArray();
			Object[] objects = new Object[] {HYUserSessionCacheBean.shareInstance().user.getId(), consultByte};
			sqlOperation.insert(SQLOperateImpl.INSERT_MYCONSULT, objects);
		}
	}

	public static HYSenderResultModel sendAgreeChatOnline(final HYMsgCacheBean cacheBean) {
		HYChat.TalkDisagreeRequest.Builder builder = HYChat.TalkDisagreeRequest.newBuilder();
		// isAllow and patientId are left out when they are -1. orderId is sent only when it is
		// positive, so an order id of 0 is also treated as unset.
		if (cacheBean.isAllow != -1)
			builder.setIsAllow(cacheBean.isAllow);

		if (cacheBean.orderId > 0)
			builder.setOrderId(String.valueOf(cacheBean.orderId));

		if (cacheBean.patientId != -1)
			builder.setPatientId(cacheBean.patientId);

		HYChat.TalkDisagreeRequest request = builder.build();
		HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
		HYSenderResultModel resultModel = HYSender.createSenderRequestModel(entity);
		// No callback is given, so nothing on the bean changes in response. The caller sees the
		// outcome only through the returned model.
		HYSender.senderService(resultModel, null, entity);
		return resultModel;
	}

	/**
	 * The request carries no fields. On success only the bonus is copied onto the bean.
	 */
	public static HYSenderResultModel sendShake(final HYShakeCacheBean cacheBean) {
		HYChat.ShakeRequest.Builder builder = HYChat.ShakeRequest.newBuilder();
		HYChat.ShakeRequest request = builder.build();
		HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
		HYSenderResultModel resultModel = HYSender.createSenderRequestModel(entity);
		HYSenderCallBack callBack = new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask receiveTask) {
				boolean flag = false;
				HYChat.ShakeResponse response = (HYChat.ShakeResponse) receiveTask.responseEntity.entity;
				if (response.getStatus() != 0) {
					receiveTask.responseEntity.errorTitle = "提示";
					receiveTask.responseEntity.errorInfo = response.getMsg();
				}
				else {
					flag = true;
					cacheBean.bonus = response.getBonus();
				}
				return flag;
			}

			@Override
			public boolean senderFailure(HYReceiveTask receiveTask) {
				return false;
			}
		};
		HYSender.senderService(resultModel, callBack, entity);
		return resultModel;
	}

	/**
	 * Looks up one doctor by id. On success the bean receives the doctor and the number of users
	 * currently queued for that doctor.
	 */
	public static HYSenderResultModel sendWaitDocWithId(final HYWaitDocWithIdCacheBean cacheBean, int doctorId) {
		HYChat.DocWithIDRequest.Builder builder = HYChat.DocWithIDRequest.newBuilder();
		builder.setDoctorId(doctorId);
		HYChat.DocWithIDRequest request = builder.build();
		HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
		HYSenderResultModel resultModel = HYSender.createSenderRequestModel(entity);
		HYSenderCallBack callBack = new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask receiveTask) {
				boolean flag = false;
				HYChat.DocWithIDResponse response = (HYChat.DocWithIDResponse) receiveTask.responseEntity.entity;
				if (response.getStatus() != 0) {
					receiveTask.responseEntity.errorTitle = "提示";
					receiveTask.responseEntity.errorInfo = response.getMsg();
				}
				else {
					flag = true;
					cacheBean.doctor = response.getDoctor();
					cacheBean.queueCount = response.getUserInQueue();
				}
				return flag;
			}

			@Override
			public boolean senderFailure(HYReceiveTask receiveTask) {
				return false;
			}
		};
		HYSender.senderService(resultModel, callBack, entity);
		return resultModel;
	}
}
