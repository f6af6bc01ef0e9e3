/*
 * Runs a chat with one patient, sending text, image and voice messages. onCreate fills a shared
 * HYMsgCacheBean from the intent extras and registers a push receiver. It shows cached records
 * from the local database, then loads pages from the server, first fetching an order id when none
 * was passed. Images are saved to a cache file, then uploaded with ImgHttpUtils; press-and-hold
 * voice is recorded, then uploaded with AudioHttpUtils. Each upload, and the send button, ends in
 * sendChatMsg. Confirmed, pushed and loaded messages all go into cacheBean.msgList, which
 * refreshChatView copies into the adapter's list.
 */
package com.j1.healthcare.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.adapter.ChatMsgViewAdapter;
import com.j1.healthcare.doctor.business.SQLOperateImpl;
import com.j1.healthcare.doctor.utils.AudioHttpUtils;
import com.j1.healthcare.doctor.utils.Constants;
import com.j1.healthcare.doctor.utils.ImgHttpUtils;
import com.j1.healthcare.doctor.utils.StringUtils;
import com.j1.healthcare.doctor.view.ActionBar;
import com.j1.healthcare.doctor.view.PickPhotoMenu;
import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYUser;
import com.j1.wireless.sender.HYChatSender;
import com.j1.wireless.sender.HYReceiveCallback;
import com.j1.wireless.sender.HYReceiveResultModel;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYGetOrderIdCacheBean;
import com.j1.wireless.viewcache.HYMsgCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 与患者的聊天界面: 文字, 图片与语音消息
 */
public class ChattingActivity extends BaseActivity {

    /** 拍照 */
    private final int TAKE_PHOTO = 1;
    /** 从相册选择 */
    private final int PICK_PHOTO = 2;
    /** 录音短于此时长(毫秒)不发送 */
    private final int MIN_RECORD_TIME = 1000;

    /**
     * Always this activity, so the sender calls made with it match what BaseActivity.onDestroy
     * cancels with this.
     */
    private Context mContext;

    @ViewInject(R.id.ab_title)
    private ActionBar titleBar;
    @ViewInject(R.id.ll_main_layout)
    private View mainLayout;
    @ViewInject(R.id.listview)
    private ListView listView;
    @ViewInject(R.id.ivPopUp)
    private ImageView ivPopUp;
    @ViewInject(R.id.btn_bottom)
    private View btnBottom;
    @ViewInject(R.id.et_sendmessage)
    private EditText etSendMessage;
    @ViewInject(R.id.btn_rcd)
    private View btnRcd;
    @ViewInject(R.id.rcChat_popup)
    private View rcChatPopup;
    @ViewInject(R.id.voice_rcd_hint_rcding)
    private View rcdingHint;
    @ViewInject(R.id.voice_rcd_hint_tooshort)
    private View tooShortHint;

    /**
     * Reads locally cached chat records for the first display, before the server answers.
     */
    private SQLOperateImpl sqlOperation;
    /**
     * Conversation state passed to every HYChatSender request; callbacks read their results back
     * from it (msgList, doctor, receiveMsg).
     */
    private HYMsgCacheBean cacheBean;
    /**
     * Kept so onDestroy can cancel exactly this receiver registration.
     */
    private HYReceiveResultModel receiveModel;
    private ChatMsgViewAdapter adapter;
    /** 界面显示的消息, 先是数据库缓存, 之后是 cacheBean.msgList 的拷贝 */
    private List<HYChat.MessageRecord> msgRecordList = new ArrayList<HYChat.MessageRecord>();
    /**
     * Created on the first photo-button press; only that menu's buttons reach the branches of
     * clickListener that dismiss it.
     */
    private PickPhotoMenu pickPhotoMenu;
    /**
     * Non-null only between a successful startRecord and the matching stopRecord; stopRecord
     * treats null as "nothing to stop".
     */
    private MediaRecorder recorder;
    private long recordStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ViewUtils.inject, which looks up the annotated views in
        // it.
        setContentView(R.layout.activity_chatting);
        mContext = this;
        ViewUtils.inject(this);
        sqlOperation = new SQLOperateImpl(mContext);
        cacheBean = new HYMsgCacheBean();

