/*
 * Hosts four embedded activities as TabHost tabs inside an ActivityGroup: patients, consultations,
 * Q&A and my center. It opens on the tab index given by the launching intent's int extra "tab".
 * Taps on the bottom navigation switch tabs by tag and repaint the five nav icons through
 * changeMenuFocusImage. The home entry instead starts HomePageActivity and closes this screen.
 * Reflection on TabHost's private mCurrentTab field controls which tab gets launched during setup,
 * and a logout broadcast finishes the activity.
 */
package com.j1.healthcare.doctor.activity;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.j1.healthcare.doctor.R;
import com.j1.wireless.sender.HYSenderManager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;

/**
 * 主页面
 * 
 */

public class MainActivity extends ActivityGroup {

	@ViewInject(R.id.iv_nav_home)
	private ImageView ivNavHome;
	@ViewInject(R.id.iv_nav_patient)
	private ImageView ivNavPatient;
	@ViewInject(R.id.iv_nav_chat)
	private ImageView ivNavChat;
	@ViewInject(R.id.iv_nav_question)
	private ImageView ivNavQuestion;
	@ViewInject(R.id.iv_nav_my)
	private ImageView ivNavMy;

	@ViewInject(android.R.id.tabhost)
	private TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// 使用xUtils框架
		ViewUtils.inject(this);

		// setValue must run before the tabs are built, because it replaces the default tabId of 3
		// with the intent's "tab" extra that setCurrentTab uses below.
		setValue();
		logOutReceiver();

