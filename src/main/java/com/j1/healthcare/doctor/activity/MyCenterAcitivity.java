/*
 * Shows the signed-in user's phone, real name and avatar from HYUserSessionCacheBean, and routes
 * taps on the profile, wallet, bank card, vouchers, consultations, questions, notifications and
 * settings rows. Most rows check isLogin first and open LoginActivity when no user is signed in;
 * wallet and bank card open WebViewActivity with an H5Request. A receiver for both the login and
 * the logout broadcast reruns refreshUserProfile. That method fills the views when a user is
 * logged in, and otherwise opens LoginActivity and closes this screen. setValue prepares the
 * BitmapUtils that refreshUserProfile uses for the avatar, so it must run first.
 */
package com.j1.healthcare.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.model.H5Request;
import com.j1.healthcare.doctor.utils.BitmapHelper;
import com.j1.healthcare.doctor.utils.StringUtils;
import com.j1.healthcare.doctor.view.ActionBar;
import com.j1.wireless.sender.HYQuestionSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 我的个人中心
 * 
 * 
 */
public class MyCenterAcitivity extends BaseActivity {
	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;

	// 个人信息
	@ViewInject(R.id.rl_patient_info)
	private RelativeLayout patientInfo;
	// 个人的图像
	@ViewInject(R.id.iv_patient_picture)
	private ImageView ivPatientPicture;
	// 个人的名字
	@ViewInject(R.id.tv_patient_name)
	private TextView patientName;
	// 个人的电话
	@ViewInject(R.id.tv_patient_phone)
	private TextView patientPhone;
	// 钱包
	@ViewInject(R.id.rl_wallet)
	private RelativeLayout wallet;
	// 银行卡
	@ViewInject(R.id.rl_bank_card)
	private RelativeLayout bankcard;
	// 抵用券
	@ViewInject(R.id.rl_vouchers)
	private RelativeLayout vouchers;
	// 抵用券个数
	@ViewInject(R.id.tv_vouchers_number)
	private TextView vouchersNumber;
	// 咨询
	@ViewInject(R.id.rl_consult)
	private RelativeLayout consult;
	// 提问
	@ViewInject(R.id.rl_question)
	private RelativeLayout question;
	// 所提问的个数
	@ViewInject(R.id.tv_question_number)
	private TextView questionNumber;
	// 通知
	@ViewInject(R.id.rl_notifications)
	private RelativeLayout notifications;
	// 设置
	@ViewInject(R.id.rl_setting)
	private RelativeLayout setting;

	/**
	 * cacheBean is the shared session cache captured in onCreate. intent is reassigned by every
	 * navigation path.
	 */
	private Context mContext;
	private BitmapUtils bitmapUtils;
	private HYUserSessionCacheBean cacheBean;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cacheBean = HYUserSessionCacheBean.shareInstance();
		setContentView(R.layout.activity_my_center);
		mContext = this;
		// 使用xUtils框架
		ViewUtils.inject(this);