        Bundle bundle = getIntent().getExtras();
        // Must run before initTitleLayout and the adapter setup, which read patientName and
        // patientIcon from cacheBean.
        initConversation(bundle);
        initTitleLayout();

        // The adapter keeps msgRecordList itself, so later refreshes refill that same list object
        // instead of replacing it.
        adapter = new ChatMsgViewAdapter(mContext, msgRecordList);
        // The doctor's icon is not known yet; loadChatRecordFromServer sets it once
        // cacheBean.doctor arrives.
        adapter.setIconUrl(null, cacheBean.patientIcon);
        listView.setAdapter(adapter);
        btnRcd.setOnTouchListener(recordTouchListener);

        // 接收本会话的推送消息
        receiveModel = HYChatSender.receiverMsg(cacheBean);
        HYSenderManager.receiveService(receiveModel, new HYReceiveCallback() {
            @Override
            public void success() {
                // The callback fires for every pushed message; receiveMsg is set only for this
                // conversation, so it is taken once and cleared.
                if (cacheBean.receiveMsg != null) {
                    addMessage(cacheBean.toId, cacheBean.receiveMsg);
                    cacheBean.receiveMsg = null;
                }
            }
        }, mContext);

        // 同意患者的咨询请求, 只发送一次
        if (savedInstanceState == null && bundle != null && bundle.getBoolean("needsend") && cacheBean.isAllow == 1) {
            // The savedInstanceState check keeps a recreated activity, for example after rotation,
            // from sending the agreement again; it is sent only when the extras ask for it and
            // isAllow is 1.
            HYSenderResultModel resultModel = HYChatSender.sendAgreeChatOnline(cacheBean);
            // The server sends no reply to this request.
            resultModel.isShowLoadding = false;
            resultModel.isShowError = false;
            HYSenderManager.senderService(resultModel, null, mContext);
        }

