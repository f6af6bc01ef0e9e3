/*
 * Edits the logged-in doctor's profile through the field editor and checks that each change is
 * shown and stored on the server. The profile starts SettingMyProfileAcitivity for a result. edit
 * opens the queued intent as a screen, and close hands the editor's result code and intent back to
 * the profile. doctorOnServer then asks the server afresh, so a value that is merely shown cannot
 * pass for a saved one. openProfile waits until the session's doctorProfile belongs to the
 * signed-in user before any row is touched.
 */
package com.j1.healthcare.doctor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.activity.MyProfileAcitivity;
import com.j1.healthcare.doctor.activity.SettingMyProfileAcitivity;
import com.j1.pb.model.HYDoctor;
import com.j1.wireless.sender.HYNewDoctorSender;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.viewcache.HYDoctorInfoCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {

    @Rule
    public final TestRule process = Jobs.newProcessPerTest();

    @Test
    public void ageAndDepartmentAreSavedOnTheServerAndShown() throws Exception {
        // doctor 3, whose profile no other test reads
        Jobs.login("13800000003");
        // The department picker lists the session's departmentList, which loads after login, so
        // the test waits for it before opening the editor.
        Jobs.waitUntil("the departments", () -> !HYUserSessionCacheBean.shareInstance().departmentList.isEmpty());
        MyProfileAcitivity profile = openProfile();
        SettingMyProfileAcitivity age = edit(profile, R.id.rl_age);
        Jobs.type(age, R.id.et_set_value, "41");
        // Confirm finishes the editor with the typed age; close hands it to the profile, which
        // sends the change.
        close(profile, age, R.id.bt_ab_confirm);
        Jobs.waitUntil("the saved age", () -> "41".equals(text(profile, R.id.tv_age)));
        SettingMyProfileAcitivity department = edit(profile, R.id.rl_department);
        Jobs.click(department, R.id.et_set_value);
        // The department field opens an AlertDialog list rather than the keyboard; its length must
        // match the session's departments.
        ListView departments = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(HYUserSessionCacheBean.shareInstance().departmentList.size(), departments.getCount());
        // Item 2 is the department the saved-value checks below expect.
        shadowOf(departments).performItemClick(2);
        close(profile, department, R.id.bt_ab_confirm);
        Jobs.waitUntil("the saved department", () -> "儿科".equals(text(profile, R.id.tv_department)));
        // A new request reads the doctor back, so both fields are checked where they are stored,
        // not only on screen.
        HYDoctor.Doctor stored = doctorOnServer(profile);
        assertEquals("41", stored.getAge());
        assertEquals("儿科", stored.getDepartment());
    }

    @Test
    public void profileComesFromTheServerAndAChosenCityIsSaved() throws Exception {
        Jobs.login("13800000002");
        MyProfileAcitivity profile = openProfile();
        assertEquals("王芳", text(profile, R.id.tv_name));
        assertEquals("儿科", text(profile, R.id.tv_department));
        assertEquals("女", text(profile, R.id.tv_sex));
        assertEquals("38", text(profile, R.id.tv_age));
        SettingMyProfileAcitivity area = edit(profile, R.id.rl_address);
        Jobs.click(area, R.id.ll_city);
        // The city row opens a PopupWindow, not a dialog, so the picker is taken from the
        // application's latest popup.
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView provinces = picker.findViewById(R.id.lv_first);
        // The province rows are laid out first so the second one's name can be read before it is
        // clicked.
        shadowOf(provinces).populateItems();
        assertEquals("河北省", ((TextView) provinces.getChildAt(1).findViewById(R.id.name)).getText().toString());
        shadowOf(provinces).performItemClick(1);
        ListView cities = picker.findViewById(R.id.lv_second);
        // Choosing a province fills the second list; its first city completes the area, joined to
        // the province by a space.
        shadowOf(cities).performItemClick(0);
        assertEquals("河北省 石家庄市", text(area, R.id.tv_city));
        close(profile, area, R.id.bt_ab_confirm);
        Jobs.waitUntil("the saved area", () -> "河北省 石家庄市".equals(text(profile, R.id.tv_address)));
        assertEquals("河北省 石家庄市", doctorOnServer(profile).getArea());
    }

    @Test
    public void backFromTheEditorSavesNothing() throws Exception {
        Jobs.login("13800000002");
        MyProfileAcitivity profile = openProfile();
        // The shown age is read first, so the test works with whatever the data file gives doctor
        // 2.
        String shown = text(profile, R.id.tv_age);
        SettingMyProfileAcitivity age = edit(profile, R.id.rl_age);
        Jobs.type(age, R.id.et_set_value, "99");
        close(profile, age, R.id.ib_back);
        // Back still finishes the editor with result code 100, which is handed to the profile; the
        // stored and shown ages must stay unchanged.
        assertEquals(100, shadowOf(age).getResultCode());
        assertEquals(shown, doctorOnServer(profile).getAge());
        assertEquals(shown, text(profile, R.id.tv_age));
    }

    @Test
    public void aPickerClosedWithoutAChoiceLeavesTheFieldUsable() throws Exception {
        Jobs.login("13800000002");
        SettingMyProfileAcitivity sex = edit(openProfile(), R.id.rl_sex);
        Jobs.click(sex, R.id.et_set_value);
        // Cancelling picks nothing; the field must become enabled again so it can be tapped once
        // more.
        ShadowDialog.getLatestDialog().cancel();
        Jobs.waitUntil("the field usable again", () -> sex.findViewById(R.id.et_set_value).isEnabled());
    }

    private static MyProfileAcitivity openProfile() throws InterruptedException {
        MyProfileAcitivity profile = Jobs.open(MyProfileAcitivity.class, new Intent());
        HYUserSessionCacheBean session = HYUserSessionCacheBean.shareInstance();
        // Waiting for a non-null doctorProfile alone could accept another doctor's profile, so its
        // id must match the signed-in user.
        Jobs.waitUntil("the profile", () -> session.doctorProfile != null && session.doctorProfile.getId() == session.user.getId());
        return profile;
    }

    /** Opens the field editor from a row of the profile, as the system starts it for a result. */
    private static SettingMyProfileAcitivity edit(MyProfileAcitivity profile, int row) {
        Jobs.click(profile, row);
        // peek leaves the intent queued, so close can take that same intent to pair the result
        // with its request.
        return Jobs.open(SettingMyProfileAcitivity.class, shadowOf(profile).peekNextStartedActivityForResult().intent);
    }

    /** Presses 保存 (or back) and hands the editor's result to the profile, which saves a changed field on the server. */
    private static void close(MyProfileAcitivity profile, SettingMyProfileAcitivity editor, int button) {
        Jobs.click(editor, button);
        assertTrue(editor.isFinishing());
        // receiveResult delivers the editor's result code and intent to the profile as the system
        // would, matched by the intent it started.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent,
                shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The signed-in doctor as the server now has it (a new 3348 request). */
    private static HYDoctor.Doctor doctorOnServer(Activity screen) throws InterruptedException {
        HYDoctorInfoCacheBean reply = new HYDoctorInfoCacheBean();
        // A fresh bean is passed so its doctor stays null until this request's reply fills it,
        // which the wait below relies on.
        HYSenderManager.senderService(HYNewDoctorSender.senderDoctorInfo(reply, HYUserSessionCacheBean.shareInstance().user.getId()), null, screen);
        Jobs.waitUntil("the doctor from the server", () -> reply.doctor != null);
        return reply.doctor;
    }
}
