/*
 * Tests the home screen after login. It checks that the department list reaches the session cache
 * and the local database, that each tile opens MainActivity on its own tab, and that a patient's
 * consult request shows the reminder bar. A SecondClient plays the patient's phone, and
 * Jobs.waitUntil covers the work that finishes off the main thread.
 */
package com.j1.healthcare.doctor.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.activity.AllQuestionListActivity;
import com.j1.healthcare.doctor.activity.ChatOnlineAcitivity;
import com.j1.healthcare.doctor.activity.HomePageActivity;
import com.j1.healthcare.doctor.activity.MainActivity;
import com.j1.healthcare.doctor.activity.MyCenterAcitivity;
import com.j1.healthcare.doctor.activity.PatientListActivity;
import com.j1.healthcare.doctor.business.SQLOperateImpl;
import com.j1.pb.model.HYChat;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {

    @Rule
    public final TestRule process = Jobs.newProcessPerTest();

    @Test
    public void homeLoadsAndCachesDepartmentsAndItsTilesOpenTheirTabs() throws Exception {
        HomePageActivity home = (HomePageActivity) Jobs.login("13800000001");
        // All five departments must reach the session cache before their order and the database
        // copy are checked.
        Jobs.waitUntil("departments", () -> HYUserSessionCacheBean.shareInstance().departmentList.size() == 5);
        assertEquals("内科", HYUserSessionCacheBean.shareInstance().departmentList.get(0).getName());
        // The list is filled before the table is written, on the network's thread.
        Jobs.waitUntil("departments cached", () -> {
            // Each poll opens a new cursor and closes it after counting the rows.
            Cursor cached = new SQLOperateImpl(home).select(SQLOperateImpl.SELECT_DEPARTMENT_SQL, null);
            int count = cached.getCount();
            cached.close();
            return count == 5;
        });

        // The two arrays run in parallel: the tile at index i must open tab i showing screens[i].
        int[] tiles = { R.id.ll_patient, R.id.rl_chat, R.id.rl_question, R.id.rl_my };
        Class<?>[] screens = { PatientListActivity.class, ChatOnlineAcitivity.class, AllQuestionListActivity.class, MyCenterAcitivity.class };
        for (int tab = 0; tab < tiles.length; tab++) {
            Jobs.click(home, tiles[tab]);
            MainActivity main = (MainActivity) Jobs.follow(home);
            // The tab arrives as an int extra; the default -1 would show that it is missing.
            assertEquals(tab, main.getIntent().getIntExtra("tab", -1));
            assertEquals(screens[tab].getName(), tabIntent(main).getComponent().getClassName());
        }
    }

    @Test
    public void aPatientsChatRequestShowsInTheReminder() throws Exception {
        HomePageActivity home = (HomePageActivity) Jobs.login("13800000002");
        View reminder = home.findViewById(R.id.rl_reminder);
        // The reminder stays hidden until a request arrives.
        assertEquals(View.GONE, reminder.getVisibility());

        // The request goes to doctor 2, the account logged in on this screen.
        askForConsult(2);
        Jobs.waitUntil("the reminder", () -> reminder.getVisibility() == View.VISIBLE);
        // The reminder text is the formatted string for one request.
        assertEquals(home.getString(R.string.reminder_style, 1), ((TextView) home.findViewById(R.id.tv_reminder_text)).getText().toString());
        Jobs.click(home, R.id.btn_show_detail);
        // The detail button starts the online chat list.
        assertEquals(ChatOnlineAcitivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The delete icon hides the reminder again.
        Jobs.click(home, R.id.iv_delete_detail);
        assertEquals(View.GONE, reminder.getVisibility());
    }

    /** The intent of the tab MainActivity shows (under Robolectric a TabHost records its tabs' intents, it starts none). */
    static Intent tabIntent(MainActivity main) {
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // The first shadow gives the current tab spec, and the second reads the intent stored as
        // its content.
        return shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
    }

    /** The patient's side on its own phone: log in as patient 11, then ask the doctor for a consult. */
    private static void askForConsult(int doctorId) throws IOException {
        try (SecondClient patient = new SecondClient("13900000011")) {
            HYChat.ChatVerifyResponse order = (HYChat.ChatVerifyResponse) patient.call(
                    HYChat.ChatVerifyRequest.newBuilder().setDoctorId(doctorId).setPatientId(11).build());
            // The verify call must return status 0 before the ask request is sent.
            assertEquals(0, order.getStatus());
            patient.send(HYChat.TalkDoctorAskRequest.getDefaultInstance());
        }
    }
}
