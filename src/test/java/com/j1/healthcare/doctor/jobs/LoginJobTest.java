/*
 * Drives the login screen end to end against the shared stub server. Each test gets a fresh app
 * process from the rule, types into the phone and password fields, and presses login. It then
 * checks which screen follows, what the session holds or which toast appears. A login that goes
 * through finishes LoginActivity, and Jobs.follow opens the screen it started. A refused login
 * leaves LoginActivity unfinished.
 */
package com.j1.healthcare.doctor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.activity.HomePageActivity;
import com.j1.healthcare.doctor.activity.LoginActivity;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    @Rule
    public final TestRule process = Jobs.newProcessPerTest();

    @Test
    public void loginOpensHomeWithTheServersUser() throws Exception {
        // Jobs.login types the data file's password for this mobile and returns the screen
        // LoginActivity started, so a wrong target fails here before the session is read.
        assertTrue(Jobs.login("13800000001") instanceof HomePageActivity);
        // The real name comes from the login reply stored in the session, not from anything the
        // test typed.
        assertEquals("李明", HYUserSessionCacheBean.shareInstance().user.getRealname());
    }

    @Test
    public void invalidPhoneAndBlankPasswordAreRefusedBeforeSending() throws Exception {
        LoginActivity login = Jobs.open(LoginActivity.class, new Intent());
        // Five digits fail the phone check and the password stays empty, so one toast carries both
        // messages, joined by a newline in that order.
        Jobs.type(login, R.id.et_phone_number, "12345");
        Jobs.click(login, R.id.btn_login);
        assertEquals("请输入有效的手机号码\n" + login.getString(R.string.login_pwd_required), ShadowToast.getTextOfLatestToast());
        // An unfinished login screen shows the login did not go through.
        assertFalse(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        Jobs.server();
        LoginActivity login = Jobs.open(LoginActivity.class, new Intent());
        Jobs.type(login, R.id.et_phone_number, "13800000001");
        Jobs.type(login, R.id.et_password, "654321");
        Jobs.click(login, R.id.btn_login);
        // The reply arrives asynchronously, so waitUntil runs the main looper until the server's
        // message is the latest toast.
        Jobs.waitUntil("the error toast", () -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }
}
