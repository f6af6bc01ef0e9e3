/*
 * Lets the user enter the SMS code sent to the phone number passed in the "phoneNumber" extra. On
 * creation, a 60-second countdown starts: a Timer decrements remainingSeconds every second and
 * posts message 1 to the handler, which updates the resend label and, at zero, stops the timer and
 * re-enables the label. Tapping resend asks the server for a new code and restarts the countdown
 * on success. Tapping verify checks that the field is non-blank, then sends the phone number and
 * code; on success it opens PasswordSettingActivity with the same number. A received
 * "action.user.login" broadcast closes the screen, and onDestroy stops the timer and unregisters
 * the receiver.
 */
package com.j1.healthcare.doctor.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.utils.StringUtils;
import com.j1.healthcare.doctor.view.ActionBar;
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

import java.util.Timer;
import java.util.TimerTask;

/**
 * 功能描述：验证手机验证码界面
 */
public class VerificationCodeActivity extends BaseActivity implements OnClickListener {
	@ViewInject(R.id.tv_resend_verify)
	private TextView resendVerify;
	@ViewInject(R.id.tv_phone_number)
	private TextView tvPhoneNumber;
	@ViewInject(R.id.et_verification_code)
	private EditText etVerificationCode;
	@ViewInject(R.id.btn_verify)
	private Button btnVerify;
	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;

