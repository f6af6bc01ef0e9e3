/*
 * Shows the current user's chat reminder and consult sessions, stored in a local database, as a
 * list with unread flags. A background thread reads the rows for both session types into container
 * lists while holding a lock, then posts UPDATE to a main-thread handler. The handler copies the
 * containers into the lists the adapter is bound to and refreshes the view. A load starts on each
 * resume, unless a broadcast-triggered load is still pending, and on each update broadcast.
 * Tapping a non-reminder row opens the chat screen, clears its unread flag and writes the read
 * state back to the database.
 */
package com.j1.healthcare.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.adapter.ChatOnlineAdapter;
import com.j1.healthcare.doctor.business.SQLOperateImpl;
import com.j1.healthcare.doctor.view.ActionBar;
import com.j1.pb.model.HYHome;
import com.j1.pb.model.HYHome.HomeSession;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述： 聊天列表Acitivity
 */
public class ChatOnlineAcitivity extends BaseActivity {

	/**
	 * The same object as this activity; it is assigned in initValue and again in setValue.
	 */
	private Context mContext;
	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;
	@ViewInject(R.id.lv_patient_list)
	private ListView listView;
	// 聊天session list
	private List<HomeSession> chatSessionList;
	// 界面数据刷新
	private ChatOnlineAdapter adapter;
	private Intent intent;
	private SQLOperateImpl sqlOperation;
	private final int LOAD_DB = 1;
	/**
	 * UPDATE is the only message code the handler acts on.
	 */
	private final int UPDATE = 2;

	/** 是否已收到数据更新广播 */
	private boolean isReceiverBroad = false;

	/**
	 * Runs parallel to chatSessionList: entry i is true when session i is unread. Both lists must
	 * keep the same length and order.
	 */
	private List<Boolean> flagList;
	/**
	 * Filled by the load thread under the chatSessionContainer lock and copied on the main thread.
	 * This way the displayed lists are only ever changed on the main thread.
	 */
	private List<Boolean> flagContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setValue, which hands these list objects to the adapter. Later loads
		// refill the same instances in place and never assign new lists.
		initValue();// 初始化私有变量和私有数据
		setContentView(R.layout.activity_chat_online);
		// Injection needs the content view set first. It fills titleBar and listView and binds the
		// annotated click methods.
		ViewUtils.inject(this);

		setValue();// 设置显示

