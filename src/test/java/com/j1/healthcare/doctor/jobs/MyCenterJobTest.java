/*
 * Exercises the personal center, the settings screen and the system message list, mostly after a
 * login through the stub server. Navigation is checked by reading the intents each screen queued,
 * without opening the screens. H5 rows go through page, which requires a WebViewActivity intent
 * and returns its H5Request. Notices are checked twice: as pushes arriving after login and counted
 * in the session's myNoteList, and as a row written straight to the database through
 * SQLOperateImpl, which the message screen must read back.
 */
package com.j1.healthcare.doctor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.activity.LoginActivity;
import com.j1.healthcare.doctor.activity.MyCenterAcitivity;
import com.j1.healthcare.doctor.activity.MyProfileAcitivity;
import com.j1.healthcare.doctor.activity.MyRepliedQuestionListActivity;
import com.j1.healthcare.doctor.activity.SettingActivity;
import com.j1.healthcare.doctor.activity.SystemMessageAcitivty;
import com.j1.healthcare.doctor.activity.WebViewActivity;
import com.j1.healthcare.doctor.business.SQLOperateImpl;
import com.j1.healthcare.doctor.model.H5Request;
import com.j1.healthcare.doctor.view.CheckSwitchButton;
import com.j1.pb.model.HYHome;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyCenterJobTest {

    @Rule
    public final TestRule process = Jobs.newProcessPerTest();

    @Test
    public void myCenterShowsTheUserAndItsRowsOpenTheirScreens() throws Exception {
        Jobs.login("13800000001");
        MyCenterAcitivity center = Jobs.open(MyCenterAcitivity.class, new Intent());
        // Both values belong to the logged-in account of the data file, so the view shows the
        // session's user.
        assertEquals("13800000001", text(center, R.id.tv_patient_phone));
        assertEquals("李明", text(center, R.id.tv_patient_name));
        int[] rows = { R.id.rl_patient_info, R.id.rl_question, R.id.rl_notifications, R.id.rl_setting };
        Class<?>[] screens = { MyProfileAcitivity.class, MyRepliedQuestionListActivity.class, SystemMessageAcitivty.class, SettingActivity.class };
        // rows and screens are paired by index. Each click queues one intent and started pops it,
        // so every check reads the intent of its own row.
        for (int i = 0; i < rows.length; i++) {
            Jobs.click(center, rows[i]);
            assertEquals(screens[i].getName(), started(center).getComponent().getClassName());
        }
        Jobs.click(center, R.id.rl_wallet);
        // The wallet and bank card rows open H5 pages, not native screens; the expected URL keeps
        // the double slash as the screen builds it.
        assertEquals("https://app.healthcare.example/native//walletlist.html", page(center).getUrl());
        Jobs.click(center, R.id.rl_bank_card);
        assertEquals("https://app.healthcare.example/native//bankCard.html", page(center).getUrl());
    }

    @Test
    public void settingsPagesOpenAndThePushSwitchAnswers() throws Exception {
        Jobs.login("13800000001");
        SettingActivity settings = Jobs.open(SettingActivity.class, new Intent());
        int[] rows = { R.id.rl_update_password, R.id.rl_feedback, R.id.rl_grade, R.id.rl_update_versions, R.id.rl_about };
        // pages follows rows index for index; each name sits between the settings pages' prefix
        // and .html.
        String[] pages = { "setNewPwd", "feedback", "rate", "update", "about" };
        for (int i = 0; i < rows.length; i++) {
            Jobs.click(settings, rows[i]);
            assertEquals("https://app.clinic.example/native//" + pages[i] + ".html", page(settings).getUrl());
        }
        CheckSwitchButton push = settings.findViewById(R.id.csb_inform_switch);
        // The switch's starting state is not fixed, so the test reads it and then expects the
        // opposite state and the matching toast.
        boolean wasOn = push.isChecked();
        push.performClick();
        assertEquals(!wasOn, push.isChecked());
        assertEquals(wasOn ? "开关已关闭" : "开关已打开", ShadowToast.getTextOfLatestToast());
        // A second click flips the switch back and checks the toast for the other direction.
        push.performClick();
        assertEquals(wasOn ? "开关已打开" : "开关已关闭", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggedOutMyCenterAndSettingsSendToLogin() {
        // No login here, so the rule's fresh process leaves the session empty; the center must
        // finish at once and start the login screen.
        MyCenterAcitivity center = Jobs.open(MyCenterAcitivity.class, new Intent());
        assertTrue(center.isFinishing());
        assertEquals(LoginActivity.class.getName(), started(center).getComponent().getClassName());
        SettingActivity settings = Jobs.open(SettingActivity.class, new Intent());
        // Logged out, the settings screen still opens but hides its exit button, and its about row
        // starts LoginActivity instead of its page.
        assertEquals(View.GONE, settings.findViewById(R.id.btn_exit).getVisibility());
        Jobs.click(settings, R.id.rl_about);
        assertEquals(LoginActivity.class.getName(), started(settings).getComponent().getClassName());
    }

    @Test
    public void theServersNoticesAreEachListedOnceInSystemMessages() throws Exception {
        // the data file's two notices for doctor 1 come as two pushes (3360, type 4) after the login; after the later
        // one, the first is still listed once
        Jobs.login("13800000001");
        String[] notices = { "您的执业资格认证已通过审核。", "平台将于本周六凌晨进行系统维护。" };
        // The pushes arrive on their own after login, so the test waits until the session list
        // holds exactly two before opening the screen.
        Jobs.waitUntil("both notices", () -> HYUserSessionCacheBean.shareInstance().myNoteList.size() == 2);
        SystemMessageAcitivty messages = Jobs.open(SystemMessageAcitivty.class, new Intent());
        ListView list = messages.findViewById(R.id.lv_message_list);
        assertTrue(shows(list, notices[0]) && shows(list, notices[1]));
        // Subtracting the footer leaves only message rows, so a notice listed twice would make the
        // count 3.
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    @Test
    public void noticesStoredInTheDatabaseAreListed() throws Exception {
        // after a restart nothing is in memory: the screen reads the rows the push handler stored
        HYUserSessionCacheBean.shareInstance().myNoteList.clear();
        // The notice is built as a protobuf so its serialized bytes can be stored the way the
        // screen reads them back.
        HYHome.HomeSession notice = HYHome.HomeSession.newBuilder().setAction(HYHome.HomeSessionType.PayReminder).setTitle("系统通知")
                .setContent("数据库中保存的通知").setTimeStamp("2015-03-08 09:00:00").setMsgId("1_11").build();
        // The values bind to INSERT_HOME_SQL's placeholders in order: 1, the message id, the
        // notice's bytes, type 4 as the pushes use, then two zeros.
        new SQLOperateImpl(RuntimeEnvironment.getApplication()).insert(SQLOperateImpl.INSERT_HOME_SQL,
                new Object[] { 1, notice.getMsgId(), notice.toByteArray(), 4, 0, 0 });
        SystemMessageAcitivty messages = Jobs.open(SystemMessageAcitivty.class, new Intent());
        // The list fills asynchronously from the database, so the test waits until a row shows the
        // stored content.
        Jobs.waitUntil("the stored notice", () -> shows(messages.findViewById(R.id.lv_message_list), "数据库中保存的通知"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent started(Activity from) {
        // Pops the next queued intent, so each call sees a later one, and null once nothing more
        // was started.
        return shadowOf(from).getNextStartedActivity();
    }

    /** The request of the H5 page (WebViewActivity) the screen opened last. */
    private static H5Request page(Activity from) {
        Intent next = started(from);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // WebViewActivity receives its page as the serializable h5Request extra.
        return (H5Request) next.getSerializableExtra("h5Request");
    }

    private static boolean shows(ListView list, String content) {
        // populateItems lays out the adapter's rows under Robolectric; without it getChildAt finds
        // no rows to read.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without tv_message_info, such as the footer, give null and are skipped instead
            // of failing.
            TextView info = list.getChildAt(i).findViewById(R.id.tv_message_info);
            if (info != null && content.equals(info.getText().toString())) {
                return true;
            }
        }
        return false;
    }
}
