/*
 * Final registration step: takes the phone number passed in the launching Intent and checks that
 * both password fields are filled and equal. It then sends the number and the password through
 * HYUserSender. On success, and only when the shared session cache holds a user, it broadcasts a
 * login, stores that user's id, opens HomePageActivity and closes itself. On failure it logs the
 * server's error and shows a generic toast. The confirm button starts this through xUtils
 * @OnClick, and the title bar's back button just finishes the screen.
 */
package com.j1.healthcare.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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

/**
 * 注册第三步：设置密码
 */
public class PasswordSettingActivity extends BaseActivity {

    @ViewInject(R.id.ab_title)
    private ActionBar titleBar;

    @ViewInject(R.id.et_password)
    private EditText etPassword;

    @ViewInject(R.id.et_confirm_password)
    private EditText etConfirmPassword;

    private Context mContext;
    /**
     * Read from the "phoneNumber" extra, and stays null when the Intent carries no extras, in
     * which case null is sent with the request.
     */
    private String phoneNumber;
    /**
     * Filled by validatePassword and read by setPassword, so validation must run first on every
     * confirm tap.
     */
    private String password;
    /**
     * Rebuilt on each validation, and holds the single message the failure toast shows.
     */
    private StringBuffer validateErrorMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_setting);
        // Kept for the toasts and the sender callback, which run after onCreate has returned.
        mContext = this;
        // Fills the @ViewInject fields and binds the @OnClick handler, so it must follow
        // setContentView for the ids to resolve and precede setValue, which uses titleBar.
        ViewUtils.inject(this);
        setValue();
    }

    /**
     * 赋值的方法，用于全局数据和对象赋值
     */
    public void setValue() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            phoneNumber = bundle.getString("phoneNumber");
        }
        titleBar.setTitle("设置密码");
        titleBar.setConfirmVisible(View.GONE);
        titleBar.setOnClickListener(clickListener);
    }

    /**
     * Acts only on a view whose id is ib_back; any other id is ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.ib_back:
                finish();
                break;
            default:
                break;
            }
        }
    };

    /**
     * 验证两次输入的密码
     *
     * @return true：合法，false：不合法
     */
    private boolean validatePassword() {
        // Blankness uses trimmed text, but the compared and sent password is untrimmed, so "123 "
        // and "123" are reported as not matching.
        boolean validateResult = true;
        validateErrorMsg = new StringBuffer();
        password = etPassword.getText().toString();
        String confirmPassword = etConfirmPassword.getText().toString();

        if (StringUtils.isBlank(password) || StringUtils.isBlank(confirmPassword)) {
            validateErrorMsg.append(mContext.getResources().getString(R.string.login_pwd_required));
            validateResult = false;
        } else if (!password.equals(confirmPassword)) {
            validateErrorMsg.append("两次输入的密码不一致" + "\n");
            validateResult = false;
        }

        return validateResult;
    }

    /**
     * 设置密码，成功后与登录一样保存会话并进入首页
     */
    private void setPassword() {
        if (!validatePassword()) {
            Toast.makeText(mContext, validateErrorMsg.toString(), Toast.LENGTH_LONG).show();
        } else {
            // HYUserSender.setPassword applies the MD5 itself, so the plain password is passed.
            HYSenderResultModel resultModel = HYUserSender.setPassword(HYUserSessionCacheBean.shareInstance(), phoneNumber, password);
            HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
                @Override
                public void success(HYResponseModel responseModel) {
                    // When the session cache has no user after a successful response, nothing
                    // visible happens: no toast, and the screen stays open.
                    if (HYUserSessionCacheBean.shareInstance().user != null) {
                        // Sent before HomePageActivity starts, so any receiver registered for the
                        // action hears of the login first.
                        sendUserLoginBroadcast();
                        Toast.makeText(mContext, R.string.reg_success, Toast.LENGTH_SHORT).show();
                        SharedPreferences sp = getSharedPreferences("user_profile", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        // commit writes synchronously on the main thread, so the id is on disk
                        // before the next screen opens.
                        editor.putInt("id", HYUserSessionCacheBean.shareInstance().user.getId());
                        editor.commit();
                        Intent intent = new Intent(mContext, HomePageActivity.class);
                        startActivity(intent);
                        PasswordSettingActivity.this.finish();
                    }
                }

                @Override
                public void failure(HYResponseModel responseModel) {
                    // The server's errorInfo only goes to the log; the user sees the fixed
                    // reg_error text.
                    LogUtils.e("Set password fail,fail info = " + responseModel.errorInfo);
                    Toast.makeText(mContext, R.string.reg_error, Toast.LENGTH_SHORT).show();
                }
            }, this);
        }
    }

    /**
     * Bound by ViewUtils.inject in onCreate; only btn_confirm is routed here.
     */
    @OnClick({ R.id.btn_confirm })
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_confirm:
            setPassword();
            break;
        default:
            break;
        }
    }

    private void sendUserLoginBroadcast() {
        Intent loginIntent = new Intent();
        // Receivers must register for this exact action string to be told of the login.
        loginIntent.setAction("action.user.login");
        sendBroadcast(loginIntent);
    }
}
