/*
 * Lists HomeSession records in a ListView with a footer view. onCreate calls initLayout first,
 * which creates noteData and hands that list to the adapter, and then calls getNoteListFromDb. If
 * the in-memory session cache holds a non-empty note list, that list is copied straight into
 * noteData. Otherwise a LoadThread queries the database for rows of type "4" and parses each blob
 * as a protobuf HomeSession into noteContainer. It then posts UPDATE, and the main-thread handler
 * copies noteContainer into noteData and refreshes the adapter.
 */
package com.j1.healthcare.doctor.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.adapter.SystemMessageAdapter;
import com.j1.healthcare.doctor.business.SQLOperateImpl;
import com.j1.healthcare.doctor.view.ActionBar;
import com.j1.pb.model.HYHome.HomeSession;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;

/**
 * <b>功能描述：</b>系统消息Activity <br/>
 */
public class SystemMessageAcitivty extends BaseActivity {
	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;
	@ViewInject(R.id.lv_message_list)
	private ListView reminderLv;
	/**
	 * This is the same list object the adapter was built with, so adding to it and calling
	 * notifyDataSetChanged is enough to redraw the rows.
	 */
	private ArrayList<HomeSession> noteData;
	/** Filled by LoadThread; copied into noteData on the main thread (UPDATE). */
	private ArrayList<HomeSession> noteContainer = new ArrayList<HomeSession>();
	private View footView;
	private SystemMessageAdapter systemMessageAdapter;
	private Context mContext;
	private final int UPDATE = 1;
	private final int ERROR = 2;
	private SQLOperateImpl sqlOperate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		sqlOperate = new SQLOperateImpl(mContext);
		setContentView(R.layout.activity_system_message);
		ViewUtils.inject(this);
		setTitleLayout();
		initLayout();
		// Must come after initLayout, because it adds into noteData, which is created there.
		getNoteListFromDb();
	}

	private void setTitleLayout() {
		titleBar.setTitle(R.string.reminder_mana);
	}

	@OnClick(R.id.ib_back)
	private void onClick(View v) {
		switch (v.getId()) {
			case R.id.ib_back:
				finish();
				break;
		}
	}

	private void initLayout() {
		footView = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.extra_foot_view, null);
		noteData = new ArrayList<HomeSession>();
		systemMessageAdapter = new SystemMessageAdapter(mContext, noteData);
		reminderLv.addFooterView(footView);
		reminderLv.setFocusableInTouchMode(false);
		reminderLv.setAdapter(systemMessageAdapter);
	}

	private void getNoteListFromDb() {
		// 判断内存中是否有数据
		if (HYUserSessionCacheBean.shareInstance().myNoteList != null
				&& HYUserSessionCacheBean.shareInstance().myNoteList.size() > 0) {
			// On this path no thread is started and no notify call is made; the list is filled
			// before onCreate returns.
			noteData.addAll(HYUserSessionCacheBean.shareInstance().myNoteList);
		} else {
			// 如果内存中没有数据，则从数据库查询
			LoadThread loadThread = new LoadThread();
			loadThread.start();
		}
	}

	/**
	 * 将HomeSession添加到消息列表
	 */
	private void addNoteHomesession(String viewTaskType) {
		Cursor noteCursor = sqlOperate.select(
				SQLOperateImpl.SELECT_HOME_WITH_TYPE_SQL,
				new String[] { viewTaskType });
		// A null cursor skips the loop entirely; each row's "homesession" column is read as raw
		// bytes.
		while (noteCursor != null && noteCursor.moveToNext()) {
			int homesessionColumn = noteCursor.getColumnIndexOrThrow("homesession");
			byte[] homesession = noteCursor.getBlob(homesessionColumn);
			HomeSession data = null;
			try {
				data = HomeSession.parseFrom(homesession);
				noteContainer.add(data);
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				// An unreadable blob is skipped; the other rows are still listed.
			}
			
		}
		// 将游标关闭
		if (noteCursor != null)
			noteCursor.close();
	}

	private class LoadThread extends Thread {
		public LoadThread() {
		}

		@Override
		public void run() {
			// Runs off the main thread, so it only fills noteContainer and never touches the
			// adapter or its list.
			addNoteHomesession(String.valueOf(4));
			// Sent only after every row has been parsed, so the handler copies a complete
			// container.
			updateHandler.sendEmptyMessage(UPDATE);
		}
	}

	/**
	 * Built on the main thread without an explicit Looper, so handleMessage runs on the UI thread,
	 * where the adapter may be updated.
	 */
	Handler updateHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPDATE:
				noteData.addAll(noteContainer);
				systemMessageAdapter.notifyDataSetChanged();
				break;
			}
		};
	};
}