		// Registered here and unregistered in onDestroy, so update broadcasts trigger reloads for
		// the activity's whole lifetime, including while it is paused.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.j1.healthcare.doctor.updateconsult");
		registerReceiver(updateReceiver, filter);
	}

	// 初始化私有变量和私有数据
	private void initValue() {

		mContext = this;
		sqlOperation = new SQLOperateImpl(mContext);
		chatSessionList = new ArrayList<HomeSession>();
		flagList = new ArrayList<Boolean>();
		chatSessionContainer = new ArrayList<HomeSession>();
		flagContainer = new ArrayList<Boolean>();

	}

	private void setValue() {

		// 获取上下文上下文
		mContext = this;
		// 设置titleBar标题
		titleBar.setTitle("咨询");
		// 设置titleBar确定按键是否显示
		titleBar.setConfirmVisible(View.GONE);
		// 设置titleBar返回按键是否显示
		titleBar.setBackVisible(View.VISIBLE);

		adapter = new ChatOnlineAdapter(mContext, chatSessionList, flagList);
		listView.setAdapter(adapter);

	}

	@OnItemClick(R.id.lv_patient_list)
	private void listItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 跳转到HomeSession所对应的交互界面
		HomeSession homeSession = (HomeSession) parent
				.getItemAtPosition(position);
		// Rows of the chat-reminder type are not opened and keep their unread flag; any other
		// action type opens the chat screen.
		if (homeSession.getAction().getNumber() != HYHome.HomeSessionType.ChatReminder_VALUE) {
			Intent intent = new Intent(mContext, ChattingActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("msgid", homeSession.getMsgId());
			// businessId must hold a decimal integer; otherwise Integer.valueOf throws
			// NumberFormatException before the screen opens.
			bundle.putInt("orderid", Integer.valueOf(homeSession
					.getBusinessId()));
			bundle.putSerializable("title", homeSession.getTitle());
			bundle.putString("iconurl", homeSession.getIconUrl());
			intent.putExtras(bundle);
			startActivity(intent);

			// position indexes flagList directly. This works because flagList is filled in the
			// same order as chatSessionList.
			flagList.set(position, false);
			// Persists the read state, passing 1, the message id and the session type number as
			// bind arguments, so the next reload from the database keeps the row read.
			sqlOperation.update(SQLOperateImpl.UPDATE_HOME_ISREAD_SQL,
					new Object[] { 1, homeSession.getMsgId(),
							homeSession.getAction().getNumber() });

			// Redraws the list with the cleared flag straight away instead of waiting for a
			// reload.
			adapter.notifyDataSetChanged();
		}

	}

	// titleBar监听事件
	@OnClick({ R.id.ib_back })
	public void ButtonClick(View v) {
		switch (v.getId()) {

		case R.id.ib_back:
			this.finish();
			break;

		default:
			break;
		}

	}

	// 构造BroadcastReceiverer来接收数据更新广播通知
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Re-checks the action before loading, even though the filter registers only this one
			// action.
			if ("com.j1.healthcare.doctor.updateconsult".equals(action)) {
				// Set before the load starts so that onResume does not start a second load while
				// this one is pending. The handler clears it once the copy is applied.
				isReceiverBroad = true;
				loadChatAndConsultFromDb();
			}

		}

	};
	private List<HomeSession> chatSessionContainer;

	@Override
	protected void onResume() {
		super.onResume();

		// 启动线程从数据库加载chatSession list
		if (!isReceiverBroad) {
			loadChatAndConsultFromDb();
		}

	}

	private void refreshChatView() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Each call starts a new thread. Overlapping runs queue on the container lock, and each posts
	 * its own UPDATE.
	 */
	private void loadChatAndConsultFromDb() {
		LoadChatAndConsultThread loadThread = new LoadChatAndConsultThread();
		loadThread.start();
	}

	private class LoadChatAndConsultThread extends Thread {

		@Override
		public void run() {

			// Clearing first makes each run a full reload rather than an append. Overlapping runs
			// and the copy in updateHandler take turns on the containers.
			synchronized (chatSessionContainer) {
				chatSessionContainer.clear();
				flagContainer.clear();
				// The select runs once per type, with that type as its first bind argument. The
				// reminder rows are appended before the consult rows, so with 2 reminders and 3
				// consults the containers hold 5 entries, with reminders at indices 0 and 1.
				addChatAndConsultSession(HYHome.HomeSessionType.ChatReminder_VALUE);
				addChatAndConsultSession(HYHome.HomeSessionType.Consult_VALUE);
			}

			// Sent after the lock is released, because the handler takes the same lock to copy.
			Message msg = new Message();
			msg.what = UPDATE;
			updateHandler.sendMessage(msg);

		}

	}

	/**
	 * Built when the activity is constructed on the main thread, so handleMessage runs there,
	 * where the adapter's lists may be changed.
	 */
	private Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case UPDATE:

				// Cleared outside the lock because only this main-thread code changes the
				// displayed lists.
				chatSessionList.clear();
				flagList.clear();
				synchronized (chatSessionContainer) {
					// Both copies happen under the lock, so a load that is refilling the
					// containers cannot leave chatSessionList and flagList with different lengths.
					chatSessionList.addAll(chatSessionContainer);
					flagList.addAll(flagContainer);
				}
				adapter.notifyDataSetChanged();
				// Once the data is shown, onResume may start loads again.
				isReceiverBroad = false;
				break;
			default:
				break;

			}

		}

	};

	private void addChatAndConsultSession(int type) {
		// -1 is bound when no user is cached, so the select then matches only rows stored under
		// user id -1.
		int userid = -1;
		if (HYUserSessionCacheBean.shareInstance().user != null)
			userid = HYUserSessionCacheBean.shareInstance().user.getId();
		Cursor cursor;
		cursor = sqlOperation.select(
				SQLOperateImpl.SELECT_HOME_WITH_TYPE_USER_SQL, new String[] {
						String.valueOf(type), String.valueOf(userid) });
		// getColumnIndexOrThrow throws IllegalArgumentException if a named column is missing from
		// the result. A null cursor adds nothing.
		while (cursor != null && cursor.moveToNext()) {
			cursor.getInt(cursor.getColumnIndexOrThrow("id"));
			byte[] sessionBytes = cursor.getBlob(cursor
					.getColumnIndexOrThrow("homesession"));
			// is_read 0 becomes true, meaning unread; any other value, such as 1 after a click,
			// becomes false.
			boolean isUnread = cursor.getInt(cursor
					.getColumnIndexOrThrow("is_read")) == 0 ? true : false;
			int sessionType = cursor.getInt(cursor
					.getColumnIndexOrThrow("homesession_type"));
			// Only the two list types are kept, whatever rows the query returned.
			if (sessionType == HYHome.HomeSessionType.ChatReminder_VALUE || sessionType == HYHome.HomeSessionType.Consult_VALUE) {

				// The flag is added only after the parse succeeds, so a bad blob adds nothing to
				// either container and the two stay aligned.
				try {
					chatSessionContainer.add(HomeSession.parseFrom(sessionBytes));
					flagContainer.add(isUnread);
				} catch (InvalidProtocolBufferException e) {
					// A blob that fails to parse is skipped; the later rows are still added.
					e.printStackTrace();
				}

			}

		}
		// The cursor is closed after every row has been read, including when it held no rows.
		if (cursor != null) {

			cursor.close();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag here means the next onResume always starts a load, even if a broadcast
		// load has not yet been applied.
		isReceiverBroad = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate; the receiver is registered once and removed
		// once.
		unregisterReceiver(updateReceiver);
	}

	private String[] strings = {
			"http://img.qy277.com/read/group1/M00/00/34/2vSIaFPYn-bx1EOEAAAJ_dYiBjU234.png",
			"http://a.hiphotos.baidu.com/image/pic/item/6609c93d70cf3bc7b77c6ef2d300baa1cd112aab.jpg",
			"http://f.hiphotos.baidu.com/image/pic/item/b21c8701a18b87d61a034816050828381f30fd72.jpg",
			"http://d.hiphotos.baidu.com/image/pic/item/6f061d950a7b020878a617e860d9f2d3572cc84f.jpg",
			"http://c.hiphotos.baidu.com/image/pic/item/58ee3d6d55fbb2fb11888f124d4a20a44623dc0b.jpg",
			"http://c.hiphotos.baidu.com/image/pic/item/6f061d950a7b020809caa4e860d9f2d3572cc8bc.jpg",
			"http://b.hiphotos.baidu.com/image/pic/item/b7003af33a87e950ec9c433510385343faf2b4e4.jpg",
			"http://g.hiphotos.baidu.com/image/pic/item/ac6eddc451da81cbcfc257cd5066d0160924318e.jpg",
			"http://c.hiphotos.baidu.com/image/pic/item/fd039245d688d43f6d8847f27f1ed21b0ef43b89.jpg",
			"http://a.hiphotos.baidu.com/image/pic/item/aec379310a55b3193b069e7e41a98226cffc1739.jpg",
			"http://b.hiphotos.baidu.com/image/pic/item/f603918fa0ec08faa0051bdb5bee3d6d55fbda41.jpg",
			"http://g.hiphotos.baidu.com/image/pic/item/5d6034a85edf8db1adc27ff40b23dd54574e74b5.jpg",
			"http://img0.bdstatic.com/img/image/shouye/lylbwz3.jpg",
			"http://img0.bdstatic.com/img/image/shouye/lylbwz3.jpg",
			"http://e.hiphotos.baidu.com/image/w%3D570/sign=a3c23d079c2f07085f052a07d925b865/91529822720e0cf3f3de61b30846f21fbe09aa48.jpg",
			"http://a.hiphotos.baidu.com/image/w%3D570/sign=8f6e2205d300baa1ba2c47bc7711b9b1/d833c895d143ad4bc140a92980025aafa50f06e8.jpg",
			"http://b.hiphotos.baidu.com/image/w%3D570/sign=c34182476963f6241c5d3904b745eb32/a044ad345982b2b7e1fc30ba33adcbef76099b68.jpg",
			"http://h.hiphotos.baidu.com/image/w%3D570/sign=e79d9ad70ef3d7ca0cf63f71c21dbe3c/b17eca8065380cd7ee9c7f04a344ad345882815d.jpg",
			"http://c.hiphotos.baidu.com/image/w%3D570/sign=39987120dfc451daf6f60cec86fc52a5/b64543a98226cffc3c5a56ccbb014a90f603ea58.jpg",
			"http://e.hiphotos.baidu.com/image/w%3D570/sign=2c5bd8f02ff5e0feee1889066c6134e5/6609c93d70cf3bc743791a05d300baa1cc112ada.jpg",
			"http://h.hiphotos.baidu.com/image/w%3D570/sign=a55e446c0ed79123e0e094739d355917/fcfaaf51f3deb48fe38ab5baf21f3a292cf578f6.jpg",
			"http://d.hiphotos.baidu.com/image/w%3D570/sign=4d7aa9a03f6d55fbc5c676215d234f40/d439b6003af33a8782bdc564c45c10385243b5f8.jpg",
			"http://h.hiphotos.baidu.com/image/w%3D570/sign=3e0fbe1e9a22720e7bcee2fd4bca0a3a/b3119313b07eca8052c0229b932397dda0448380.jpg",
			"http://f.hiphotos.baidu.com/image/w%3D570/sign=c600b61b4d4a20a4311e3cc0a0529847/342ac65c103853437ee469289113b07eca808894.jpg",
			"http://c.hiphotos.baidu.com/image/w%3D570/sign=def9acde820a19d8cb03840203fb82c9/a5c27d1ed21b0ef409936d31dfc451da81cb3e61.jpg",
			"http://c.hiphotos.baidu.com/image/w%3D570/sign=8336debc5b82b2b7a79f39c301accb0a/95eef01f3a292df5c28ceaadbe315c6034a8733e.jpg",
			"http://g.hiphotos.baidu.com/image/pic/item/5d6034a85edf8db1adc27ff40b23dd54574e74b5.jpg",
			"http://e.hiphotos.baidu.com/image/w%3D570/sign=2c5bd8f02ff5e0feee1889066c6134e5/6609c93d70cf3bc743791a05d300baa1cc112ada.jpg",
			"http://h.hiphotos.baidu.com/image/w%3D570/sign=a55e446c0ed79123e0e094739d355917/fcfaaf51f3deb48fe38ab5baf21f3a292cf578f6.jpg",
			"http://e.hiphotos.baidu.com/image/w%3D570/sign=a3c23d079c2f07085f052a07d925b865/91529822720e0cf3f3de61b30846f21fbe09aa48.jpg",
			"http://c.hiphotos.baidu.com/image/pic/item/faedab64034f78f0e5914df37b310a55b3191c13.jpg",
			"http://c.hiphotos.baidu.com/image/w%3D230/sign=abb52accc1cec3fd8b3ea076e689d4b6/faedab64034f78f0e5914df37b310a55b3191c13.jpg",
			"http://a.hiphotos.baidu.com/image/pic/item/7c1ed21b0ef41bd5c522b6fe53da81cb39db3d42.jpg",
			"http://c.hiphotos.baidu.com/image/pic/item/a686c9177f3e670933d3b1ff39c79f3df9dc55db.jpg",
			"http://c.hiphotos.baidu.com/image/pic/item/8b13632762d0f7038bf9b1c20afa513d2697c560.jpg",
			"http://f.hiphotos.baidu.com/image/pic/item/a71ea8d3fd1f4134c26f6d76271f95cad1c85e59.jpg",
			"http://g.hiphotos.baidu.com/image/pic/item/f703738da97739126d77987ffa198618367ae25f.jpg",
			"http://g.hiphotos.baidu.com/image/pic/item/7c1ed21b0ef41bd5c3abb8eb53da81cb39db3d30.jpg",
			"http://g.hiphotos.baidu.com/image/pic/item/bd315c6034a85edf93c4b6294b540923dd54756b.jpg",
			"http://e.hiphotos.baidu.com/image/pic/item/0eb30f2442a7d933b4c3ba79af4bd11373f00154.jpg",
			"http://g.hiphotos.baidu.com/image/pic/item/5366d0160924ab1819219b2a37fae6cd7b890bf3.jpg",
			"http://d.hiphotos.baidu.com/image/pic/item/2fdda3cc7cd98d1002fe4c30233fb80e7bec908c.jpg",
			"http://b.hiphotos.baidu.com/image/pic/item/f9dcd100baa1cd11b36c4524bb12c8fcc2ce2ddf.jpg",
			"http://h.hiphotos.baidu.com/image/pic/item/810a19d8bc3eb13564dcd7a4a41ea8d3fd1f4491.jpg",
			"http://d.hiphotos.baidu.com/image/pic/item/a8ec8a13632762d0948556e0a2ec08fa513dc632.jpg",
			"http://a.hiphotos.baidu.com/image/pic/item/bba1cd11728b4710a12165c5c1cec3fdfc0323a8.jpg",
			"http://g.hiphotos.baidu.com/image/pic/item/c9fcc3cec3fdfc038ca97ab1d63f8794a5c226e1.jpg",
			"http://b.hiphotos.baidu.com/image/pic/item/c995d143ad4bd113b26da83958afa40f4bfb051c.jpg",
			"http://c.hiphotos.baidu.com/image/pic/item/574e9258d109b3de5e123368cebf6c81800a4c05.jpg",
			"http://b.hiphotos.baidu.com/image/pic/item/314e251f95cad1c8ce8c872a7d3e6709c93d5183.jpg",
			"http://g.hiphotos.baidu.com/image/pic/item/a71ea8d3fd1f413491ce9c77271f95cad1c85e39.jpg",
			"http://e.hiphotos.baidu.com/image/pic/item/09fa513d269759eeb928f8c2b0fb43166d22dfbb.jpg",
			"http://c.hiphotos.baidu.com/image/pic/item/58ee3d6d55fbb2fb6963671a4d4a20a44623dc69.jpg",
			"http://d.hiphotos.baidu.com/image/pic/item/c8177f3e6709c93de37612fc9d3df8dcd1005430.jpg" };

}
