/*
 * Listens for pushed home-page and chat-message packets, stores the home sessions they carry as
 * rows in a local database table, and reloads rows of some session types into the shared user
 * session cache; it also sends a search request whose results fill a search cache. A pushed home
 * page goes through saveHomesessionToDb, which replaces each stored row by delete-then-insert and
 * then reloads by type. A pushed chat message is filtered by getValidMsgId and turned by
 * saveReceiverMsgToDb into a Consult entry. All database work shares one static SQLOperateImpl
 * built from the application context when the class loads.
 */
package com.j1.wireless.sender;

import android.database.Cursor;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.doctor.business.SQLOperateImpl;
import com.j1.healthcare.doctor.utils.AppContextObject;
import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYChat.MessageInfo;
import com.j1.pb.model.HYChat.SendMsgRequest;
import com.j1.pb.model.HYHome.GetHomePageRequest;
import com.j1.pb.model.HYHome.GetSearchedRequest;
import com.j1.pb.model.HYHome.GetSearchedResponse;
import com.j1.pb.model.HYHome.HomeSession;
import com.j1.pb.model.HYHome.HomeSessionType;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYBusinessController;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.viewcache.HYSearchRecordCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;

public class HYHomeSender extends HYSender{

	/**
	 * Shared by every method here; the two save methods check it for null and skip all database
	 * work when it is missing.
	 */
	private static SQLOperateImpl sqlOperation = new SQLOperateImpl(AppContextObject.shareInstance().appContext);
	/**
	 * 缓存home数据
	 * @param cacheBean
	 * @return
	 */
	public static HYReceiveResultModel receiverHomeSession(final HYUserSessionCacheBean cacheBean)
	{
		// The result model names GetHomePageRequest as the packet type, and the callback below
		// casts the received entity to that same type.
		HYReceiveResultModel resultModel = new HYReceiveResultModel(GetHomePageRequest.class);
		HYBusinessController.shareInstance().addReceiveWithResultModel(resultModel, new HYSenderCallBack()
		{
			public boolean senderSuccess(HYReceiveTask receive)
			{
				GetHomePageRequest homePageRequest = (GetHomePageRequest)receive.responseEntity.entity;
				
				HYHomeSender.saveHomesessionToDb(homePageRequest.getSessionListList());
				return true;
			}
			
			public boolean senderFailure(HYReceiveTask receive)
			{
				return false;
			}
		});
		
		return resultModel;
	}
	
	private static void saveHomesessionToDb(List<HomeSession> homeSessionList){
		// A missing helper, a null list or an empty list logs a warning and returns before the
		// reloads, so the cached note list keeps its old contents.
		if(sqlOperation==null||homeSessionList==null||homeSessionList.size()==0){
			LogUtils.w("没有成功缓存homesessin数据");
			return;
		}
		for(int i=0; i<homeSessionList.size(); i++){
			HomeSession session = homeSessionList.get(i);
			byte[] sessionByte = session.toByteArray();
			int id = -1;
			if(HYUserSessionCacheBean.shareInstance().user!=null){
				id = HYUserSessionCacheBean.shareInstance().user.getId();
			}
			// For a ChatReminder session, an unread Consult row with the same msgId is deleted
			// first, so the reminder takes that message's place instead of sitting beside its
			// Consult preview.
			if(session.getAction().getNumber()==HomeSessionType.ChatReminder_VALUE){
				//查询数据库是否存在没有读的相同msgId数据
				Cursor cursor = sqlOperation.select(SQLOperateImpl.SELECT_HOME_WITH_ID_NO_READ_SQL, new String[]{String.valueOf(HomeSessionType.Consult_VALUE), session.getMsgId(), "0"});
				if(cursor!=null&&cursor.getCount()>0){
					sqlOperation.delete(SQLOperateImpl.DELETE_HOME_WITH_ID_TYPE_SQL, new String[]{session.getMsgId(), String.valueOf(HomeSessionType.Consult_VALUE)});
				}
				// The cursor is closed whether or not any row matched.
				if(cursor!=null){
					cursor.close();
				}
			}
			// Deleting any row with the same msgId and action before inserting means a session
			// sent again replaces its stored copy instead of adding a second row.
			sqlOperation.delete(SQLOperateImpl.DELETE_HOME_WITH_ID_TYPE_SQL, new String[]{session.getMsgId(), String.valueOf(session.getAction().getNumber())});
			// The values are the owner id, msgId, the serialized session, the action number and
			// two zeros; saveReceiverMsgToDb writes rows in the same layout.
			Object[] objs = {id, session.getMsgId(), sessionByte, session.getAction().getNumber(), 0, 0};
			sqlOperation.insert(SQLOperateImpl.INSERT_HOME_SQL, objs);
		}
		// Only type 4 adds anything to the cache, which is emptied first so that each row is listed
		// once; the other reloads read and parse rows but keep nothing.
		addHomeSessionList(2);		
		addHomeSessionList(3);
		HYUserSessionCacheBean.shareInstance().myNoteList.clear();
		addHomeSessionList(4);
		addHomeSessionList(HomeSessionType.ChatReminder_VALUE);
	}
	
