/*
 * Collects a phone number and password, checks them locally, and sends a login request through
 * HYSenderManager. On success it broadcasts action.user.login, saves the user id in the
 * user_profile preferences, opens HomePageActivity and closes itself. This activity also listens
 * for that same broadcast action, so every LoginActivity still open finishes when any one of them
 * logs in. Title-bar taps go through clickListener, while the login button and the forgot-password
 * text are bound by xUtils @OnClick to onClick.
 */
package com.j1.healthcare.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.model.H5Request;
import com.j1.healthcare.doctor.utils.StringUtils;
import com.j1.healthcare.doctor.view.ActionBar;
import com.j1.util.MD5Utils;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYUserSender;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class LoginActivity extends BaseActivity {

	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;

	@ViewInject(R.id.et_phone_number)
	private EditText etPhoneNumber;

	@ViewInject(R.id.et_password)
	private EditText etPassword;

	@ViewInject(R.id.btn_login)
	private Button btnLogin;

	@ViewInject(R.id.tv_forget_password)
	private TextView tvForgetPassword;

	/**
	 * mContext is this activity, set in onCreate. phoneNumber and password are filled by
	 * validateLogin and read by login, so login must validate before it sends anything.
	 */
	private Context mContext;
	private Intent intent;
	private String phoneNumber;
	private String password;
	private StringBuffer validateErrorMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mContext = this;

		// 使用xUtils框架
		ViewUtils.inject(this);
		// ViewUtils.inject must come before setValue, which dereferences the injected titleBar.
		// The receiver registered here is unregistered in onDestroy.
		registerLoginReceiver();
		setValue();
	}

	/**
	 * 赋值的方法，用于全局数据和对象赋值
	 */
	public void setValue() {
		titleBar.setTitle("登录");
		titleBar.setConfirmText("注册");
		titleBar.setOnClickListener(clickListener);
	}

	/**
	 * The field initialiser runs at construction, so the receiver already exists when onCreate
	 * registers it.
	 */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("action.user.login")) {
				LogUtils.e("receive broadcase!");
				LoginActivity.this.finish();
			}
		}
	};

	private void registerLoginReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.user.login");
		registerReceiver(loginReceiver, intentFilter);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Only the back button and the confirm button labelled 注册 act; any other id from the
			// title bar does nothing.
			switch (view.getId()) {
			case R.id.ib_back:
				finish();
				break;
			case R.id.bt_ab_confirm:
				intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 验证登录信息
	 * 
	 * @return true：合法，false：不合法
	 */
	private boolean validateLogin() {
		// Both checks always run, so both messages can appear in one toast. The phone message ends
		// in a newline, so the password message starts on the next line. The result is false if
		// either check fails.
		boolean validateResult = true;
		validateErrorMsg = new StringBuffer();
		phoneNumber = etPhoneNumber.getText().toString();
		password = etPassword.getText().toString();

		if (!StringUtils.isPhoneNumber(phoneNumber)) {
			validateErrorMsg.append("请输入有效的手机号码" + "\n");
			validateResult = false;
		}

		if (StringUtils.isBlank(password)) {
			validateErrorMsg.append(mContext.getResources().getString(R.string.login_pwd_required));
			validateResult = false;
		}

		return validateResult;
	}

	/**
	 * 登录
	 */
	private void login() {
		if (!validateLogin()) {
			Toast.makeText(mContext, validateErrorMsg.toString(), Toast.LENGTH_LONG).show();
		} else {
			// The password goes through MD5Utils.Md5 before it is handed to the sender, together
			// with the shared session cache bean.
			HYSenderResultModel resultModel = HYUserSender.sendLogin(HYUserSessionCacheBean.shareInstance(), phoneNumber, MD5Utils.Md5(password));
			HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
				@Override
				public void success(HYResponseModel responseModel) {
					// The next steps run only if the session cache now holds a user; otherwise
					// success does nothing and the screen stays open. The broadcast is sent first,
					// so receivers such as the personal center refresh before this activity
					// finishes.
					if (HYUserSessionCacheBean.shareInstance().user != null) {
						sendUserLoginBroadcast();
						Toast.makeText(mContext, R.string.login_success, Toast.LENGTH_SHORT).show();
						SharedPreferences sp = getSharedPreferences("user_profile", MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putInt("id", HYUserSessionCacheBean.shareInstance().user.getId());
						// commit writes synchronously, so the id is stored before HomePageActivity
						// starts.
						editor.commit();
						Intent intent = new Intent(mContext, HomePageActivity.class);
						startActivity(intent);
						LoginActivity.this.finish();
					}
				}

				@Override
				public void failure(HYResponseModel responseModel) {
					Toast.makeText(mContext, responseModel.errorInfo, Toast.LENGTH_SHORT).show();
					// On failure the response's errorInfo is shown, and logout is called on the
					// shared session cache.
					HYUserSessionCacheBean.shareInstance().logout();
				}
			}, this);
		}
	}

	@OnClick({R.id.btn_login, R.id.tv_forget_password })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			login();
			break;
		case R.id.tv_forget_password:
			showForgetPassword();
			break;
		default:
			break;
		}
	}

	private void sendUserLoginBroadcast() {
		Intent loginIntent = new Intent();
		loginIntent.setAction("action.user.login");
		sendBroadcast(loginIntent);
	}

	// 忘记密码弹出webview
	private void showForgetPassword() {
		// The page settings reach WebViewActivity as a Serializable H5Request stored under the key
		// h5Request, with isBackable true and isShowActionBar false.
		H5Request h5Request = new H5Request();
		h5Request.setTitle("忘记密码");
		h5Request.setUrl("http://app.healthcare.example/native//forgetpwd.html");
		h5Request.setIsBackable(true);
		h5Request.setIsShowActionBar(false);
		intent = new Intent(mContext, WebViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("h5Request", h5Request);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This pairs with registerLoginReceiver in onCreate.
		unregisterReceiver(loginReceiver);
	}
}