        // The cached records appear at once; the first server response replaces them with a copy
        // of cacheBean.msgList.
        loadChatRecordFromDb();
        // -1 is the default initConversation takes when the extras carry no orderid.
        if (cacheBean.orderId == -1) {
            verifyChat();
        } else {
            loadChatRecordFromServer();
        }
    }

    /**
     * 由启动参数设置会话: msgid, orderid, title, iconurl, patient, isAllow
     */
    private void initConversation(Bundle bundle) {
        // Without a logged-in user, userId keeps the cache bean's default.
        if (HYUserSessionCacheBean.shareInstance().user != null) {
            cacheBean.userId = HYUserSessionCacheBean.shareInstance().user.getId();
        }
        if (bundle == null) {
            return;
        }
        // -1 marks a missing orderid or isAllow, and later checks compare against it.
        cacheBean.orderId = bundle.getInt("orderid", -1);
        cacheBean.isAllow = bundle.getInt("isAllow", -1);
        cacheBean.patientIcon = bundle.getString("iconurl");
        cacheBean.patientName = bundle.getString("title");
        cacheBean.msgId = bundle.getString("msgid");
        // A passed patient supplies toId and, when no title was given, the name shown in the title
        // bar.
        HYUser.Patient patient = (HYUser.Patient) bundle.getSerializable("patient");
        if (patient != null) {
            cacheBean.toId = patient.getId();
            if (cacheBean.patientName == null) {
                cacheBean.patientName = patient.getRealname();
            }
        }
        // Example: userId 42 and toId 7 give msgId "7_42".
        if (cacheBean.msgId == null) {
            // The same rule as HYChatSender: the smaller id first.
            cacheBean.msgId = Math.min(cacheBean.userId, cacheBean.toId) + "_" + Math.max(cacheBean.userId, cacheBean.toId);
        } else if (cacheBean.toId == -1) {
            // The patient is the part of msgId that is not the current user.
            String[] ids = cacheBean.msgId.split("_");
            // Example: msgId "7_42" with userId 42 gives toId 7; either order works. A part that
            // is not a number makes parseInt throw.
            if (ids.length == 2) {
                cacheBean.toId = Integer.parseInt(ids[0].equals(String.valueOf(cacheBean.userId)) ? ids[1] : ids[0]);
            }
        }
        // patientId is what chatVerify sends as the patient.
        cacheBean.patientId = cacheBean.toId;
        LogUtils.d("msgId = " + cacheBean.msgId + ", orderId = " + cacheBean.orderId + ", toId = " + cacheBean.toId);
    }

    private void initTitleLayout() {
        titleBar.setTitle(cacheBean.patientName);
        titleBar.setConfirmVisible(View.GONE);
        titleBar.setImage(R.drawable.btn_chat_setting);
        titleBar.setImageVisible(View.VISIBLE);
        titleBar.setOnClickListener(clickListener);
    }

    /**
     * 没有订单号时先向服务器取得订单号, 再加载聊天记录 (记录不按订单号过滤, 失败时也加载)
     */
    private void verifyChat() {
        // Receives the order id from the chatVerify response.
        final HYGetOrderIdCacheBean orderIdBean = new HYGetOrderIdCacheBean();
        HYSenderResultModel resultModel = HYChatSender.chatVerify(orderIdBean, cacheBean.patientId, cacheBean.userId);
        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
            @Override
            public void success(HYResponseModel responseModel) {
                // Set before loading, so the record request built from cacheBean carries the order
                // id.
                cacheBean.orderId = orderIdBean.orderId;
                loadChatRecordFromServer();
            }

            @Override
            public void failure(HYResponseModel responseModel) {
                LogUtils.e("Chat verify is failed , the error info = " + responseModel.errorInfo);
                loadChatRecordFromServer();
            }
        }, mContext);
    }

    /**
     * 显示数据库中缓存的聊天记录
     */
    private void loadChatRecordFromDb() {
        // Without an order id, the query is filtered only by user and conversation. The parameter
        // order must match the placeholders in the chosen SQL constant.
        String sql = SQLOperateImpl.SELECT_MYCHATRECORD;
        String[] condition = new String[] { String.valueOf(cacheBean.userId), cacheBean.msgId };
        if (cacheBean.orderId != -1) {
            sql = SQLOperateImpl.SELECT_MYCHATRECORD_WITH_ORDERID;
            condition = new String[] { String.valueOf(cacheBean.userId), cacheBean.msgId, String.valueOf(cacheBean.orderId) };
        }
        Cursor cursor = sqlOperation.select(sql, condition);
        // A null cursor shows nothing. A blob that fails to parse is skipped, and the other rows
        // still load.
        while (cursor != null && cursor.moveToNext()) {
            byte[] record = cursor.getBlob(cursor.getColumnIndexOrThrow(SQLOperateImpl.MyChatRecord.MSGRECORD));
            try {
                msgRecordList.add(HYChat.MessageRecord.parseFrom(record));
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 加载服务器聊天记录, 每次取已加载条数之后的一页; 整页时接着取下一页, 直到全部加载 (最新的在最下面)
     */
    private void loadChatRecordFromServer() {
        // Captured before the request, so the callback can count how many records this page added.
        final int loaded = cacheBean.msgList.size();
        HYSenderResultModel resultModel = HYChatSender.sendChatRecord(cacheBean);
        // 之后的空页只表示已加载完毕
        resultModel.isShowError = loaded == 0;
        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
            @Override
            public void success(HYResponseModel responseModel) {
                // The doctor's icon is known only after a server response.
                if (cacheBean.doctor != null) {
                    adapter.setIconUrl(cacheBean.doctor.getImageUrl(), cacheBean.patientIcon);
                }
                refreshChatView();
                // Example: with 0 loaded and a full page back, size minus loaded equals PAGE_SIZE,
                // so the next page is requested; a short page ends the chain.
                if (cacheBean.msgList.size() - loaded >= Constants.PAGE_SIZE) {
                    loadChatRecordFromServer();
                }
            }

            @Override
            public void failure(HYResponseModel responseModel) {
                LogUtils.e("Load chat record is failed , the error info = " + responseModel.errorInfo);
            }
        }, mContext);
    }

    private void refreshChatView() {
        // The adapter's list is cleared and refilled rather than reassigned, because the adapter
        // holds this list object.
        msgRecordList.clear();
        msgRecordList.addAll(cacheBean.msgList);
        adapter.notifyDataSetChanged();
    }

    private void addMessage(int fromId, HYChat.MessageInfo msg) {
        // Added to cacheBean.msgList, the list every refresh copies, so the message survives later
        // refreshes.
        cacheBean.msgList.add(HYChat.MessageRecord.newBuilder().setFromId(fromId).setMsg(msg).build());
        refreshChatView();
        // Scrolls to the newest message at the bottom.
        listView.setSelection(msgRecordList.size() - 1);
    }

    /**
     * 发送消息: 0 文字, 1 图片路径, 2 语音路径
     */
    private void sendChatMsg(final int msgType, String value) {
        HYChat.MessageInfo.Builder msgBuilder = HYChat.MessageInfo.newBuilder();
        msgBuilder.setMsgId(cacheBean.msgId);
        // msgType 0, 1 or 2 maps to the protobuf enum; value is the text or the uploaded file's
        // path.
        msgBuilder.setMsgType(HYChat.MsgType.forNumber(msgType));
        msgBuilder.setMsgValue(value);
        msgBuilder.setCreateDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // The order id is attached only when known; otherwise it is left unset.
        if (cacheBean.orderId != -1) {
            msgBuilder.setOrderId(cacheBean.orderId);
        }
        final HYChat.MessageInfo msg = msgBuilder.build();
        // HYChatSender.sendMsg builds its request from cacheBean, so the message is stored there
        // first.
        cacheBean.sendMsg = msg;

        HYSenderResultModel resultModel = HYChatSender.sendMsg(cacheBean);
        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
            @Override
            public void success(HYResponseModel responseModel) {
                // A sent message appears only after the server confirms it, with the current user
                // as sender. On failure a toast is shown and typed text stays in the box.
                addMessage(cacheBean.userId, msg);
                if (msgType == HYChat.MsgType.text_VALUE) {
                    etSendMessage.setText("");
                }
            }

            @Override
            public void failure(HYResponseModel responseModel) {
                Toast.makeText(mContext, R.string.chat_send_error, Toast.LENGTH_SHORT).show();
            }
        }, mContext);
    }

    /**
     * Shared by the title bar and the photo menu, whose button ids it tells apart.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ib_back:
                    finish();
                    break;
                case R.id.iv_ab_confirm:
                    startActivity(new Intent(mContext, ChatSettingActivity.class));
                    break;
                case R.id.bt_take_photo:
                    pickPhotoMenu.dismiss();
                    // Without an output URI, the camera returns only a small Bitmap in the "data"
                    // extra, which onActivityResult saves.
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
                    break;
                case R.id.bt_pick_photo:
                    pickPhotoMenu.dismiss();
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO);
                    break;
                default:
                    break;
            }
        }
    };

    @OnClick({ R.id.btn_send, R.id.btn_select_photo, R.id.ivPopUp })
    public void buttonClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send:
                String text = etSendMessage.getText().toString();
                // Blank or whitespace-only text is not sent.
                if (StringUtils.isNotBlank(text)) {
                    sendChatMsg(HYChat.MsgType.text_VALUE, text);
                }
                break;
            case R.id.btn_select_photo:
                if (pickPhotoMenu == null) {
                    pickPhotoMenu = new PickPhotoMenu(this);
                    pickPhotoMenu.setDisplayStyle(PickPhotoMenu.MENU);
                    pickPhotoMenu.setOnClickListener(clickListener);
                }
                pickPhotoMenu.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.ivPopUp:
                // 切换文字与语音输入
                boolean voiceMode = btnRcd.getVisibility() != View.VISIBLE;
                btnRcd.setVisibility(voiceMode ? View.VISIBLE : View.GONE);
                btnBottom.setVisibility(voiceMode ? View.GONE : View.VISIBLE);
                ivPopUp.setImageResource(voiceMode ? R.drawable.chatting_setmode_msg_btn : R.drawable.chatting_setmode_voice_btn);
                break;
            default:
                break;
        }
    }

    /**
     * 拍照或选择的图片存为文件后上传, 成功后发送图片消息
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, null data and other request codes send nothing.
        if (resultCode != RESULT_OK || data == null || (requestCode != TAKE_PHOTO && requestCode != PICK_PHOTO)) {
            return;
        }
        // A timestamped name in the app cache dir keeps separate uploads from overwriting one
        // another.
        File file = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            if (requestCode == TAKE_PHOTO) {
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } else {
                InputStream in = getContentResolver().openInputStream(data.getData());
                byte[] buffer = new byte[8192];
                int length;
                // The stream is copied in 8 KB chunks until read returns -1.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                in.close();
            }
            out.close();
        } catch (Exception e) {
            LogUtils.e("Save picture is failed : " + e);
            return;
        }
        // The listener is registered before the upload starts, so the result reaches this screen.
        ImgHttpUtils.setUpdateImageResultListener(new ImgHttpUtils.IUploadImageResult() {
            @Override
            public void uploadResult(int result, String url) {
                sendUploadedMsg(HYChat.MsgType.image_VALUE, result == SUCCESS, url);
            }
        });
        ImgHttpUtils.setSingleImageToServer(file.getPath(), mContext);
    }

    /**
     * Shared by image and voice uploads: a successful upload sends the returned path as a message,
     * and a failed one shows the send-error toast.
     */
    private void sendUploadedMsg(int msgType, boolean success, String path) {
        if (success) {
            sendChatMsg(msgType, path);
        } else {
            Toast.makeText(mContext, R.string.chat_send_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 按住说话: 按下开始录音, 松开结束并上传
     */
    private View.OnTouchListener recordTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startRecord();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopRecord();
                    break;
                default:
                    break;
            }
            // Every event is consumed, so this view keeps receiving the UP or CANCEL that ends the
            // recording.
            return true;
        }
    };

    private void startRecord() {
        // The path is kept in Constants.CHAT_AUDIO_FILE_PATH, which stopRecord uploads; each new
        // press replaces it.
        Constants.CHAT_AUDIO_FILE_PATH = new File(getCacheDir(), System.currentTimeMillis() + ".amr").getPath();
        rcChatPopup.setVisibility(View.VISIBLE);
        rcdingHint.setVisibility(View.VISIBLE);
        tooShortHint.setVisibility(View.GONE);
        recordStartTime = System.currentTimeMillis();
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(Constants.CHAT_AUDIO_FILE_PATH);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            LogUtils.e("Start record is failed : " + e);
            recorder.release();
            recorder = null;
            rcChatPopup.setVisibility(View.GONE);
        }
    }

    private void stopRecord() {
        if (recorder == null) {
            return;
        }
        try {
            // stop is attempted first; release and nulling happen in every case afterwards.
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded yet.
            LogUtils.e("Stop record is failed : " + e);
        }
        recorder.release();
        recorder = null;
        rcdingHint.setVisibility(View.GONE);
        // Example: a release after 700 ms is under 1000, so the "too short" hint shows, the popup
        // hides 600 ms later, and nothing is uploaded.
        if (System.currentTimeMillis() - recordStartTime < MIN_RECORD_TIME) {
            tooShortHint.setVisibility(View.VISIBLE);
            rcChatPopup.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rcChatPopup.setVisibility(View.GONE);
                }
            }, 600);
            return;
        }
        rcChatPopup.setVisibility(View.GONE);
        AudioHttpUtils.setUpdateAudioResultListener(new AudioHttpUtils.IUploadAudioResult() {
            @Override
            public void uploadResult(int resultCode, String info) {
                sendUploadedMsg(HYChat.MsgType.voice_VALUE, resultCode == SUCCESS, info);
            }
        });
        // The upload result goes to sendUploadedMsg as a voice message carrying the returned info.
        AudioHttpUtils.setAudioToServer(Constants.CHAT_AUDIO_FILE_PATH, mContext);
    }

    @Override
    protected void onDestroy() {
        // Only this receiver is cancelled here; BaseActivity then cancels the rest of the work
        // registered under this activity.
        HYSenderManager.cancelReceive(mContext, receiveModel);
        // Stops any voice message the adapter is still playing.
        adapter.stopPlayer();
        super.onDestroy();
    }
}
