/*
 * Lists the doctor's home sessions, each paired by position with an unread flag from a parallel
 * list, so both lists must be the same length. Consult sessions and unmatched types show their
 * title and content, while a ChatReminder session shows a fixed title, its formatted timestamp and
 * an agree button. Tapping agree rewrites that session in the local database as a Consult through
 * updateChatToConsult, then opens ChattingActivity with the order id, message id and icon URL.
 * Avatars load through a BitmapUtils owned by this adapter, with a patient placeholder.
 */
package com.j1.healthcare.doctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.activity.ChattingActivity;
import com.j1.healthcare.doctor.business.SQLOperateImpl;
import com.j1.healthcare.doctor.utils.DateFormatUtils;
import com.j1.pb.model.HYHome;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class ChatOnlineAdapter extends BaseAdapter {

	private Context context;
	private List<HYHome.HomeSession> chatSessionList;
	/**
	 * True at a position shows the tip icon on that row, and false hides it.
	 */
	private List<Boolean> readStatusList;
	private SQLOperateImpl sqlOperation;
	public BitmapUtils bitmapUtils;

	public ChatOnlineAdapter(Context context,
			List<HYHome.HomeSession> chatList, List<Boolean> flags) {
		this.context = context;
		this.chatSessionList = chatList;
		this.readStatusList = flags;
		sqlOperation = new SQLOperateImpl(context);
		// The placeholders are set once here because this loader only ever loads avatars.
		bitmapUtils = new BitmapUtils(context);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		bitmapUtils.configDefaultLoadingImage(R.drawable.patient_head_male_0_20);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.patient_head_male_0_20);
	}

	@Override
	public int getCount() {
		return chatSessionList.size();
	}

	@Override
	public Object getItem(int position) {
		return chatSessionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.chat_online_item, null);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		HYHome.HomeSession homeSession = chatSessionList.get(position);
		// Throws IndexOutOfBoundsException when the flags list is shorter than the session list.
		boolean readStatus = readStatusList.get(position);

		bitmapUtils.display(holder.ivPatientPicture, "http://img.example/upload/read/" + homeSession.getIconUrl());
		holder.ivImgTip.setVisibility(readStatus?View.VISIBLE:View.GONE);
		switch (homeSession.getAction().getNumber()) {
		case HYHome.HomeSessionType.Consult_VALUE:
			holder.tvTitle.setText(homeSession.getTitle());
			holder.tvDetail.setText(homeSession.getContent());
			holder.tvAgreeOnLine.setVisibility(View.GONE);
			break;
		case HYHome.HomeSessionType.ChatReminder_VALUE: // 患者提醒，可同意上线聊天
			holder.tvTitle.setText(R.string.patient_reminder);
			holder.tvDetail.setText(DateFormatUtils.formatDate(homeSession.getTimeStamp()));
			holder.tvAgreeOnLine.setVisibility(View.VISIBLE);
			
			// The click reads the session from the list again when tapped, so it acts on whatever
			// entry sits at this position at that moment.
			holder.tvAgreeOnLine.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					LogUtils.i("position = " + position);
					HYHome.HomeSession homeSession = chatSessionList.get(position);
					updateChatToConsult(homeSession);
					Intent intent = new Intent(context, ChattingActivity.class);
					Bundle bundle = new Bundle();
					// Integer.valueOf throws NumberFormatException if the business id is not a
					// decimal integer, and then the activity is not started.
					bundle.putInt("orderid", Integer.valueOf(homeSession.getBusinessId()));
					bundle.putString("msgid", homeSession.getMsgId());
					bundle.putString("iconurl", homeSession.getIconUrl());
					bundle.putInt("isAllow", 1);
					bundle.putBoolean("needsend", true);
					intent.putExtras(bundle);
					context.startActivity(intent);
					
				}
			});
			
			break;
		// Any other session type renders like Consult and hides the agree button, which a recycled
		// reminder row may have shown.
		default:
			holder.tvTitle.setText(homeSession.getTitle());
			holder.tvDetail.setText(homeSession.getContent());
			holder.tvAgreeOnLine.setVisibility(View.GONE);
			break;
		}

		return convertView;
	}
	
	/**
	 * Needs a logged-in user in the session cache, since its id is read for the insert. The new
	 * session keeps the icon URL, business id, message id and timestamp, while title and content
	 * become empty and action becomes Consult. The old row is found by message id plus the
	 * ChatReminder type number, so only the reminder is deleted. The new session is stored
	 * serialized with toByteArray next to the user id, message id and action number.
	 */
	private void updateChatToConsult(HYHome.HomeSession homeSession) {
		if (sqlOperation != null && homeSession != null) {
			HYHome.HomeSession.Builder builder = HYHome.HomeSession.newBuilder();
			builder.setAction(HYHome.HomeSessionType.Consult);
			builder.setIconUrl(homeSession.getIconUrl());
			builder.setBusinessId(homeSession.getBusinessId());
			builder.setMsgId(homeSession.getMsgId());
			builder.setContent("");
			builder.setTitle("");
			builder.setTimeStamp(homeSession.getTimeStamp());
			HYHome.HomeSession consultSession = builder.build();
			// 删除原提醒记录，以咨询类型重新写入
			sqlOperation.delete(SQLOperateImpl.DELETE_HOME_WITH_ID_TYPE_SQL,
					new String[]{homeSession.getMsgId(),String.valueOf(HYHome.HomeSessionType.ChatReminder_VALUE)});
			Object[] objs = new Object[]{HYUserSessionCacheBean.shareInstance().user.getId(),
					consultSession.getMsgId(),consultSession.toByteArray(),
					consultSession.getAction().getNumber(),1,0};
			sqlOperation.insert(SQLOperateImpl.INSERT_HOME_SQL,objs);
		} else {
			LogUtils.w("没有修改home数据库内容");
		}
	}

	/**
	 * Ids are injected by ViewUtils, so chat_online_item must contain each of them.
	 */
	private class Holder {
		@ViewInject(R.id.ll_img)
		private LinearLayout ll_img;
		@ViewInject(R.id.iv_patient_picture)
		private ImageView ivPatientPicture;
		@ViewInject(R.id.iv_img_tip)
		private ImageView ivImgTip;
		@ViewInject(R.id.tv_name)
		private TextView tvTitle;
		@ViewInject(R.id.tv_time_answer)
		private TextView tvDetail;
		@ViewInject(R.id.tv_agree_on_line)
		private TextView tvAgreeOnLine;
	}
}