	private StringBuffer validateErrorMsg;
	private String verifyCode;
	private Dialog dialog;
	private Context mContext;
	private Timer timer;
	private TimerTask task;
	/**
	 * Static, so it is one counter shared by every instance of this screen; stopTask puts it back
	 * to 60.
	 */
	private static int remainingSeconds = 60;
	private Intent intent;
	private RegisterDialog registerDialog;
	private String phoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verification_code);
		mContext = this;
		ViewUtils.inject(this);
		registerLoginReceiver();
		// Starts the countdown before the phone number is read from the extras below.
		setValue();
		// 获取手机号码
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			phoneNumber = bundle.getString("phoneNumber");
			tvPhoneNumber.setText(phoneNumber);
		}
	}

	/**
	 * <b>功能描述：</b>初始化数据和部分控件点击事件 <br/>
	 */
	public void setValue() {
		titleBar.setTitle("输入验证码");
		titleBar.setConfirmVisible(View.GONE);
		titleBar.setOnClickListener(clickListener);
		registerDialog = new RegisterDialog();
		startTask();
	}

	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registers only this action, so this check matches every broadcast the
			// receiver gets.
			if (intent.getAction().equals("action.user.login")) {
				LogUtils.e("receive broadcase!");
				finish();
			}
		}
	};

	private void registerLoginReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.user.login");
		registerReceiver(loginReceiver, filter);
	}

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_back:
				// 关闭Activity
				finish();
				break;
			}

		}

	};

	/**
	 * 
	 * <b>功能描述：</b>控件点击事件 <br/>
	 */
	@OnClick({ R.id.tv_resend_verify, R.id.btn_verify })
	public void butClick(View v) {
		switch (v.getId()) {
		case R.id.tv_resend_verify:
			getSMSCode();
			break;
		case R.id.btn_verify:
			// validateSMSCode also stores the entered text in verifyCode, which verifySMSCode
			// reads, so validation must run first.
			if (validateSMSCode()) {
				verifySMSCode();
			} else {
				Toast.makeText(mContext, validateErrorMsg.toString(),
						Toast.LENGTH_LONG).show();
			}

			break;

		}
	}

	/**
	 * 
	 * <b>功能描述：</b>验证手机验证码 <br/>
	 */
	private void verifySMSCode() {
		// Sends the number taken from the launching intent together with the code captured by
		// validateSMSCode.
		HYSenderResultModel resultModel = HYUserSender
				.getUserNameByMmsCode(HYUserSessionCacheBean.shareInstance(),
						phoneNumber, verifyCode);
		resultModel.isShowError = true;
		resultModel.isShowCancel = false;
		resultModel.isShowLoadding = true;

		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
			@Override
			public void success(HYResponseModel responseModel) {
				// 跳转到设置密码界面
				intent = new Intent(mContext, PasswordSettingActivity.class);
				Bundle bundle = new Bundle();
				// 传递手机号码
				bundle.putString("phoneNumber", phoneNumber);
				intent.putExtras(bundle);
				startActivity(intent);
			};

			@Override
			public void failure(HYResponseModel responseModel) {
				Toast.makeText(mContext, responseModel.errorInfo,
						Toast.LENGTH_SHORT).show();

			}

		}, this);
	}

	/**
	 * <b>功能描述：</b>校验手机验证码 <br/>
	 */
	private boolean validateSMSCode() {
		boolean validateResult = true;
		// A fresh buffer on each call keeps messages from earlier taps from piling up in the
		// toast.
		validateErrorMsg = new StringBuffer();
		verifyCode = etVerificationCode.getText().toString();
		// Blank text is the only case rejected; any other input, whatever its length, is sent to
		// the server.
		if (StringUtils.isBlank(verifyCode)) {
			validateErrorMsg.append(mContext
					.getString(R.string.reg_sms_code_required));
			validateResult = false;
		}
		return validateResult;
	}

	public class RegisterDialog {
		@ViewInject(R.id.dialog_button_ok)
		private Button ok;

		public RegisterDialog(){
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_button_ok:
			dialog.dismiss();
			break;
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The first tick fires with no delay and decrements before posting, so the label
				// starts at 59. When the count reaches 0, this text is replaced by the re-fetch
				// label below.
				resendVerify.setText("重发验证码 " + remainingSeconds + " 秒");
				if (remainingSeconds == 0) {
					stopTask();
					resendVerify.setEnabled(true);
					resendVerify.setText("重新获取验证码 ");
				}
				break;
			}
		}
	};

	/**
	 * 
	 * <b>功能描述：</b>开启定时器，控制获取验证码按钮显示和是否可点击状态，新建定时任务 <br/>
	 */
	private void startTask() { 
		// The resend label is clickable only after stopTask has nulled both fields, so fresh
		// objects are built here; a TimerTask that has already been scheduled or cancelled cannot
		// be scheduled again.
		if (timer == null) {
			timer = new Timer();
		}
		if (task == null) {
			task = new TimerTask() { 
				@Override
				public void run() {
					// Runs on the Timer's own thread, so the label is changed only through the
					// handler.
					remainingSeconds--;
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}
			};
		}

		if (timer != null && task != null) {
			// No initial delay, then one tick every 1000 ms.
			timer.schedule(task, 0, 1000);
		}
		// Keeps resend unclickable while the countdown runs; the handler re-enables it at zero.
		resendVerify.setEnabled(false);
	}

	/**
	 * 
	 * <b>功能描述：</b>取消定时器，终止定时任务<br/>
	 */
	private void stopTask() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
		// Resets the shared counter so the next countdown starts from 60.
		remainingSeconds = 60;
	}

	private void getSMSCode() {
		HYSenderResultModel resultModel = HYUserSender
				.getSMSCode(null, phoneNumber);
		resultModel.isShowError = true;
		resultModel.isShowCancel = false;
		resultModel.isShowLoadding = true;

		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
			@Override
			public void success(HYResponseModel responseModel) {
				Toast.makeText(mContext, R.string.reg_sms_resend_success,
				Toast.LENGTH_SHORT).show();
				// The countdown restarts only after the server confirms that a new code was sent;
				// on failure the label stays clickable.
				startTask();
			}

			@Override
			public void failure(HYResponseModel responseModel) {
				Toast.makeText(mContext, responseModel.errorInfo,
						Toast.LENGTH_SHORT).show();
			}
		}, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops ticks from posting to the handler after destruction.
		// Unregistering pairs with registerLoginReceiver in onCreate.
		stopTask();
		unregisterReceiver(loginReceiver);
	}

}