		// Order matters here: inject fills the views, setValue creates bitmapUtils, and only then
		// can refreshUserProfile set the text and load the avatar.
		setValue();
		// 得到用户的信息
		refreshUserProfile();
		registerLoginReceiver();
	}

	/**
	 * 赋值的方法，用于全局数据和对象赋值
	 */
	public void setValue() {
		// 初始化ActionBar的title
		titleBar.setTitle("我的");
		// 设置右边的button不可见
		titleBar.setConfirmVisible(View.GONE);
		// 设置左边的button不可见
		titleBar.setBackVisible(View.GONE);

		// 加载用户的头像
		bitmapUtils = BitmapHelper.getBitmapUtils(this);
		// A placeholder is shown while the avatar loads, and a separate image is shown if loading
		// fails.
		bitmapUtils.configDefaultLoadingImage(R.drawable.default_picture);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.fail_picture);
		// RGB_565 stores two bytes per pixel with no alpha, against four for ARGB_8888. The next
		// line caps decoded avatar size at the screen size passed through scaleDown(3).
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(mContext).scaleDown(3));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void registerLoginReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.user.login");
		intentFilter.addAction("action.user.logout");
		// Both actions go to the same receiver, which refreshes the profile either way.
		registerReceiver(mRefreshBroadcastReceiver, intentFilter);
	}

	/**
	 * 跳转到登录页面
	 */
	public void toLoginPage() {
		intent = new Intent(mContext, LoginActivity.class);
		startActivity(intent);
	}

	/**
	 * RelativeLayout点击事件
	 * 
	 * @param view
	 *            包含了 rl_patient_info,rl_wallet,rl_bank_card,rl_vouchers,rl_
	 *            consult,rl_question,rl_notifications,rl_setting
	 */
	@OnClick({ R.id.rl_patient_info, R.id.rl_wallet, R.id.rl_bank_card, R.id.rl_vouchers, R.id.rl_consult, R.id.rl_question, R.id.rl_notifications, R.id.rl_setting })
	public void relativeClick(View view) {
		// Profile and settings open for anyone. The other six rows open LoginActivity when isLogin
		// is false.
		switch (view.getId()) {
		// 个人的资料
		case R.id.rl_patient_info:
			intent = new Intent(mContext, MyProfileAcitivity.class);
			startActivity(intent);
			break;
		// 钱包
		case R.id.rl_wallet:
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				// Wallet and bank card follow one pattern. Each builds an H5Request with a title,
				// a page address, isBackable true and isShowActionBar false, and passes it to
				// WebViewActivity as a Serializable extra named h5Request.
				H5Request h5Request = new H5Request();
				h5Request.setTitle("我的钱包");
				h5Request.setUrl("https://app.healthcare.example/native//walletlist.html");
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
		// 银行卡
		case R.id.rl_bank_card:
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				H5Request h5Request = new H5Request();
				h5Request.setTitle("我的银行卡");
				h5Request.setUrl("https://app.healthcare.example/native//bankCard.html");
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
		// 抵用券
		case R.id.rl_vouchers:
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				// Vouchers and consultations only show a toast when the user is logged in; no
				// screen opens.
				Toast.makeText(mContext, "你点击了我的抵用券", Toast.LENGTH_SHORT).show();
			} else {
				intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}
			break;
		// 咨询
		case R.id.rl_consult:
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				Toast.makeText(mContext, "你点击了我的咨询", Toast.LENGTH_SHORT).show();
			} else {
				intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}
			break;
		// 提问
		case R.id.rl_question:
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				intent = new Intent(mContext, MyRepliedQuestionListActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}
			break;
		// 通知
		case R.id.rl_notifications:
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				intent = new Intent(mContext, SystemMessageAcitivty.class);
				startActivity(intent);
			} else {
				intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}
			break;
		// 设置
		case R.id.rl_setting:
			intent = new Intent(mContext, SettingActivity.class);
			startActivity(intent);
			break;
		}
	}

	private void getMyQuestionFromServer() {
		// The session user is dereferenced here, so a logged-in user is required, and the third
		// argument is null. Both callbacks only log: success prints cacheBean.myQuestionList, and
		// failure prints errorInfo.
		HYSenderResultModel resultModel = HYQuestionSender.senderMyQues(cacheBean, HYUserSessionCacheBean.shareInstance().user.getId(), null);
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
			@Override
			public void success(HYResponseModel responseModel) {
				LogUtils.d("cacheBean.myQuestionList = " + cacheBean.myQuestionList);
			}

			@Override
			public void failure(HYResponseModel responseModel) {
				LogUtils.e("Load my question is failed ,error info = " + responseModel.errorInfo);
			}
		}, mContext);
	}

	/**
	 * Created at construction, so it exists before registerLoginReceiver runs. A login or a logout
	 * reruns refreshUserProfile; if isLogin is then false, the user is sent to LoginActivity and
	 * this screen finishes.
	 */
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("action.user.login") || action.equals("action.user.logout")) {
				LogUtils.e("receive broadcast!");
				refreshUserProfile();
			}
		}
	};

	// 重新加载个人信息
	public void refreshUserProfile() {
		// When logged in, the phone and real name are always rewritten. The avatar loads only for
		// a non-blank image URL; otherwise the image view keeps what it already showed.
		if (HYUserSessionCacheBean.shareInstance().isLogin()) {
			patientPhone.setText(HYUserSessionCacheBean.shareInstance().user.getMobile());
			patientName.setText(HYUserSessionCacheBean.shareInstance().user.getRealname());
			if (StringUtils.isNotBlank(HYUserSessionCacheBean.shareInstance().user.getImageUrl())) {
				bitmapUtils.display(ivPatientPicture, HYUserSessionCacheBean.shareInstance().user.getImageUrl());
			}
		} else {
			intent = new Intent(mContext, LoginActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver added in onCreate.
		unregisterReceiver(mRefreshBroadcastReceiver);
	}
}
