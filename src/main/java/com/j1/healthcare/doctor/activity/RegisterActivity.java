/*
 * Registration screen that checks the phone number and the terms checkbox, asks the sender manager
 * for an SMS code, and on success opens the verification-code screen with that number. A receiver
 * for the "action.user.login" broadcast is registered in onCreate and unregistered in onDestroy,
 * so this screen closes once a login happens elsewhere. The terms link opens a web view page
 * instead.
 */
package com.j1.healthcare.doctor.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.model.H5Request;
import com.j1.healthcare.doctor.utils.StringUtils;
import com.j1.healthcare.doctor.view.ActionBar;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYUserSender;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 注册界面
 * */
public class RegisterActivity extends BaseActivity {

	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;	
	
	@ViewInject(R.id.et_phone_number)
	private EditText etPhoneNumber;
	@ViewInject(R.id.tv_agreements)
	private TextView tvAgreements;
	@ViewInject(R.id.cb_agreement)
	private CheckBox cbAgreement;
	@ViewInject(R.id.btn_next)
	private Button next;

	private Intent intent;
	private Context mContext;

	/**
	 * Holds the phone number label and the OK and cancel buttons of a confirmation dialog; the
	 * holder is created in setValue.
	 */
	private RegisterDialog registerDialog;
	private class RegisterDialog {
		@ViewInject(R.id.tv_phone_number)
		private TextView phoneNumber;
		@ViewInject(R.id.dialog_button_ok)
		private Button ok;
		@ViewInject(R.id.dialog_button_cancel)
		private Button cancel;
	}
	/**
	 * Set during validation and read later by the success callback, which passes it on to the
	 * verification screen.
	 */
	private String phoneNumber;
	private Dialog dialog;
	/**
	 * Rebuilt on each validation with one line per failed check, then shown as a single toast.
	 */
	private StringBuffer validateErrorMsg;

	/**
	 * 动态注册Receiver
	 * */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action.user.login")) {
				LogUtils.e("receive broadcase!");
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		mContext = this;
		// Must run before setValue, which uses the injected title bar and terms view.
		ViewUtils.inject(this);
		// Paired with unregisterReceiver in onDestroy; the two calls must stay balanced.
		registerLoginReceiver();
		setValue();
	}

	public void setValue() {
		titleBar.setTitle("注册");
		titleBar.setConfirmVisible(View.GONE);
		titleBar.setOnClickListener(clickListener);
		registerDialog = new RegisterDialog();
		tvAgreements.setText(Html.fromHtml("<u>服务条款</u>"));
	}
	
	private void registerLoginReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.user.login");
		registerReceiver(loginReceiver, intentFilter);
	}

	/**
	 * 获取验证码
	 * 
	 * */
	@OnClick({ R.id.btn_next, R.id.tv_agreements })
	public void butClick(View view) {
		switch (view.getId()) {
		case R.id.btn_next:
			getSMSCode();
			break;
		case R.id.tv_agreements:
			// The page request is serialized into the bundle under "h5Request" for
			// WebViewActivity, with back navigation allowed and the action bar hidden.
			H5Request h5Request = new H5Request();
			h5Request.setTitle("服务条款");
			h5Request
					.setUrl("https://app.clinic.example/native//terms.html");
			h5Request.setIsBackable(true);
			h5Request.setIsShowActionBar(false);
			intent = new Intent(mContext, WebViewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("h5Request", h5Request);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_back:
				finish();
				break;
			}

		}
	};

	@OnClick({ R.id.dialog_button_ok, R.id.dialog_button_cancel })
	public void onClick(View v) {
		// OK dismisses the dialog and runs getSMSCode again, while cancel only dismisses; both
		// expect the dialog field to be set.
		switch (v.getId()) {
		case R.id.dialog_button_ok:// 确定
			dialog.dismiss();
			getSMSCode();
			break;
		case R.id.dialog_button_cancel:// 取消
			dialog.dismiss();
			break;
		}
	}

	private boolean validateGetSMSCode() {
		// Both checks always run, so an invalid number and an unchecked box give a two-line
		// message and a false result.
		boolean validateResult = true;
		validateErrorMsg = new StringBuffer();

		phoneNumber = etPhoneNumber.getText().toString();
		if (!StringUtils.isPhoneNumber(phoneNumber)) {
			validateErrorMsg.append("请输入有效的手机号码\n");
			validateResult = false;
		}

		if (!cbAgreement.isChecked()) {
			validateErrorMsg.append("请同意服务条款中的内容\n");
			validateResult = false;
		}

		return validateResult;
	}

	/**
	 * 获取短信验证码
	 * */
	private void getSMSCode() {
		// When validation fails, the collected messages are shown and no request is sent.
		if (!validateGetSMSCode()) {
			Toast.makeText(mContext, validateErrorMsg.toString(),
					Toast.LENGTH_LONG).show();
			return;
		}
		HYSenderResultModel resultModel = HYUserSender
				.getSMSCode(null, phoneNumber);
		// These flags ask the sender manager to show errors and a loading indicator without a
		// cancel option.
		resultModel.isShowError = true;
		resultModel.isShowCancel = false;
		resultModel.isShowLoadding = true;
		HYSenderManager.senderService(resultModel,
				new HYViewSenderCallback() {

					@Override
					public void success(HYResponseModel responseModel) {
						Toast.makeText(mContext, R.string.reg_sms_send_success,
								Toast.LENGTH_SHORT).show();
						// The number goes to the next screen under "phoneNumber"; this screen
						// stays open until the login broadcast finishes it.
						intent = new Intent(mContext,
								VerificationCodeActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("phoneNumber", phoneNumber);
						intent.putExtras(bundle);
						startActivity(intent);
					}

					@Override
					public void failure(HYResponseModel responseModel) {
						// Shows the error text carried in the response model.
						Toast.makeText(mContext, responseModel.errorInfo,
								Toast.LENGTH_LONG).show();
					}
				}, RegisterActivity.this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(loginReceiver);
	}
}