	//添加所有数据库查询的home session数据
	private static void addHomeSessionList(int type){
		
		// A null cursor returns without touching the cache.
		Cursor myCursor = sqlOperation.select(SQLOperateImpl.SELECT_HOME_WITH_TYPE_SQL, new String[]{String.valueOf(type)});
		if(myCursor==null){
			return;
		}
		while(myCursor.moveToNext()){

			// getColumnIndexOrThrow throws IllegalArgumentException if the query result lacks the
			// named column.
			int homeSessionIdColumn = myCursor.getColumnIndexOrThrow("homesession_id");
			int homeSessionColumn = myCursor.getColumnIndexOrThrow("homesession");
			
			byte[] homeSessionByte = myCursor.getBlob(homeSessionColumn);
			HomeSession session = null;
			try {
				session = HomeSession.parseFrom(homeSessionByte);
				switch (type) {
					case 4:
						HYUserSessionCacheBean.shareInstance().myNoteList.add(session);
						break;
	
					default:
						break;
				}
			} catch (InvalidProtocolBufferException e) {
				// A row that fails to parse closes the cursor and ends the load, so rows after it
				// are not added to the cache.
				e.printStackTrace();
				if(myCursor!=null){
					myCursor.close();
				}
				return;
			}
		}
		if(myCursor!=null){
			myCursor.close();
		}
	}
	
	/*
	 *搜索条目记录 
	 */
	
	public static HYSenderResultModel senderSearchRecord(final HYSearchRecordCacheBean cacheBean, String condition)
	{
		// A null condition leaves the search condition field unset instead of setting it.
		GetSearchedRequest.Builder builder = GetSearchedRequest.newBuilder();
		if (condition != null) {
			builder.setSearchCondition(condition);
		}
		GetSearchedRequest searchRecordRequest = builder.build();
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(searchRecordRequest);
		
		// The caller gets this result model back at once; senderService receives it with the
		// request entity and the callback, which reads the reply later.
		HYSenderResultModel resultModel = createSenderRequestModel(requestEntity);
		
		HYSenderCallBack senderCallBack = new HYSenderCallBack()
		{
			public boolean senderSuccess(HYReceiveTask receive)
			{
				GetSearchedResponse response = (GetSearchedResponse)receive.responseEntity.entity;
				
				// A nonzero status puts the server's message on the response entity and returns
				// false, leaving the cache lists unchanged.
				if (response.getStatus() != 0) {
					receive.responseEntity.errorTitle = "提示";
					receive.responseEntity.errorInfo = response.getMsg();
					return false;
				}
				
				// addAll appends, so records from earlier searches stay in these lists unless the
				// caller clears them first.
				cacheBean.consultList.addAll(response.getConsultRecordsList());
				cacheBean.questionList.addAll(response.getQuestionRecordsList());
				cacheBean.drugList.addAll(response.getDrugRecordsList());
				cacheBean.noteList.addAll(response.getNoteRecordsList());
				
				return true;
			}
			
			public boolean senderFailure(HYReceiveTask receive)
			{
				return false;
			}
		};
		
		senderService(resultModel, senderCallBack, requestEntity);

		return resultModel;
	}

	public static HYReceiveResultModel receiverMyMsg(final HYUserSessionCacheBean cacheBean)
	{
		HYReceiveResultModel resultModel = new HYReceiveResultModel(SendMsgRequest.class);
		
		HYBusinessController.shareInstance().addReceiveWithResultModel(resultModel, new HYSenderCallBack()
		{
			public boolean senderSuccess(HYReceiveTask receive)
			{
				SendMsgRequest sendMsgRequest = (SendMsgRequest)receive.responseEntity.entity;
				LogUtils.d("lobby getMsgId = " + sendMsgRequest.getMsg().getMsgId());
				// A rejected msgId makes the callback return false and nothing is written to the
				// database.
				if (HYHomeSender.getValidMsgId(sendMsgRequest.getMsg().getMsgId()) == false) {
					return false;
				}
				saveReceiverMsgToDb(sendMsgRequest.getMsg());
				return true;
			}
			
			public boolean senderFailure(HYReceiveTask receive)
			{
				return false;
			}
		});
		
		return resultModel;
	}
	
