package com.j1.healthcare.doctor.activity;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.business.SQLOperateImpl;
import com.j1.healthcare.doctor.utils.BaiduPushUtils;
import com.j1.healthcare.doctor.view.ActionBar;
import com.j1.pb.model.HYHome;
import com.j1.pb.model.HYUser;
import com.j1.wireless.sender.HYHomeSender;
import com.j1.wireless.sender.HYKeepAliveManager;
import com.j1.wireless.sender.HYQuestionSender;
import com.j1.wireless.sender.HYReceiveCallback;
import com.j1.wireless.sender.HYReceiveResultModel;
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

import java.util.List;

public class HomePageActivity extends Activity {

    @ViewInject(R.id.rl_question)
    private RelativeLayout rlQuestion;
    @ViewInject(R.id.rl_chat)
    private RelativeLayout rlChat;
    @ViewInject(R.id.ll_patient)
    private LinearLayout rlPatient;
    @ViewInject(R.id.rl_my)
    private RelativeLayout rlMy;
    @ViewInject(R.id.rl_reminder)
    private RelativeLayout rlReminder;
    @ViewInject(R.id.tv_reminder_text)
    private TextView reminderNumText;
    @ViewInject(R.id.ll_system_message)
    private LinearLayout llSystemMessage;
    @ViewInject(R.id.ab_title)
    private ActionBar titleBar;
    private Intent intent;
    private Context mContext;
    private SQLOperateImpl sqlOperate;
    /**
     * updateHandler message code that reloads the department list.
     */
    private final int DEPARTMENT = 1;
    /**
     * Set when a home-session push arrives and reset in onPause; while it is true, onResume skips
     * recounting because the callback already refreshed the reminder.
     */
    private boolean receiverChatRequest = false;
    /**
     * Set when the user dismisses the reminder; it keeps the reminder hidden on later resumes
     * until the next home-session push clears it.
     */
    private boolean isDeleteReminder = false;
    // 定义一个接收消息的广播
    public final static String UPDATE_CONSULT = "com.j1.healthcare.doctor.updateconsult";