		// Setting up with the local activity manager lets each tab's content be an activity
		// intent.
		tabHost.setup(this.getLocalActivityManager());
		// mCurrentTab is set to -2 before any tab is added. TabHost.addTab selects tab 0 on its
		// own while this field is -1, so moving it off -1 keeps the first tab from launching as
		// soon as it is added. If reflection throws, the trace is printed and setup continues.
		try {
			Field currentTabField = tabHost.getClass().getDeclaredField("mCurrentTab");
			currentTabField.setAccessible(true);
			currentTabField.setInt(tabHost, -2);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Tab indices follow insertion order: 0 patients, 1 consultations, 2 Q&A, 3 my center. The
		// string tags are what clickTab and changeMenuFocusImage match on.
		iPatient = new Intent(this, PatientListActivity.class);
		tabHost.addTab(tabHost.newTabSpec("iPatient").setIndicator("患者").setContent(iPatient));

		iChat = new Intent(this, ChatOnlineAcitivity.class);
		tabHost.addTab(tabHost.newTabSpec("iChat").setIndicator("咨询").setContent(iChat));

		iQuestion = new Intent(this, AllQuestionListActivity.class);
		tabHost.addTab(tabHost.newTabSpec("iQuestion").setIndicator("问答").setContent(iQuestion));

		iMy = new Intent(this, MyCenterAcitivity.class);
		tabHost.addTab(tabHost.newTabSpec("iMy").setIndicator("我的").setContent(iMy));
		// setCurrentTab returns early when asked for the index that is already current, so the
		// field is first set to a different index: 1 when tabId is 0, and 0 otherwise. The call
		// below then always switches. For example, tabId 3 sets the field to 0, and
		// setCurrentTab(3) launches my center.
		try {
			Field currentTabField = tabHost.getClass().getDeclaredField("mCurrentTab");
			currentTabField.setAccessible(true);
			if (tabId == 0) {
				currentTabField.setInt(tabHost, 1);
			} else {
				currentTabField.setInt(tabHost, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		tabHost.setCurrentTab(tabId);
		changeMenuFocusImage();
	}

	/**
	 * The four tab intents are created in onCreate; iHome is built only when the home entry is
	 * tapped.
	 */
	private Intent iPatient;
	private Intent iChat;
	private Intent iQuestion;
	private Intent iMy;
	private Intent iHome;
	private int tabId = 3;

	/**
	 * 赋值的方法，用于全局数据和对象赋值
	 */
	public void setValue() {
		tabId = getIntent().getExtras().getInt("tab");
	}

	/**
	 * Finishes this activity when action.user.logout arrives. It is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("action.user.logout")) {
				LogUtils.e("receive broadcast!");
				MainActivity.this.finish();
			}
		}
	};

	private void logOutReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.user.logout");
		registerReceiver(logoutReceiver, intentFilter);
	}

	@OnClick({ R.id.ll_home, R.id.ll_patient, R.id.ll_chat, R.id.ll_question, R.id.ll_my })
	public void clickTab(View v) {
		switch (v.getId()) {
		case R.id.ll_patient:
			tabHost.setCurrentTabByTag("iPatient");
			break;
		case R.id.ll_home:
			// Home is not a tab. It starts HomePageActivity and finishes this activity, and
			// changeMenuFocusImage still runs afterwards.
			iHome = new Intent(this, HomePageActivity.class);
			startActivity(iHome);
			finish();
			break;
		case R.id.ll_chat:
			tabHost.setCurrentTabByTag("iChat");
			break;
		case R.id.ll_question:
			tabHost.setCurrentTabByTag("iQuestion");
			break;
		case R.id.ll_my:
			tabHost.setCurrentTabByTag("iMy");
			break;
		}
		changeMenuFocusImage();
	}

	/**
	 * 更改点击后切换的图标
	 */
	private void changeMenuFocusImage() {
		tabHost.getCurrentTabTag();
		// Each branch marks one icon as chosen and the other four as normal, keyed on the current
		// tab's tag. A tag that matches no branch leaves the icons unchanged.
		if ("iHome".equals(tabHost.getCurrentTabTag())) {
			ivNavHome.setImageResource(R.drawable.menu_hall_choose);
			ivNavPatient.setImageResource(R.drawable.menu_patient_normal);
			ivNavChat.setImageResource(R.drawable.menu_talk_normal);
			ivNavQuestion.setImageResource(R.drawable.menu_ask_normal);
			ivNavMy.setImageResource(R.drawable.menu_myself_normal);
		} else if ("iPatient".equals(tabHost.getCurrentTabTag())) {
			ivNavHome.setImageResource(R.drawable.menu_hall_normal);
			ivNavPatient.setImageResource(R.drawable.menu_patient_choose);
			ivNavChat.setImageResource(R.drawable.menu_talk_normal);
			ivNavQuestion.setImageResource(R.drawable.menu_ask_normal);
			ivNavMy.setImageResource(R.drawable.menu_myself_normal);
		} else if ("iChat".equals(tabHost.getCurrentTabTag())) {
			ivNavHome.setImageResource(R.drawable.menu_hall_normal);
			ivNavPatient.setImageResource(R.drawable.menu_patient_normal);
			ivNavChat.setImageResource(R.drawable.menu_talk_choose);
			ivNavQuestion.setImageResource(R.drawable.menu_ask_normal);
			ivNavMy.setImageResource(R.drawable.menu_myself_normal);
		} else if ("iQuestion".equals(tabHost.getCurrentTabTag())) {
			ivNavHome.setImageResource(R.drawable.menu_hall_normal);
			ivNavPatient.setImageResource(R.drawable.menu_patient_normal);
			ivNavChat.setImageResource(R.drawable.menu_talk_normal);
			ivNavQuestion.setImageResource(R.drawable.menu_ask_choose);
			ivNavMy.setImageResource(R.drawable.menu_myself_normal);
		} else if ("iMy".equals(tabHost.getCurrentTabTag())) {
			ivNavHome.setImageResource(R.drawable.menu_hall_normal);
			ivNavPatient.setImageResource(R.drawable.menu_patient_normal);
			ivNavChat.setImageResource(R.drawable.menu_talk_normal);
			ivNavQuestion.setImageResource(R.drawable.menu_ask_normal);
			ivNavMy.setImageResource(R.drawable.menu_myself_choose);
		}
	}

	@Override
	protected void onDestroy() {
		// Sender requests tied to this activity are cancelled before the superclass teardown and
		// the receiver unregistration.
		HYSenderManager.cancelAllReceiveAndRequest(this);
		super.onDestroy();
		unregisterReceiver(logoutReceiver);
	}
}