	/**
	 * Accepts "1" or an id that split on "_" gives exactly two parts; split drops trailing empty
	 * strings, so "12_34" and "_34" pass, while "12", "12_" and "1_2_3" fail, as do null and "".
	 */
	private static boolean getValidMsgId(String msgId) {
		boolean result = false;
		if (msgId == null || msgId.length() == 0) {
			return result;
		}
		if (msgId.equals("1")) {
			return true;
		}
		String[] subStrs = msgId.split("_");
		if (subStrs == null || subStrs.length != 2) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}
	
	/**
	 * Skips the message if an unread ChatReminder row with the same msgId already belongs to the
	 * same order; otherwise it copies the title and icon from any stored Consult row for that
	 * msgId, builds a new Consult session from the message, replaces the stored row and reloads
	 * the Consult type.
	 */
	private static void saveReceiverMsgToDb(MessageInfo info){
		if(sqlOperation==null||info==null){
			LogUtils.w("没有成功缓存receiver msg 数据");
			return;
		}
		// Both stay empty when no Consult row exists for the msgId or when its row fails to parse.
		String title = "";
		String iconUrl = "";
		

		Cursor orderCursor = sqlOperation.select(SQLOperateImpl.SELECT_HOME_WITH_ID_NO_READ_SQL, new String[]{String.valueOf(HomeSessionType.ChatReminder_VALUE), info.getMsgId(),"0"});
		
		boolean isExistOrder = false;
		while(orderCursor!=null&&orderCursor.moveToNext()){

			int homeSessionColumn = orderCursor.getColumnIndexOrThrow("homesession");
			
			byte[] homeSessionByte = orderCursor.getBlob(homeSessionColumn);
			HomeSession session = null;
			try {
				session = HomeSession.parseFrom(homeSessionByte);
				// The order id is compared as a string, so order id 42 matches businessId "42";
				// the new session stores businessId the same way below, so the two sides compare
				// alike.
				if(String.valueOf(info.getOrderId()).equals(session.getBusinessId())){
					isExistOrder = true;
					break;
				}
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				break;
			}
		}
		if(orderCursor!=null){
			orderCursor.close();
		}
		if(isExistOrder){
			//如果存在order_id相同且没有读的数据是不会进入订单列表的
			return;
		}
		
		//通过msg_id 查找title和iconUrl
		Cursor myCursor = sqlOperation.select(SQLOperateImpl.SELECT_HOME_WITH_ID_TYPE_SQL, new String[]{info.getMsgId(),String.valueOf(HomeSessionType.Consult_VALUE)});
		// When several rows match, the last one parsed supplies the title and icon.
		while(myCursor!=null&&myCursor.moveToNext()){

			int homeSessionColumn = myCursor.getColumnIndexOrThrow("homesession");
			
			byte[] homeSessionByte = myCursor.getBlob(homeSessionColumn);
			HomeSession session = null;
			try {
				session = HomeSession.parseFrom(homeSessionByte);
				title = session.getTitle();
				iconUrl = session.getIconUrl();
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				break;
			}
		}
		if(myCursor!=null){
			myCursor.close();
		}
		
		HomeSession.Builder builder = HomeSession.newBuilder();
		builder.setAction(HomeSessionType.Consult);
		builder.setTitle(title);
		// Text messages keep their value as the preview; image and voice messages get fixed
		// placeholder text, and any other type gets an empty preview.
		switch (info.getMsgType().getNumber()) {
		case HYChat.MsgType.text_VALUE:
			builder.setContent(info.getMsgValue());
			break;
		case HYChat.MsgType.image_VALUE:
			builder.setContent("[图片]");
			break;
		case HYChat.MsgType.voice_VALUE:
			builder.setContent("[语音]");
			break;
		default:
			builder.setContent("");
			break;
		}
		builder.setTimeStamp(info.getCreateDate());
		builder.setIconUrl(iconUrl);
		builder.setMsgId(info.getMsgId());
		builder.setBusinessId(String.valueOf(info.getOrderId()));
		HomeSession session = builder.build();
		// Same replace step as in saveHomesessionToDb: any earlier Consult row for this msgId is
		// removed before the insert.
		sqlOperation.delete(SQLOperateImpl.DELETE_HOME_WITH_ID_TYPE_SQL, new String[]{session.getMsgId(), String.valueOf(session.getAction().getNumber())});
		// As in saveHomesessionToDb, the row carries -1 as its owner id when no user is logged in.
		int id = -1;
		if(HYUserSessionCacheBean.shareInstance().user!=null){
			id = HYUserSessionCacheBean.shareInstance().user.getId();
		}
		Object[] objs = {id, session.getMsgId(), session.toByteArray(), session.getAction().getNumber(), 0, 0};
		sqlOperation.insert(SQLOperateImpl.INSERT_HOME_SQL, objs);

		addHomeSessionList(HomeSessionType.Consult_VALUE);
	
	}
}