    // 收到消息 DEPARTMENT 时重新获取科室列表
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DEPARTMENT:
                    getDepartmentFromServer();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        sqlOperate = new SQLOperateImpl(this.mContext);
        setContentView(R.layout.activity_home_page);
        ViewUtils.inject(this);
        // Push setup runs before setValue, so it must not use the title bar; it does rely on
        // mContext, which is set above.
        startBaiduPushReceiver();
        setValue();
        // Registered in onCreate and unregistered in onDestroy; these two calls must stay paired
        // or the receiver leaks or unregister throws.
        logOutReceiver();
        registerReceiverListener();
        getDepartmentFromServer();
        // 启动保持连接的接收器
        HYKeepAliveManager.shareInstance();

    }

    private void setValue() {
        mContext = this;
        titleBar.setTitle("大厅");
        titleBar.setConfirmVisible(View.GONE);
        titleBar.setBackVisible(View.GONE);
    }

    private void logOutReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.user.logout");
        registerReceiver(logoutReceiver, intentFilter);
    }

    // 广播接收者,接收到退出登录的广播后关闭当前界面
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches a literal action string; sendUserLogOutBroadcast must send exactly the same
            // string.
            if (intent.getAction().equals("action.user.logout")) {
                LogUtils.e("receive broadcast!");
                finish();
            }
        }
    };

    private void login() {
        intent = new Intent(mContext, LoginActivity.class);
        startActivity(intent);
    }

    private void chat() {
        HYUser.Patient.Builder patientBuilder = HYUser.Patient.newBuilder();
        // Hard-coded patient id and name are passed to the chat tab.
        patientBuilder.setId(191);
        patientBuilder.setRealname("张三");
        Bundle bundle = new Bundle();
        // "tab" picks the MainActivity page: 0 patients, 1 chat, 2 Q&A, 3 profile.
        bundle.putInt("tab", 1);
        bundle.putSerializable("patient", patientBuilder.build());
        intent = new Intent(mContext, MainActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void patient() {
        Bundle bundle = new Bundle();
        bundle.putInt("tab", 0);
        intent = new Intent(mContext, MainActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!receiverChatRequest && !isDeleteReminder) {
            showChatOnline();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        receiverChatRequest = false;
    }

    private void registerReceiverListener() {
        // 接收所有未处理过的聊天消息
        HYReceiveResultModel receiverModel = HYHomeSender.receiverMyMsg(HYUserSessionCacheBean.shareInstance());
        HYSenderManager.receiveService(receiverModel, new HYReceiveCallback() {

            @Override
            public void success() {
                LogUtils.v("Receiver all chat msg success !");
                Intent intent = new Intent();
                intent.setAction(UPDATE_CONSULT);
                sendBroadcast(intent);
            }
        }, this);

        // 首页接收客户端的服务
        HYReceiveResultModel homeSessionModel = HYHomeSender.receiverHomeSession(HYUserSessionCacheBean
                .shareInstance());

        HYSenderManager.receiveService(homeSessionModel, new HYReceiveCallback() {

            @Override
            public void success() {
                LogUtils.v("Receiver homesession from server success !");
                // Marks that the reminder was refreshed from a push, so the next onResume does not
                // recount it.
                receiverChatRequest = true;
                isDeleteReminder = false;
                Intent intent = new Intent();
                intent.setAction(UPDATE_CONSULT);
                sendBroadcast(intent);
                // 显示在线咨询提醒
                showChatOnline();

            }
        }, mContext);

        // 接收用户强制退出
        HYReceiveResultModel forceOfflineModel = HYUserSender.onForceLogout(HYUserSessionCacheBean.shareInstance());
        HYSenderManager.receiveService(forceOfflineModel, new HYReceiveCallback() {
            @Override
            public void success() {
                LogUtils.e("当前被强制退出");
                // 100 is passed as the duration, where Toast normally takes LENGTH_SHORT or
                // LENGTH_LONG.
                Toast.makeText(mContext, "当前被强制退出", 100).show();
                // The session is cleared before the broadcast, so receivers that close screens
                // already see the user as logged out.
                HYUserSessionCacheBean.shareInstance().logout();
                // 发送退出应用广播
                sendUserLogOutBroadcast();
            }
        }, this);

        // 接收验证信息
        HYReceiveResultModel verifyModel = HYUserSender.onVerifyUser();
        HYSenderManager.receiveService(verifyModel, new HYReceiveCallback() {

            @Override
            public void success() {
                LogUtils.v("接受到验证信息");
            }
        }, this);

    }

    /**
     * 获取未读消息总数
     */
    private int chatOnLineNumber() {
        int number = 0;
        // Query arguments bind the ChatReminder type (5) and the flag "0" into SELECT_HOME_NO_READ_SQL.
        String[] args = { String.valueOf(HYHome.HomeSessionType.ChatReminder_VALUE), "0" };
        Cursor cursor = sqlOperate.select(SQLOperateImpl.SELECT_HOME_NO_READ_SQL, args);
        if (cursor != null) {
            // The count is the number of rows returned; the cursor is closed right after.
            number = cursor.getCount();
            cursor.close();
        }
        return number;
    }

    /**
     * 显示在线客户的最近UI
     */
    private void showChatOnline() {
        int chatNumber = chatOnLineNumber();
        if (chatNumber > 0) {
            rlReminder.setVisibility(View.VISIBLE);
            // Fills the count into the reminder_style format string, for example 3 unread gives
            // that template with 3.
            reminderNumText.setText(String.format(getString(R.string.reminder_style), chatNumber));
        } else {
            rlReminder.setVisibility(View.GONE);
        }
    }

    // 获取科室列表
    private void getDepartmentFromServer() {
        // Clears the shared department list before requesting, so it stays empty if the request
        // fails.
        HYUserSessionCacheBean.shareInstance().departmentList.clear();
        HYSenderResultModel resultModel = HYQuestionSender.senderDepartment(HYUserSessionCacheBean.shareInstance());
        // Load in the background with no loading dialog.
        resultModel.isShowLoadding = false;
        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {

            @Override
            public void success(HYResponseModel responseModel) {
                LogUtils.v("Load department success !");
            }

            @Override
            public void failure(HYResponseModel responseModel) {
                LogUtils.e("Load department fail,fail info = " + responseModel.errorInfo);
            }
        }, mContext);

    }

    private void sendUserLogOutBroadcast() {
        // 发送退出应用广播
        Intent logoutIntent = new Intent();
        logoutIntent.setAction("action.user.logout");
        sendBroadcast(logoutIntent);
    }

    @OnClick({ R.id.rl_chat, R.id.rl_question, R.id.ll_patient, R.id.rl_my, R.id.iv_delete_detail,
            R.id.btn_show_detail, R.id.ll_system_message })
    public void onClick(View v) {
        Bundle bundle;
        switch (v.getId()) {
        // 点击聊天时显示的弹框的进入聊的按钮
            case R.id.btn_show_detail:
                intent = new Intent(mContext, ChatOnlineAcitivity.class);
                startActivity(intent);
                break;
            case R.id.iv_delete_detail:
                rlReminder.setVisibility(View.GONE);
                isDeleteReminder = true;
                break;
            case R.id.ll_patient:
                // 我的患者
                patient();
                break;
            case R.id.rl_question:
                // 问答
                bundle = new Bundle();
                bundle.putInt("tab", 2);
                intent = new Intent(mContext, MainActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.rl_chat:
                // 聊
                chat();
                break;
            case R.id.rl_my:
                // 我的
                bundle = new Bundle();
                bundle.putInt("tab", 3);
                intent = new Intent(mContext, MainActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.ll_system_message:
                // 系统消息
                intent = new Intent(mContext, SystemMessageAcitivty.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    // 开启百度推送
    private void startBaiduPushReceiver() {
        BaiduPushUtils.logStringCache = BaiduPushUtils.getLogText(getApplicationContext());
        // Push: 以apikey的方式登录，一般放在主Activity的onCreate中。
        // 这里把apikey存放于manifest文件中，只是一种存放方式，
        // 您可以用自定义字符串等其他方式实现，根据您的项目实际情况决定。
        Resources resource = this.getResources();
        String pkgName = this.getPackageName();
        // Binds to push only once; hasBind stops startWork from being called on every launch.
        if (!BaiduPushUtils.hasBind(getApplicationContext())) {
            // Mode 0 with the api_key read from manifest meta-data.
            PushManager.startWork(getApplicationContext(), 0,
                    BaiduPushUtils.getMetaValue(mContext, "api_key"));

        }
        // 如果用户已经登录，设置Tags
        if (HYUserSessionCacheBean.shareInstance().isLogin()) {
            // Tags the push channel with the logged-in user's id so pushes can target that user.
            List<String> tags = BaiduPushUtils.getTagsList(String.valueOf(HYUserSessionCacheBean.shareInstance().user.getId()));
            PushManager.setTags(mContext, tags);
        }
        // Push: 自定义通知样式
        CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(getApplicationContext(),
                resource.getIdentifier("notification_custom_builder", "layout", pkgName),
                resource.getIdentifier("notification_icon", "id", pkgName),
                resource.getIdentifier("notification_title", "id", pkgName),
                resource.getIdentifier("notification_text", "id", pkgName));
        cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
        cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
        cBuilder.setLayoutDrawable(resource.getIdentifier("simple_notification_icon", "drawable", pkgName));
        // Registers the builder under id 1, and notifications that ask for style 1 use this
        // layout.
        PushManager.setNotificationBuilder(this, 1, cBuilder);
    }

    @Override
    protected void onDestroy() {
        // Cancels the sender work tied to this context before teardown, so callbacks do not reach
        // a destroyed activity.
        HYSenderManager.cancelAllReceiveAndRequest(this);
        super.onDestroy();
        unregisterReceiver(logoutReceiver);
    }

}
