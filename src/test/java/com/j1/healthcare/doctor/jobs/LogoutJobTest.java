/*
 * Checks the two ways a session ends on this device. The exit button in SettingActivity must end
 * the session, clear the stored profile and finish every open screen. A second client logging in
 * with the same mobile must force this device out with a toast. Each test logs in first through
 * Jobs.login, and the rule logs out after, so a failed test does not leave the next one logged in.
 */
package com.j1.healthcare.doctor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.activity.LoginActivity;
import com.j1.healthcare.doctor.activity.MyCenterAcitivity;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Logging out from the settings, and being forced out when the account logs in on another device. */
@RunWith(RobolectricTestRunner.class)
public class LogoutJobTest {

    @Rule
    public final TestRule process = Jobs.newProcessPerTest();

    @Test
    public void exitInTheSettingsEndsTheSessionOnEveryScreen() throws Exception {
        // The home screen is kept so the test can later check that the logout reached screens
        // other than the one where exit was pressed.
        Activity home = Jobs.login("13800000001");
        MyCenterAcitivity center = Jobs.open(MyCenterAcitivity.class, new Intent());
        Jobs.click(center, R.id.rl_setting);
        // The settings row only queues SettingActivity; follow opens it so its exit button exists
        // to be clicked.
        Activity setting = Jobs.follow(center);
        Jobs.click(setting, R.id.btn_exit);
        // Both screens finishing means the logout broadcast reached them; running the looper lets
        // it be delivered.
        Jobs.waitUntil("the logout broadcast", () -> home.isFinishing() && center.isFinishing());

        HYUserSessionCacheBean session = HYUserSessionCacheBean.shareInstance();
        assertFalse(session.isLogin());
        assertNull(session.user);
        // The id key must be gone from the user_profile preferences, so a restart finds no stored
        // login.
        assertFalse(setting.getSharedPreferences("user_profile", Context.MODE_PRIVATE).contains("id"));
        assertTrue(setting.isFinishing());
        // follow already took the settings intent from the center's queue, so the next one must be
        // the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLoginOnAnotherDeviceForcesThisOneOut() throws Exception {
        Activity home = Jobs.login("13800000002");
        // try-with-resources closes the second client whether the wait succeeds or times out.
        try (SecondClient otherDevice = new SecondClient("13800000002")) {
            Jobs.waitUntil("the forced logout", home::isFinishing);
        }
        // showedToast searches every toast shown, not just the latest, since other toasts may come
        // after the forced-out one.
        assertTrue(ShadowToast.showedToast("当前被强制退出"));
        assertFalse(HYUserSessionCacheBean.shareInstance().isLogin());
    }
}
