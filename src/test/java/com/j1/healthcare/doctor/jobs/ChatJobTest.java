/*
 * Drives the doctor app's chat screens end to end under Robolectric. Each test logs a doctor
 * account in through Jobs, opens ChattingActivity or ChatOnlineAcitivity with intent extras, and
 * uses SecondClient connections to play the phone of a patient or of another doctor. Replies and
 * pushes arrive off the main thread, so every check waits with Jobs.waitUntil instead of asserting
 * at once. The shown and last helpers read the chat list's adapter, so checks see the
 * MessageRecords the screen holds rather than drawn rows.
 */
package com.j1.healthcare.doctor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.activity.ChatOnlineAcitivity;
import com.j1.healthcare.doctor.activity.ChatSettingActivity;
import com.j1.healthcare.doctor.activity.ChattingActivity;
import com.j1.healthcare.doctor.utils.Constants;
import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYHome;
import com.j1.pb.model.HYUser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Doctor 1 (李明) chats with patient 11 (张三, seed order 61); the patients' side is a SecondClient on its own socket.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {

    /**
     * Robolectric keeps the app's classes loaded from test to test but gives each test a new data directory, so the
     * senders' static database helpers would still write into the first test's; point them at this test's, as a new
     * process would.
     */

    @Rule
    public final TestRule process = Jobs.newProcessPerTest();

    /**
     * The chat is opened with orderid -1 and a Patient extra in place of a msgid.
     */
    @Test
    public void openingAConversationFromThePatientListShowsItsHistory() throws Exception {
        Jobs.login("13800000001");
        // PatientListAdapter's consult entry: no order yet (-1), so the screen asks the server for it first
        HYUser.Patient patient = HYUser.Patient.newBuilder().setId(11).setRealname("张三").build();
        ChattingActivity chat = Jobs.open(ChattingActivity.class, new Intent().putExtra("orderid", -1).putExtra("title", "张三")
                .putExtra("patient", patient));
        // Both history lines must be listed; the server's reply fills the adapter some time after
        // the screen opens.
        Jobs.waitUntil("the history", () -> shown(chat).contains("李医生您好，我的头痛好些了。") && shown(chat).contains("好的，继续按时服药。"));
        assertEquals("张三", ((TextView) chat.findViewById(R.id.tv_ab_title)).getText().toString());
        // the title bar's icon opens the chat settings
        Jobs.click(chat, R.id.iv_ab_confirm);
        // Jobs.follow returns the activity the chat screen started, which must be the settings
        // screen.
        Activity settings = Jobs.follow(chat);
        assertEquals(ChatSettingActivity.class, settings.getClass());
        Jobs.click(settings, R.id.csb_inform_switch);
        assertEquals("开关已打开", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSentTextIsStoredAndShownAndABlankOneIsNotSent() throws Exception {
        Jobs.login("13800000001");
        // The patient's account is connected on its own socket, so the doctor's sends reach it as
        // pushes; try-with-resources closes it.
        try (SecondClient patient = new SecondClient("13900000011")) {
            ChattingActivity chat = openChatWithPatient11();
            // A whitespace-only message is tried first. The check that it never shows runs only
            // after the real text has arrived, which gives it time to appear if it had been sent.
            Jobs.type(chat, R.id.et_sendmessage, "   ");
            Jobs.click(chat, R.id.btn_send);
            // The timestamp makes the text unique, so a message left on the server by another run
            // cannot satisfy the wait.
            String text = "血压记得每天量两次 " + System.nanoTime();
            Jobs.type(chat, R.id.et_sendmessage, text);
            Jobs.click(chat, R.id.btn_send);
            Jobs.waitUntil("the sent text", () -> shown(chat).contains(text));
            assertFalse(shown(chat).contains("   "));
            // A successful send empties the input box.
            assertEquals("", ((EditText) chat.findViewById(R.id.et_sendmessage)).getText().toString());
            // The patient's socket must receive this exact text, sent from id 1.
            assertEquals(1, patient.awaitPush(HYChat.SendMsgRequest.class, push -> push.getMsg().getMsgValue().equals(text)).getFromId());
        }
    }

    @Test
    public void thePatientsMessageAppearsInTheOpenChatButAnotherPatientsDoesNot() throws Exception {
        Jobs.login("13800000001");
        try (SecondClient zhang = new SecondClient("13900000011"); SecondClient li = new SecondClient("13900000012")) {
            ChattingActivity chat = openChatWithPatient11();
            String other = "李四的消息 " + System.nanoTime();
            String text = "医生，我今天好多了 " + System.nanoTime();
            // say returns the server's status, which must be 0 here. The other patient's message
            // goes first, so by the time this patient's text is listed the other one has had its
            // chance to appear.
            assertEquals(0, li.say(1, other));
            assertEquals(0, zhang.say(1, text));
            Jobs.waitUntil("the patient's message", () -> shown(chat).contains(text));
            assertFalse(shown(chat).contains(other));
        }
    }

    @Test
    public void aPictureIsUploadedSentAndShownAsAThumbnail() throws Exception {
        Jobs.login("13800000001");
        try (SecondClient patient = new SecondClient("13900000011")) {
            ChattingActivity chat = openChatWithPatient11();
            Jobs.click(chat, R.id.btn_select_photo);
            // The photo button opens a popup window. Its take-photo button starts the camera for a
            // result, which the shadow records.
            shadowOf(chat.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bt_take_photo).performClick();
            Intent camera = shadowOf(chat).peekNextStartedActivityForResult().intent;
            // The camera's reply carries a 37 x 23 bitmap in the data extra; that width identifies
            // the thumbnail later.
            shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(37, 23, Bitmap.Config.ARGB_8888)));

            Jobs.waitUntil("the picture message", () -> last(chat).getMsg().getMsgType() == HYChat.MsgType.forNumber(1));
            // After the upload, the last record's value is the stored path, and the patient must
            // be pushed the same path.
            String path = last(chat).getMsg().getMsgValue();
            patient.awaitPush(HYChat.SendMsgRequest.class, push -> push.getMsg().getMsgValue().equals(path));
            ListView list = chat.findViewById(R.id.listview);
            Jobs.waitUntil("the thumbnail", () -> {
                // Adapter position minus the first visible position gives the child index. The row
                // may not exist until the list lays it out, hence the null check.
                View row = list.getChildAt(list.getAdapter().getCount() - 1 - list.getFirstVisiblePosition());
                Drawable thumbnail = row == null ? null : ((ImageView) row.findViewById(R.id.iv_chatcontent)).getDrawable();
                return thumbnail instanceof BitmapDrawable && ((BitmapDrawable) thumbnail).getBitmap().getWidth() == 37;
            });
        }
    }

    @Test
    public void aTappedVoiceMessagePlaysWithoutHoldingUpTheScreen() throws Exception {
        Jobs.login("13800000001");
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is collected, so the test can later ask whether it is
        // playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // the clip on the file host takes 2 s to buffer before it can play
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://img.example/upload/read/voice/1.amr"), new ShadowMediaPlayer.MediaInfo(5000, 2000));
        try (SecondClient patient = new SecondClient("13900000011")) {
            ChattingActivity chat = openChatWithPatient11();
            HYChat.MessageInfo voice = HYChat.MessageInfo.newBuilder().setMsgId("1_11").setMsgType(HYChat.MsgType.forNumber(2)).setMsgValue("voice/1.amr").build();
            // The patient's socket sends the voice message to doctor 1, so it arrives as a push in
            // the open chat.
            patient.call(HYChat.SendMsgRequest.newBuilder().setToId(1).setFromId(11).setMsg(voice).build());
            Jobs.waitUntil("the voice message", () -> last(chat).getMsg().getMsgValue().equals("voice/1.amr"));
            ListView list = chat.findViewById(R.id.listview);
            // populateItems makes the list build its child rows, so getChildAt finds the voice
            // row.
            shadowOf(list).populateItems();
            long before = SystemClock.uptimeMillis();
            list.getChildAt(list.getAdapter().getCount() - 1 - list.getFirstVisiblePosition()).findViewById(R.id.tv_chatcontent).performClick();
            // Equal uptime before and after the tap means the click returned without waiting out
            // the clip's preparation time on the main thread.
            assertEquals("the tap waited for the clip to load", before, SystemClock.uptimeMillis());
            // The first player created is the one the tap started.
            Jobs.waitUntil("the clip playing", () -> players.get(0).isPlaying());
        }
    }

    @Test
    public void acceptingAPushedChatRequestTellsTheServerAndOpensTheChat() throws Exception {
        Jobs.login("13800000001");
        ChatOnlineAcitivity consults = Jobs.open(ChatOnlineAcitivity.class, new Intent());
        ListView list = consults.findViewById(R.id.lv_patient_list);
        try (SecondClient patient = new SecondClient("13900000012")) {
            // the patient's app asks for a consult: its pending order (seed order 62), then the request
            assertEquals("62", ((HYChat.ChatVerifyResponse) patient.call(HYChat.ChatVerifyRequest.newBuilder().setDoctorId(1).setPatientId(12)
                    .build())).getOrderId());
            patient.send(HYChat.TalkDoctorAskRequest.getDefaultInstance());
            // The pushed request must appear as a HomeSession at the top of the consult list.
            Jobs.waitUntil("the request in the list", () -> list.getAdapter().getCount() > 0
                    && ((HYHome.HomeSession) list.getAdapter().getItem(0)).getMsgId().equals("1_12"));
            shadowOf(list).populateItems();
            list.getChildAt(0).findViewById(R.id.tv_agree_on_line).performClick();

            assertTrue(Jobs.follow(consults) instanceof ChattingActivity);
            // The patient is pushed a home-page update whose first session refers to order 62, and
            // its content must be the acceptance text.
            HYHome.HomeSession notice = patient.awaitPush(HYHome.GetHomePageRequest.class, push -> push.getSessionList(0).getBusinessId().equals("62"))
                    .getSessionList(0);
            assertEquals("李明医生已接受您的咨询", notice.getContent());
        }
    }

    @Test
    public void aSendTheServerRefusesShowsTheSendError() throws Exception {
        Jobs.login("13800000001");
        // a conversation whose patient account no longer exists
        ChattingActivity chat = Jobs.open(ChattingActivity.class, new Intent().putExtra("msgid", "1_999").putExtra("orderid", 0));
        Jobs.type(chat, R.id.et_sendmessage, "您好");
        Jobs.click(chat, R.id.btn_send);
        Jobs.waitUntil("the send error", () -> chat.getString(R.string.chat_send_error).equals(ShadowToast.getTextOfLatestToast()));
        // The refused message is not added to the list.
        assertFalse(shown(chat).contains("您好"));
    }

    @Test
    public void aConversationLongerThanAPageShowsItsWholeHistoryInOrderAndASentMessageOnce() throws Exception {
        List<String> history = new ArrayList<>();
        // doctor 3 (赵刚) and patient 12 (李四) take turns on their own sockets before the doctor's app logs in
        try (SecondClient doctor = new SecondClient("13800000003"); SecondClient patient = new SecondClient("13900000012")) {
            // PAGE_SIZE + 3 alternating messages, with the odd-numbered ones from the patient, so
            // the history spans more than one page; each say must return status 0.
            for (int i = 1; i <= Constants.PAGE_SIZE + 3; i++) {
                history.add("第" + i + "条");
                assertEquals(0, i % 2 == 1 ? patient.say(3, history.get(i - 1)) : doctor.say(12, history.get(i - 1)));
            }
            // Waiting for the last message to reach the doctor's socket makes sure the server
            // holds it before the app opens the conversation.
            doctor.awaitPush(HYChat.SendMsgRequest.class, push -> push.getMsg().getMsgValue().equals(history.get(history.size() - 1)));
        }
        Jobs.login("13800000003");
        ChattingActivity chat = Jobs.open(ChattingActivity.class, new Intent().putExtra("msgid", "3_12").putExtra("orderid", 0)
                .putExtra("title", "李四"));
        // equals checks that every message is listed exactly once and in sending order, across the
        // page boundary.
        Jobs.waitUntil("the whole history", () -> shown(chat).equals(history));
        Jobs.type(chat, R.id.et_sendmessage, "第14条");
        Jobs.click(chat, R.id.btn_send);
        history.add("第14条");
        // The list must equal the history plus this one message, so the sent message is listed
        // exactly once.
        Jobs.waitUntil("the sent message", () -> shown(chat).equals(history));
    }

    @Test
    public void aMessageArrivingAsTheChatClosesIsDroppedByIt() throws Exception {
        Jobs.login("13800000001");
        try (SecondClient zhang = new SecondClient("13900000011")) {
            // The controller is built directly rather than through Jobs.open, so the test can take
            // the screen through pause, stop and destroy itself.
            ActivityController<ChattingActivity> controller = Robolectric.buildActivity(ChattingActivity.class, new Intent()
                    .putExtra("msgid", "1_11").putExtra("orderid", 61).putExtra("title", "张三")).setup();
            Jobs.waitUntil("the history", () -> shown(controller.get()).contains("好的，继续按时服药。"));
            assertEquals(0, zhang.say(1, "医生，我到了 " + System.nanoTime()));
            // the push is handed to the main thread; the chat closes before its turn comes
            for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                Thread.sleep(50);
            }
            Thread.sleep(200);
            controller.pause().stop().destroy();
            // Running the queued work after destroy is the check itself: the test passes if
            // handling the late push throws nothing.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** As ChatOnlineAcitivity opens a conversation row; returns once the server's history is listed. */
    private static ChattingActivity openChatWithPatient11() throws InterruptedException {
        ChattingActivity chat = Jobs.open(ChattingActivity.class, new Intent().putExtra("msgid", "1_11").putExtra("orderid", 61)
                .putExtra("title", "张三").putExtra("iconurl", "seed/patient.png"));
        Jobs.waitUntil("the history", () -> shown(chat).contains("好的，继续按时服药。"));
        return chat;
    }

    /**
     * Reads the message value of every adapter item in list order; each item is cast to
     * MessageRecord.
     */
    private static List<String> shown(ChattingActivity chat) {
        ListView list = chat.findViewById(R.id.listview);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            values.add(((HYChat.MessageRecord) list.getAdapter().getItem(i)).getMsg().getMsgValue());
        }
        return values;
    }

    private static HYChat.MessageRecord last(ChattingActivity chat) {
        ListView list = chat.findViewById(R.id.listview);
        // The record in the last adapter position, at the bottom of the list.
        return (HYChat.MessageRecord) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
    }
}
