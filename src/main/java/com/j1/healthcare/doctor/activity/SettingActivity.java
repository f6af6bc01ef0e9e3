/*
 * Settings screen whose five rows open web pages when a user is logged in and the login screen
 * otherwise. The exit button is shown only while logged in, and it is refreshed on each resume and
 * after logout. Logout removes the push tags built from the user id, ends the session, broadcasts
 * "action.user.logout" and closes the screen. The push switch only shows a toast.
 */
package com.j1.healthcare.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.model.H5Request;
import com.j1.healthcare.doctor.utils.BaiduPushUtils;
import com.j1.healthcare.doctor.view.ActionBar;
import com.j1.healthcare.doctor.view.CheckSwitchButton;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;

import java.util.List;

/**
 * 设置界面
 * */
public class SettingActivity extends BaseActivity {
	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;
	//推送开关
	@ViewInject(R.id.csb_inform_switch)
	private CheckSwitchButton informSwitch;
	@ViewInject(R.id.rl_update_password)
	private RelativeLayout updatePassword;
	@ViewInject(R.id.rl_feedback)
	private RelativeLayout feedback;
	@ViewInject(R.id.rl_grade)
	private RelativeLayout grade;
	@ViewInject(R.id.rl_update_versions)
	private RelativeLayout updateVersions;
	@ViewInject(R.id.rl_about)
	private RelativeLayout about;
	@ViewInject(R.id.btn_exit)
	private Button btnExit;
	
	/**
	 * Reused by every navigation branch below.
	 */
	private Intent intent;
	
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		ViewUtils.inject(this);
		setValue();
	}

	public void setValue() {
		// mContext is assigned here rather than in onCreate, so setValue must run before any click
		// handler uses it.
		mContext = this;
		titleBar.setTitle("设置");
		titleBar.setConfirmVisible(View.GONE);
		titleBar.setOnClickListener(clickListener);

	}

	@Override
	protected void onResume() {
		// Checked on every resume, so coming back from the login screen shows the exit button.
		updateExitButton();
		super.onResume();
	}

	@OnClick({ R.id.rl_update_password, R.id.rl_feedback, R.id.rl_grade,
			R.id.rl_update_versions, R.id.rl_about, R.id.btn_exit })
	public void buttonClick(View view) {
		switch (view.getId()) {
		case R.id.rl_update_password:
			// Each row follows the same pattern: when logged in, it opens WebViewActivity with an
			// H5Request holding the title and page, with back allowed and no action bar; when
			// logged out, it opens LoginActivity.
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				H5Request h5Request = new H5Request();
				h5Request.setTitle("修改密码");
				h5Request
						.setUrl("https://app.clinic.example/native//setNewPwd.html");
				h5Request.setIsBackable(true);
				h5Request.setIsShowActionBar(false);
				intent = new Intent(mContext, WebViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("h5Request", h5Request);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_feedback:
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				H5Request h5Request = new H5Request();
				h5Request.setTitle("意见反馈");
				h5Request
						.setUrl("https://app.clinic.example/native//feedback.html");
				h5Request.setIsBackable(true);
				h5Request.setIsShowActionBar(false);
				intent = new Intent(mContext, WebViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("h5Request", h5Request);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_grade:
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				H5Request h5Request = new H5Request();
				h5Request.setTitle("给我们评分");
				h5Request
						.setUrl("https://app.clinic.example/native//rate.html");
				h5Request.setIsBackable(true);
				h5Request.setIsShowActionBar(false);
				intent = new Intent(mContext, WebViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("h5Request", h5Request);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_update_versions:
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				H5Request h5Request = new H5Request();
				h5Request.setTitle("版本更新");
				h5Request
						.setUrl("https://app.clinic.example/native//update.html");
				h5Request.setIsBackable(true);
				h5Request.setIsShowActionBar(false);
				intent = new Intent(mContext, WebViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("h5Request", h5Request);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_about:
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				H5Request h5Request = new H5Request();
				h5Request.setTitle("关于");
				h5Request
						.setUrl("https://app.clinic.example/native//about.html");
				h5Request.setIsBackable(true);
				h5Request.setIsShowActionBar(false);
				intent = new Intent(mContext, WebViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("h5Request", h5Request);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.btn_exit:
			// Tags are removed only while logged in, because they are derived from the session
			// user's id as a string.
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				List<String> tags = BaiduPushUtils.getTagsList(String.valueOf(HYUserSessionCacheBean
						.shareInstance().user.getId()));
				PushManager.delTags(mContext, tags);
			}
			// The session is cleared before updateExitButton runs, so the button is hidden before
			// the broadcast is sent and the screen finishes.
			HYUserSessionCacheBean.shareInstance().logout();
			updateExitButton();
			sendUserLogoutBroadcast();
			finish();
			break;
		}
	}
	
	/**
	 * 推送开关的点击事件
	 * */
	@OnCompoundButtonCheckedChange({R.id.csb_inform_switch})
	public void switchClick(CompoundButton buttonView, boolean isChecked){
		// Only shows a toast; no push setting is changed here.
		if(isChecked){
			Toast.makeText(this, "开关已打开", Toast.LENGTH_SHORT).show();
		}else {
			Toast.makeText(this, "开关已关闭", Toast.LENGTH_SHORT).show();	
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Only the back button is handled, because the confirm button is hidden in setValue.
			case R.id.ib_back:
				finish();
				break;
			}

		}
	};
	
	public void updateExitButton() {
		if (HYUserSessionCacheBean.shareInstance().isLogin()) {
			btnExit.setVisibility(View.VISIBLE);
		} else {
			// GONE also removes the button from the layout, not just from view.
			btnExit.setVisibility(View.GONE);
		}
	}
	
	private void sendUserLogoutBroadcast() {
		Intent logoutIntent = new Intent();
		logoutIntent.setAction("action.user.logout");
		sendBroadcast(logoutIntent);
	}
	
}
